/*
 * Shows a link from a scanned code and opens it in a browser on request. onCreate parses the
 * "QrCodeText" extra with ZXing as a URI result and shows the URI in the url view. The button
 * reads that view back and passes the value to openBrowserIntent.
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
import com.google.zxing.client.result.URIParsedResult

class QRCodeDetailUrlActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_url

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
            // A code that does not parse as a URI makes this cast throw, and the catch leaves the
            // view unset and the button without a handler.
            val result = ResultParser.parseResult(barcode) as URIParsedResult

            findViewById<ValueView>(R.id.url).apply {
                setTextValue(result.uri)
            }

            findViewById<CenterButtonView>(R.id.btnOpenInBrowser).apply {
                setOnClickListener {
                    openBrowserIntent(
                        this@QRCodeDetailUrlActivity.findViewById<ValueView>(R.id.url).getTextValue()
                    )
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Starts whichever app handles ACTION_VIEW for the parsed URI. A failed start, for example
     * when no app can handle it, is swallowed.
     */
    private fun openBrowserIntent(url: String?) {
        try {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
                startActivity(this)
            }
        } catch (_: Exception) {
        }
    }
}
