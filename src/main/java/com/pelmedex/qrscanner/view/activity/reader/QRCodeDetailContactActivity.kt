/*
 * Displays a scanned contact code and passes its fields to the system contacts app. onCreate wraps
 * the text from the "QrCodeText" extra in a ZXing Result, parses it, casts it to
 * AddressBookParsedResult and fills four views with the first name, phone, email and address. Any
 * failure in that chain is swallowed, which leaves the views unset and the add button without a
 * listener. The button reads the values back from the views, and addContact sends them in an
 * ACTION_INSERT intent.
 */
package com.pelmedex.qrscanner.view.activity.reader

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ImageButton
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.show
import com.pelmedex.qrscanner.view.activity.BaseActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.AddressBookParsedResult
import com.google.zxing.client.result.ResultParser
import kotlinx.android.synthetic.main.activity_qr_code_detail_contact.*

class QRCodeDetailContactActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_qr_code_detail_contact

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shows the toolbar back button and closes the screen through BaseActivity's slide
        // animation, as every detail screen here does.
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).show()
        layout_toolbar.findViewById<ImageButton>(R.id.iv_back).setOnClickListener {
            finishWithSlideAnimation()
        }

        try {
            val returnString = intent.getStringExtra("QrCodeText")
            val result = Result(returnString, null,
                null, BarcodeFormat.QR_CODE)
            // A null extra, or text that parses to another result type, throws here, and the catch
            // then skips the rest of setup.
            val parsedResult = ResultParser.parseResult(result) as AddressBookParsedResult
            // Only the first entry of each list is shown; a missing list leaves its field empty.
            name.setTextValue(parsedResult.names?.firstOrNull())
            telephone.setTextValue(parsedResult.phoneNumbers?.firstOrNull())
            email.setTextValue(parsedResult.emails?.firstOrNull())
            address.setTextValue(parsedResult.addresses?.firstOrNull())

            // Values are read from the views at click time, not from parsedResult.
            btnAddContact.setOnClickListener {
                addContact(
                    name.getTextValue(),
                    telephone.getTextValue(),
                    email.getTextValue(),
                    address.getTextValue()
                )
            }
        } catch (e: Exception) {
        }

    }


    // If no app handles the contact insert, startActivity throws and the catch ignores it, so the
    // tap does nothing.
    private fun addContact(
        name: String,
        phoneNumber: String,
        email: String,
        address: String
    ) {
        try {
            startActivity(Intent(Intent.ACTION_INSERT).apply {
                type = ContactsContract.Contacts.CONTENT_TYPE
                putExtra(ContactsContract.Intents.Insert.NAME, name)
                putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber)
                putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                putExtra(ContactsContract.Intents.Insert.POSTAL, address)
            })
        } catch (e: Exception) {
        }

    }
}
