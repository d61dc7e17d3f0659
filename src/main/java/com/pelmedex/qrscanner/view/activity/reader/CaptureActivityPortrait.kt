/*
 * Subclasses ZXing's CaptureActivity unchanged, adding no behavior of its own.
 */
package com.pelmedex.qrscanner.view.activity.reader

import com.journeyapps.barcodescanner.CaptureActivity

class CaptureActivityPortrait : CaptureActivity()
