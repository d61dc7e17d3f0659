/*
 * Displays a scanned email code and opens a mail app for it. onCreate parses the "QrCodeText"
 * extra as an EmailAddressParsedResult and shows the first recipient, the subject and the body.
 * Any failure is swallowed before the button is wired.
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
import com.google.zxing.client.result.EmailAddressParsedResult
import com.google.zxing.client.result.ResultParser
import kotlinx.android.synthetic.main.activity_qr_code_detail_email.*

class QRCodeDetailEmailActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_email

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            val returnString = intent.getStringExtra("QrCodeText")
            val result = Result(returnString, null, null, BarcodeFormat.QR_CODE)
            val parsedResult = ResultParser.parseResult(result) as EmailAddressParsedResult
            // Only the first recipient is used, both here and in the mailto link. An empty
            // recipient array throws and ends setup.
            value_to.setTextValue(parsedResult.tos[0])
            subject.setTextValue(parsedResult.subject)
            message.setTextValue(parsedResult.body)

            btnEmail.setOnClickListener {
                val emailIntent = Intent(Intent.ACTION_VIEW)
                // Subject and body are percent-encoded, and null becomes empty, so the subject "Hi
                // there" is sent as Hi%20there. The recipient is inserted as is.
                emailIntent.data = Uri.parse("mailto:${parsedResult.tos[0]}?&subject=${Uri.encode(parsedResult.subject.orEmpty())}&body=${Uri.encode(parsedResult.body.orEmpty())}")
                startActivity(emailIntent)
            }

        } catch (e: Exception) {
        }
    }
}
