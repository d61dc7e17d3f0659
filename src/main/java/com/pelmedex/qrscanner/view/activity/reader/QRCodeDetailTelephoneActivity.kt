/*
 * Shows the phone number carried by a scanned code and offers to open the dialer with it. onCreate
 * reads the raw text from the "QrCodeText" extra, wraps it as a QR result for ZXing's
 * ResultParser, and puts the parsed number into the telephone view. The call button later reads
 * that view back and hands the value to openDialerIntent.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.CenterButtonView
import com.pelmedex.qrscanner.view.view.HeaderView
import com.pelmedex.qrscanner.view.view.ValueView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.TelParsedResult

class QRCodeDetailTelephoneActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_telephone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back)
            .show()
        findViewById<HeaderView>(R.id.layout_toolbar).findViewById<ImageButton>(R.id.iv_back)
            .setOnClickListener { finishWithSlideAnimation() }

        try {
            val rawQrCodeText = intent.getStringExtra("QrCodeText")
            val barcode = Result(
                rawQrCodeText,
                null,
                null,
                BarcodeFormat.QR_CODE
            )
            // If the text parses to anything other than a telephone result, this cast throws, and
            // the catch below leaves the view empty and the call button with no handler.
            val result = ResultParser.parseResult(barcode) as TelParsedResult

            findViewById<ValueView>(R.id.telephone).apply {
                setTextValue(result.number)
            }

            findViewById<CenterButtonView>(R.id.btnTelephone).apply {
                setOnClickListener {
                    openDialerIntent(
                        this@QRCodeDetailTelephoneActivity.findViewById<ValueView>(R.id.telephone).getTextValue()
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Opens the dialer with a tel: URI, for example 5551234 becomes tel:5551234, without placing
     * the call. A failed start, such as when no dialer app is present, is swallowed.
     */
    private fun openDialerIntent(mobileNumber: String?) {
        try {
            Intent().apply {
                action = Intent.ACTION_DIAL
                data = Uri.parse("tel:$mobileNumber")
                startActivity(this)
            }
        } catch (_: Exception) {
        }
    }
}
