/*
 * Collects free text and passes it unchanged to QRCodeGeneratorActivity as a plain-text QR
 * payload. On each edit the watcher resets the error background and updates the
 * remaining-character counter. validate blocks only an empty or whitespace-only message.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageButton

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher

import kotlinx.android.synthetic.main.activity_qr_code_input_text.*

import org.jetbrains.anko.startActivity

class QRCodeInputTextActivity : BaseActivity(), View.OnClickListener {

    override fun getLayout() = R.layout.activity_qr_code_input_text
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        edt_message.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_message.setBackgroundResource(R.drawable.edittext_bg)
                // Remaining characters out of 1000
                tvCount.text = (1000 - s.toString().length).toString()
            }
        })
        btnCreateQrCode.setOnClickListener(this)
    }

    /**
     * v is nullable here, but only btnCreateQrCode is registered, so any other value does nothing.
     */
    override fun onClick(v: View?) {
        if (v == btnCreateQrCode) {
            if (validate()) {
                // The untrimmed text is used, so leading or trailing whitespace is kept in both
                // the QR payload and the history entry under CategoryType 9.
                val qrCode = edt_message.text.toString()
                startActivity<QRCodeGeneratorActivity>("CategoryType" to 9, "QrCodeText" to qrCode, "HistoryText" to qrCode, "saveHistory" to true)
                overridePendingTransition(R.anim.enter, R.anim.exit)
                // Finishing removes this form from the back stack after the generator starts.
                finish()
            }
        }
    }

    private fun validate(): Boolean {
        // The text is trimmed only for this test, so "   " is rejected, while " hi " passes and is
        // encoded with its spaces.
        if (edt_message.text.trim().toString().isEmpty()) {
            edt_message.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_message_empty)
            edt_message.requestFocus()
            return false
        }
        return true
    }
}
