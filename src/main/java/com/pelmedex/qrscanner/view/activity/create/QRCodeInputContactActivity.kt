/*
 * Collects a name, address, phone number and email for a contact QR code and passes the encoded
 * text to QRCodeGeneratorActivity. The fields can be typed or imported from the device contacts.
 * validate gives a failing field the error background, and that field's text watcher puts the
 * normal background back as soon as the user edits it. Import opens a phone-entry picker, and
 * onActivityResult fills name and phone from the picked row. It then uses that row's contact id to
 * look up an email row and a postal address row. Create runs validate first; only when it passes
 * does it build the text with Utils.getQrCodeTextContact and finish this screen.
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
import com.pelmedex.qrscanner.utils.isEmailValid
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.utils.toastError
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.pelmedex.qrscanner.view.view.ScannerTextWatcher
import kotlinx.android.synthetic.main.activity_qr_code_input_contact.*
import org.jetbrains.anko.startActivity

@Suppress("DEPRECATION")
class QRCodeInputContactActivity : BaseActivity(), View.OnClickListener {

    /**
     * Request code for the contact picker, which onActivityResult matches to recognise the reply
     * started by btnImport.
     */
    private val resultPickContact = 35

    override fun getLayout(): Int = R.layout.activity_qr_code_input_contact

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener { finishWithSlideAnimation() }

        // Each watcher clears an error marking set by validate, so a field stays red only until
        // its text next changes.
        edt_name.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_name.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_address.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_address.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_phone.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_phone.setBackgroundResource(R.drawable.edittext_bg)
            }
        })
        edt_email.addTextChangedListener(object : ScannerTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edt_email.setBackgroundResource(R.drawable.edittext_bg)
            }
        })

        btnImport.setOnClickListener(this)
        btnCreateQrCode.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v) {
            btnImport -> {
                // Picking from the Phone data URI with the phone item MIME type lists phone
                // entries. The returned URI names one Phone row, which is why the later query can
                // read DISPLAY_NAME, NUMBER and CONTACT_ID from the same cursor.
                val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
                intent.type = "vnd.android.cursor.dir/phone_v2"
                startActivityForResult(intent, resultPickContact)
            }

            btnCreateQrCode -> {
                if (validate()) {
                    // The values are read and trimmed again because validate keeps only locals.
                    // Here the phone keeps its inner spaces, though validate strips them for its
                    // length check.
                    val edtName = edt_name.text.trim().toString()
                    val edtAddress = edt_address.text.trim().toString()
                    val edtPhone = edt_phone.text.trim().toString()
                    val edtEmail = edt_email.text.trim().toString()

                    val qrCodeText = Utils.getQrCodeTextContact(edtName, edtAddress, edtPhone, edtEmail)

                    // The generator reads these extras by key, and the phone number is what it
                    // gets as the history text.
                    startActivity<QRCodeGeneratorActivity>(
                        "CategoryType" to 7,
                        "QrCodeText" to qrCodeText,
                        "HistoryText" to edtPhone,
                        "saveHistory" to true
                    )
                    // Finishing after the transition removes this form from the back stack, so
                    // backing out of the generator does not return to it.
                    overridePendingTransition(R.anim.enter, R.anim.exit)
                    finish()
                }
            }

        }
    }

    /**
     * Checks name, address, phone and email in that order and stops at the first failure. It marks
     * that field with the error background and shows the matching toast. Name, address and phone
     * also take focus; the email branches do not. Returns true only if every check passes.
     */
    private fun validate(): Boolean {
        val edtName = edt_name.text.trim().toString()
        val edtAddress = edt_address.text.trim().toString()
        // Spaces are removed before the length check. For example, "123 456 7890" becomes
        // "1234567890", which is 10 characters and passes. Other separators such as dashes still
        // count toward the length.
        val edtPhone = edt_phone.text.trim().toString().replace(" ", "")
        val edtEmail = edt_email.text.trim().toString()

        if (edtName.isEmpty()) {
            edt_name.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_name_empty)
            edt_name.requestFocus()
            return false
        }

        if (edtAddress.isEmpty()) {
            edt_address.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_address_empty)
            edt_address.requestFocus()
            return false
        }

        if (edtPhone.isEmpty()) {
            edt_phone.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_phone_number)
            edt_phone.requestFocus()
            return false
        }
        // The range is inclusive: 5 characters fail, 6 and 13 pass, and 14 fail.
        if (!(edtPhone.length in 6..13)) {
            edt_phone.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_phone_number_length)
            edt_phone.requestFocus()
            return false
        }

        if (edtEmail.isEmpty()) {
            edt_email.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_email_empty)
            return false
        } else if (!edtEmail.isEmailValid()) {
            edt_email.setBackgroundResource(R.drawable.error_bg_edittext)
            toastError(R.string.toast_error_invalid_email)
            return false
        }

        return true
    }

    public override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        // A cancelled or failed pick changes nothing in the form.
        if (resultCode == RESULT_OK) {

            when (reqCode) {
                // Fill name and phone from the picked phone entry, then look up email and postal address by contact id
                resultPickContact -> try {

                    // id starts empty and is set only when the picked row is found; the email and
                    // address lookups below use whatever it holds.
                    data?.data?.let {
                        var id = ""
                        val phoneCursor = contentResolver.query(
                            it, null, null, null, null
                        )

                        // use closes the phone cursor when the block ends, including when a read
                        // inside it throws.
                        phoneCursor?.use { contactCursor ->

                            if (contactCursor.moveToFirst()) {
                                val name: String? = contactCursor
                                    .getString(
                                        contactCursor
                                            .getColumnIndex(
                                                ContactsContract.Contacts.DISPLAY_NAME
                                            )
                                    )
                                edt_name.setText(name)

                                val pNumber: String? = contactCursor
                                    .getString(
                                        contactCursor
                                            .getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.NUMBER
                                            )
                                    )
                                edt_phone.setText(pNumber)

                                id = contactCursor
                                    .getString(
                                        contactCursor
                                            .getColumnIndex(
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            )
                                    )
                            }
                        }

                        // Finds email rows for the picked contact's id. moveToNext on a fresh
                        // cursor lands on the first row, so only the first email is used.
                        val emailCursor = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null)

                        if (emailCursor != null && emailCursor.moveToNext()) {
                            val email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                            edt_email.setText(email)
                        }
                        emailCursor?.close()

                        // Same lookup for postal addresses, with StructuredPostal.DATA giving the
                        // address text. Only the first matching row fills edt_address, and the
                        // field stays unchanged if there is none.
                        val addressCursor = contentResolver
                            .query(
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?",
                                arrayOf(id), null
                            )

                        if (addressCursor != null && addressCursor.moveToNext()) {
                            val address: String = addressCursor
                                .getString(
                                    addressCursor
                                        .getColumnIndex(
                                            ContactsContract.CommonDataKinds.StructuredPostal.DATA
                                        )
                                )
                            edt_address.setText(address)
                        }
                        addressCursor?.close()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
