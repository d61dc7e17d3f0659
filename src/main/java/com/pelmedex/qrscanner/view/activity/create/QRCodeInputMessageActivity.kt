/*
 * Collects a phone number and a message body, checks them, and hands a text-message QR payload to
 * QRCodeGeneratorActivity. The number can be typed or picked from the contacts app. onClick starts
 * the picker under resultPickContact, and onActivityResult copies the chosen row's number into
 * edt_contact. validate marks a bad field with the error background and shows a toast. The text
 * watchers restore the normal background on the next edit, so the error mark lasts only until the
 * user changes that field.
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

import kotlinx.android.synthetic.main.activity_qr_code_input_message.*

import org.jetbrains.anko.startActivity

class QRCodeInputMessageActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * value.
     */
    private val resultPickContact: Int = 34

    override fun getLayout() = R.layout.activity_qr_code_input_message
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        // Any edit, including the setText done after a contact pick, puts back the normal
        // background that validate may have replaced.
        edt_contact.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_contact.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_message.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_message.setBackgroundResource(R.drawable.edittext_bg)
                // Remaining characters out of 1000
                tvCount.text = (1000 - s.toString().length).toString()
            }
        })

        iv_pick_contact.setOnClickListener(this)
        btnCreateQrCode.setOnClickListener(this)

    }

    /**
     * Both registered buttons come here: the picker button opens contacts, and the create button
     * validates and then leaves for the generator.
     */
    override fun onClick(v: View) {
        if (v == iv_pick_contact) {
            // Opens the system picker on phone-number rows; the chosen row's URI comes back in
            // onActivityResult under resultPickContact.
            val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            contactPickerIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(contactPickerIntent, resultPickContact)
        } else if (v == btnCreateQrCode) {
            if (validate()) {
                // Only surrounding whitespace is trimmed here, so inner spaces that validate
                // ignored for its length check stay in the encoded number: " 12 34 56 " becomes
                // "12 34 56".
                val contact = edt_contact.text.trim().toString()
                val message = edt_message.text.trim().toString()
                val qrCodeTextMessage = Utils.getQrCodeTextMessage(contact, message)
                // CategoryType 4 tags this payload for the generator; the history entry records
                // the bare contact rather than the full payload.
                startActivity<QRCodeGeneratorActivity>("CategoryType" to 4, "QrCodeText" to qrCodeTextMessage, "HistoryText" to contact, "saveHistory" to true)
                overridePendingTransition(R.anim.enter, R.anim.exit)
                // Finishing after the start removes this form from the back stack, so leaving the
                // generator does not return here.
                finish()
            }
        }
    }

    private fun validate(): Boolean {
        // Spaces are removed before measuring, so "12 34 56" counts as 6 characters and passes,
        // while "12345" fails the 6 to 13 range.
        val contact: String = edt_contact.text.trim().toString().replace(" ", "")
        val message: String = edt_message.text.trim().toString()
        // Checks run in order and stop at the first failure, so each tap marks at most one field
        // and shows one toast.
        if (contact.isEmpty()) {
            edt_contact.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_contact_empty)
            edt_contact.requestFocus()
            return false
        }
        if (contact.length < 6 || contact.length > 13) {
            edt_contact.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_phone_number_length)
            edt_contact.requestFocus()
            return false
        }
        // The message is only tested for being blank; no upper length is enforced here.
        if (message.isEmpty()) {
            edt_message.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_message_body)
            edt_message.requestFocus()
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code leaves the field unchanged.
        if (resultCode == RESULT_OK && requestCode == resultPickContact) {
            if (data != null) {
                // Any exception from the query or the column lookup is swallowed by the catch
                // below, so edt_contact keeps its old text.
                try {
                    val contactData = data.data
                    if (contactData != null) {
                        // The cursor is closed on every path; setText also fires the watcher,
                        // resetting the error background.
                        contentResolver.query(contactData, null, null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                val phoneNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                edt_contact.setText(phoneNo)
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
