/*
 * Collects a web address, checks it and passes it on to QRCodeGeneratorActivity. onCreate routes
 * the create button to onClick, which runs validate and, on success, starts the generator and
 * closes this screen. validate gives the field an error background. The text watcher restores the
 * normal background on the next edit.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.View
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import kotlinx.android.synthetic.main.activity_qr_code_input_url.*
import org.jetbrains.anko.startActivity

class QRCodeInputUrlActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        btnCreateQrCode.setOnClickListener(this)
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        edt_url.addTextChangedListener(object : ScannerTextWatcher() {
            // Runs on every edit, so the error look set by validate lasts only until the user next
            // changes the text.
            override fun afterTextChanged(p0: Editable?) {
                edt_url.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
    }

    override fun onClick(v: View?) {
        if (v == btnCreateQrCode) {
            if (validate()) {
                val url = edt_url.text.toString()
                // The same field text is passed under both QrCodeText and HistoryText.
                startActivity<QRCodeGeneratorActivity>(
                    "CategoryType" to 11,
                    "QrCodeText" to url,
                    "HistoryText" to url,
                    "saveHistory" to true
                )
                overridePendingTransition(R.anim.enter, R.anim.exit)
                // Finishing after the start removes this form from the back stack, so going back
                // from the generator skips it.
                finish()
            }
        }
    }

    private fun validate(): Boolean {
        // The text is trimmed first, so spaces-only input fails the empty check with its own
        // message rather than reaching the pattern check.
        val url: String = edt_url.text.trim().toString()

        if (url.isEmpty()) {
            edt_url.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_url_empty)
            edt_url.requestFocus()
            return false
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            edt_url.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_invalid_url)
            edt_url.requestFocus()
            return false
        }

        return true
    }

    override fun getLayout(): Int {
        return R.layout.activity_qr_code_input_url
    }
}
