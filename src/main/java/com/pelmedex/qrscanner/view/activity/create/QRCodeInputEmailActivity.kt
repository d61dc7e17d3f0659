/*
 * Builds an email QR code from an address, a subject and a message and opens
 * QRCodeGeneratorActivity with the encoded text. The address can be typed or filled from an
 * account chosen in the Google account picker. As on the contact screen, validate marks a failing
 * field with the error background and the field's text watcher clears it on the next edit. The
 * message watcher also shows how many characters remain from 1000. Create builds the text with
 * Utils.getQrCodeTextEmail, passes the address as the history text and finishes this screen.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.utils.isEmailValid
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import com.google.android.gms.common.AccountPicker
import kotlinx.android.synthetic.main.activity_qr_code_input_email.*
import org.jetbrains.anko.startActivity

@Suppress("DEPRECATION")
class QRCodeInputEmailActivity : BaseActivity(), View.OnClickListener {

    override fun getLayout(): Int = R.layout.activity_qr_code_input_email

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        edt_email.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_email.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_email_subject.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_email_subject.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_message.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_message.setBackgroundResource(R.drawable.edittext_bg)
                // The counter subtracts the full untrimmed length from 1000, so a 25-character
                // message shows 975.
                tvCount.text = (1000 - s.toString().length).toString()
            }
        })

        iv_pick_email.setOnClickListener(this)
        btnCreateQrCode.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            iv_pick_email -> {
                // The picker's reply comes back to onActivityResult under request code 1.
                showAccountChooser()
            }

            btnCreateQrCode -> {
                if (validate()) {
                    val edtEmail = edt_email.text.trim().toString()
                    val edtEmailSubject = edt_email_subject.text.trim().toString()
                    val edtMessage = edt_message.text.trim().toString()

                    val qrCodeScanText = Utils.getQrCodeTextEmail(edtEmail, edtEmailSubject, edtMessage)

                    // The extras are keyed as on the contact screen, and the address is used as
                    // the history text.
                    startActivity<QRCodeGeneratorActivity>("CategoryType" to 3, "QrCodeText" to qrCodeScanText, "HistoryText" to edtEmail, "saveHistory" to true)
                    overridePendingTransition(R.anim.enter, R.anim.exit)
                    finish()
                }
            }
        }
    }

    /**
     * The address is checked first: an empty one is reported before any format check, so each case
     * shows its own message. The email checks do not move focus.
     */
    private fun validate(): Boolean {
        val edtEmail = edt_email.text.trim().toString()
        val edtEmailSubject = edt_email_subject.text.trim().toString()
        val edtMessage = edt_message.text.trim().toString()

        when {
            edtEmail.isEmpty() -> {
                edt_email.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_email_empty)
                return false
            }
            !edtEmail.isEmailValid() -> {
                edt_email.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_invalid_email)
                return false
            }
            edtEmailSubject.isNotEmpty() && edtEmailSubject.isEmpty() -> {
                edt_email_subject.setBackgroundResource(R.drawable.error_bg_edittext)
                toastError(R.string.toast_error_subject_empty)
                return false
            }
            else -> {
                if (edtMessage.isNotEmpty() && edtMessage.isEmpty()) {
                    edt_message.setBackgroundResource(R.drawable.error_bg_edittext)
                    toastError(R.string.toast_error_body_empty)
                    return false
                }
                return true
            }
        }
    }

    private fun showAccountChooser() {
        // The chooser is limited to the "com.google" account type. It uses request code 1, which
        // onActivityResult checks before reading the result.
        val accountPicker = AccountPicker.newChooseAccountIntent(null, null, arrayOf("com.google"), false, null, null, null, null)
        startActivityForResult(accountPicker, 1)
    }

    public override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        when (reqCode) {
            1 -> if (resultCode == RESULT_OK) {

                // The chosen account's name fills the email field. A null or empty name leaves
                // whatever the user had typed.
                val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                if (!accountName.isNullOrEmpty()) {
                    edt_email.setText(accountName)
                }
            }
        }
    }
}
