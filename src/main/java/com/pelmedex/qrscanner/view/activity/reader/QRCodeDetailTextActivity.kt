/*
 * Shows the plain text from a scanned code and lets the user send it on as an SMS or an email.
 * onCreate parses the "QrCodeText" extra with ZXing and writes the text into the text_value view.
 * It then sets up two buttons that both read that view back when clicked, so each send uses
 * whatever the view holds at that moment.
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
import com.google.zxing.client.result.TextParsedResult

class QRCodeDetailTextActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_text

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
            // Any exception from here on, including a failed cast when the text parses to another
            // result type, skips the rest of the block, so neither button gets a handler.
            val result = ResultParser.parseResult(barcode) as TextParsedResult

            findViewById<ValueView>(R.id.text_value).apply {
                setTextValue(result.text)
            }

            findViewById<CenterButtonView>(R.id.btnMessage).apply {
                setOnClickListener {
                    launchMessageIntent(
                        this@QRCodeDetailTextActivity.findViewById<ValueView>(R.id.text_value).getTextValue()
                    )
                }
            }

            findViewById<CenterButtonView>(R.id.btnEmail).apply {
                setOnClickListener {
                    launchEmailIntent(
                        this@QRCodeDetailTextActivity.findViewById<ValueView>(R.id.text_value).getTextValue()
                    )
                }
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Opens a messaging app through an sms: URI with no recipient and passes the text in the
     * sms_body extra as the message body.
     */
    private fun launchMessageIntent(text: String?) {
        try {
            val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
            smsIntent.putExtra("sms_body", text)
            startActivity(smsIntent)
        } catch (_: Exception) {
        }
    }

    private fun launchEmailIntent(text: String?) {
        try {
            // The URI has no recipient and an empty subject, and the body is percent-encoded, so
            // "hi there" gives mailto:?&subject=&body=hi%20there.
            val uriText = "mailto:" + "?&subject=" + "&body=" + Uri.encode(text)
            val uri = Uri.parse(uriText)
            val sendIntent = Intent(Intent.ACTION_VIEW)
            sendIntent.setData(uri)
            startActivity(sendIntent)
        } catch (_: Exception) {
        }
    }
}
