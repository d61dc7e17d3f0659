/*
 * Collects a phone number, typed or imported from contacts, and passes its telephone QR payload to
 * QRCodeGeneratorActivity. btnImport starts the contact picker under resultPickContact, and
 * onActivityResult writes the chosen number into edt_phone. btnCreateQrCode runs validate, which
 * marks the field and shows a toast on failure. The text watcher clears that mark on the next
 * edit.
 */
package com.pelmedex.qrscanner.view.activity.create

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.view.View
import android.widget.ImageButton

import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher

import kotlinx.android.synthetic.main.activity_qr_code_input_telephone.*

import org.jetbrains.anko.startActivity

class QRCodeInputPhoneActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request code for the contact picker, checked in onActivityResult before any result is used.
     */
    private val resultPickContact: Int = 35
    override fun getLayout() = R.layout.activity_qr_code_input_telephone
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btnCreateQrCode.setOnClickListener(this)
        btnImport.setOnClickListener(this)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }
        edt_phone.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_phone.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
    }

    override fun onClick(v: View) {
        if (v == btnCreateQrCode) {
            if (validate()) {
                // The raw field text goes to Utils untrimmed, so spaces and surrounding whitespace
                // that validate ignored reach the payload.
                val qrCodeTextTelephone = Utils.getQrCodeTextTelephone(edt_phone.text.toString())
                // CategoryType 8 tags this as a telephone code; unlike the message form, the
                // history entry stores the whole payload, not the bare number.
                startActivity<QRCodeGeneratorActivity>("CategoryType" to 8, "QrCodeText" to qrCodeTextTelephone, "HistoryText" to qrCodeTextTelephone, "saveHistory" to true)
                overridePendingTransition(R.anim.enter, R.anim.exit)
                // Finishing removes this form from the back stack once the generator has been
                // started.
                finish()
            }
        } else if (v == btnImport) {
            val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(contactPickerIntent, resultPickContact)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes fall through with the field unchanged;
        // exceptions from the query or column lookup are swallowed by the catch.
        if (resultCode == RESULT_OK && requestCode == resultPickContact) {
            if (data != null) {
                try {
                    val contactData = data.data
                    if (contactData != null) {
                        // A picked row fills the field and, through the watcher, clears the error
                        // background; the cursor is closed on every path.
                        contentResolver.query(contactData, null, null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                val phoneNo: String = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                edt_phone.setText(phoneNo)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }

    private fun validate(): Boolean {
        // Spaces are dropped before the checks, so "123 456" counts as 6 and passes; a blank field
        // fails the first check and never reaches the length test.
        val phone = edt_phone.text.trim().toString().replace(" ", "")
        if (phone.isEmpty()) {
            edt_phone.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_phone_number)
            edt_phone.requestFocus()
            return false
        }
        // Valid lengths are 6 to 13 inclusive; a 14-character entry such as "+1234567890123" is
        // rejected.
        if (phone.length < 6 || phone.length > 13) {
            edt_phone.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_phone_number_length)
            edt_phone.requestFocus()
            return false
        }
        return true
    }
}
