/*
 * Hosts a barcode reader fragment and turns a scanned code into its detail screen. onCreate looks
 * up the BarcodeReader fragment. On each scan, onScanned beeps or vibrates as the preferences
 * allow, opens the detail screen with the raw value, sets isReadyForReview and closes this screen.
 * The permission, multiple, bitmap and error callbacks do nothing.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.os.Bundle
import android.util.SparseArray
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.vibrate
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.google.android.gms.vision.barcode.Barcode
import com.scan.barcode.BarcodeReader

class QRCodeScanActivity : BaseActivity(), BarcodeReader.BarcodeReaderListener {

    private var barcodeReader: BarcodeReader? = null

    override fun getLayout(): Int = R.layout.activity_qr_category

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeReader = supportFragmentManager.findFragmentById(R.id.barcode_fragment) as BarcodeReader?
    }

    override fun onCameraPermissionDenied() {
    }

    override fun onScanned(barcode: Barcode) {
        if(preferencesService.isSoundEnable){
            barcodeReader?.playBeep()
        }

        if(preferencesService.isVibrateEnable){
            vibrate(this)
        }

        // A null raw value becomes an empty string. The transition is set after the next screen
        // starts and before finish, so it applies to that switch.
        openQrDetailActivity(barcode.rawValue.orEmpty(), true)
        preferencesService.isReadyForReview = true
        overridePendingTransition(R.anim.enter, R.anim.exit)
        finish()
    }
    override fun onScannedMultiple(barcodes: MutableList<Barcode>?) {
    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) {
    }

    override fun onScanError(errorMessage: String?) {
    }
}
