/*
 * Displays a scanned SMS code and opens a messaging app with the message prefilled. onCreate
 * parses the "QrCodeText" extra as an SMSParsedResult and shows the first number and the body. Any
 * failure is swallowed before the button is wired.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ResultParser
import com.google.zxing.client.result.SMSParsedResult
import kotlinx.android.synthetic.main.activity_qr_code_detail_message.*

class QRCodeDetailMessageActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_message

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            val returnString = intent.getStringExtra("QrCodeText")
            val result = Result(returnString, null, null, BarcodeFormat.QR_CODE)
            val parsedResult = ResultParser.parseResult(result) as SMSParsedResult

            // Only the first number is shown and sent. An empty number array throws and ends
            // setup.
            number.setTextValue(parsedResult.numbers[0])
            body.setTextValue(parsedResult.body)
            btnMessage.setOnClickListener {
                composeMessage(parsedResult.numbers[0], parsedResult.body)

            }
        } catch (e: Exception) {
        }
    }

    // The number goes unencoded into an sms: URI, so "5551234" gives sms:5551234, and the text
    // travels in the "sms_body" extra. A launch failure is caught and ignored.
    private fun composeMessage(number: String?, message: String?) {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("sms:$number")
            )

            intent.putExtra("sms_body", message)
            startActivity(intent)
        } catch (e: Exception) {
        }

    }
}
