/*
 * Robolectric tests of the create flow: the category list opens each of the nine input screens,
 * filled forms start QRCodeGeneratorActivity with the category, QR text and history text, invalid
 * fields raise a toast and an error background, the event end must follow its begin, and the pick
 * buttons, Wi-Fi tabs and location fixes fill the forms. PickProvider is registered under the
 * contacts authority and answers picks with fixed rows. Each test starts from resetApp, and open
 * drains the activities started during setup, so created sees only those started by the test's own
 * actions.
 */
package com.pelmedex.qrscanner

import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.location.Location
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment
import com.pelmedex.qrscanner.view.activity.LocationActivity
import com.pelmedex.qrscanner.view.activity.QrCodeCategoryActivity
import com.pelmedex.qrscanner.view.activity.create.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Answers contact queries with one fixed contact. Any URI other than the e-mail and postal tables
 * gets a row with a display name, the number 5550100 and contact id 7. The e-mail and postal
 * queries return a row only when their first selection argument is that id 7, so those values
 * reach the form only if the screen looks them up by the picked contact's id.
 */
class PickProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) = when (uri) {
        Email.CONTENT_URI -> MatrixCursor(arrayOf("data1")).apply { if (args!![0] == "7") addRow(arrayOf("ann@x.org")) }
        StructuredPostal.CONTENT_URI -> MatrixCursor(arrayOf("data1")).apply { if (args!![0] == "7") addRow(arrayOf("1 Main St")) }
        else -> MatrixCursor(arrayOf("display_name", "data1", "contact_id")).apply { addRow(arrayOf("Ann Lee", "5550100", "7")) }
    }
    /**
     * Only query is used; the other operations do nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class CreateInputTest {

    @Before
    fun setUp() = resetApp()

    /**
     * Pops every activity started during setup, so later created calls see only the starts caused
     * by the test.
     */
    private fun <T : Activity> open(c: Class<T>): T =
        Robolectric.buildActivity(c).setup().get().also { while (shadowOf(it).nextStartedActivity != null) Unit }

    private fun Activity.v(id: Int): View = findViewById(id)
    private fun Activity.type(vararg f: Pair<Int, String>) = f.forEach { (id, s) -> (v(id) as EditText).setText(s) }
    private fun Activity.text(id: Int) = (v(id) as EditText).text.toString()
    private fun Activity.click(id: Int) { v(id).performClick(); idle() }
    /**
     * Gives the drawable resource the background was inflated from, which tells the error
     * background apart from the normal one.
     */
    private fun bg(v: View) = shadowOf(v.background).createdFromResId

    private fun Activity.pick(id: Int, hour: Int, minute: Int) {
        click(id)
        // The time dialog is found by the fragment tag dialog_time, which the clicked view opens.
        val f = (this as AppCompatActivity).supportFragmentManager.findFragmentByTag("dialog_time") as SwitchDateTimeDialogFragment
        // Every pick lands on 2 January 2099, so a time of 10:00 becomes 20990102T100000 in the
        // event text.
        f.datePicker!!.updateDate(2099, 0, 2)
        f.timePicker!!.hour = hour
        f.timePicker!!.minute = minute
        (f.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Fills the title, location and description, with the event beginning at 10:00; the end time
     * comes from the arguments.
     */
    private fun Activity.event(endHour: Int, endMinute: Int) {
        type(R.id.edt_title to "Meet", R.id.edt_location to "Room", R.id.edt_description to "Talk")
        pick(R.id.tv_begin_time, 10, 0)
        pick(R.id.tv_end_time, endHour, endMinute)
    }

    private fun Activity.created(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun categoryTilesOpenTheirInputScreens() {
        val screens = listOf(
            QRCodeInputEmailActivity::class.java, QRCodeInputMessageActivity::class.java,
            QRCodeInputLocationActivity::class.java, QRCodeInputEventActivity::class.java,
            QRCodeInputContactActivity::class.java, QRCodeInputPhoneActivity::class.java,
            QRCodeInputTextActivity::class.java, QRCodeInputWifiActivity::class.java,
            QRCodeInputUrlActivity::class.java
        )
        // The titles are in the same order as the screens, so tile i must show titles[i] and open
        // screens[i].
        val titles = listOf(R.string.email, R.string.message, R.string.location, R.string.event, R.string.contact,
            R.string.telephone, R.string.text, R.string.wifi, R.string.url)
        val a = open(QrCodeCategoryActivity::class.java)
        idle()
        val list = a.v(R.id.recyclerView) as RecyclerView
        assertEquals(9, list.adapter!!.itemCount)
        // Each tile is scrolled into view first, since RecyclerView binds holders only for
        // laid-out positions and findViewHolderForAdapterPosition returns null otherwise.
        screens.forEachIndexed { i, screen ->
            list.scrollToPosition(i)
            idle()
            val tile = list.findViewHolderForAdapterPosition(i)!!.itemView
            assertEquals(a.getString(titles[i]), tile.findViewById<TextView>(R.id.tv_title).text)
            tile.performClick()
            assertEquals(screen.name, a.created()!!.component!!.className)
        }
    }

    @Test
    fun goodInputOpensTheGeneratorWithItsText() {
        val tel = "5550100"
        // Each case holds the screen, the expected category, the expected QrCodeText, the expected
        // HistoryText and the action that fills the form; the loop below unpacks these lists
        // through List's component functions.
        val cases = listOf<List<Any>>(
            listOf(QRCodeInputEmailActivity::class.java, 3, "MATMSG:TO:a@b.com;SUB:Hi;BODY:Text;;", "a@b.com",
                { a: Activity -> a.type(R.id.edt_email to " a@b.com ", R.id.edt_email_subject to "Hi", R.id.edt_message to "Text") }),
            listOf(QRCodeInputMessageActivity::class.java, 4, "SMSTO:555 0100:Hello", "555 0100",
                { a: Activity -> a.type(R.id.edt_contact to "555 0100", R.id.edt_message to "Hello") }),
            listOf(QRCodeInputLocationActivity::class.java, 5, "geo:12.5,-3.25?q=Park", "Park",
                { a: Activity -> a.type(R.id.edt_latitude to "12.5", R.id.edt_longitude to "-3.25", R.id.edt_query to "Park") }),
            listOf(QRCodeInputEventActivity::class.java, 6,
                "BEGIN:VEVENT\nSUMMARY:Meet\nLOCATION:Room\nDESCRIPTION:Talk\nDTSTART:20990102T100000\nDTEND:20990102T113000\nEND:VEVENT", "Meet",
                { a: Activity -> a.event(11, 30) }),
            listOf(QRCodeInputContactActivity::class.java, 7, "MECARD:N:Ann Lee;ADR:1 Main St;TEL:$tel;EMAIL:ann@x.org;;", tel,
                { a: Activity -> a.type(R.id.edt_name to "Ann Lee", R.id.edt_address to "1 Main St", R.id.edt_phone to tel, R.id.edt_email to "ann@x.org") }),
            listOf(QRCodeInputPhoneActivity::class.java, 8, "tel:$tel", "tel:$tel", { a: Activity -> a.type(R.id.edt_phone to tel) }),
            listOf(QRCodeInputTextActivity::class.java, 9, "Hi there", "Hi there", { a: Activity -> a.type(R.id.edt_message to "Hi there") }),
            listOf(QRCodeInputWifiActivity::class.java, 10, "WIFI:T:WPA;S:Home;P:pw;H:false;;", "Home",
                { a: Activity -> a.type(R.id.edt_ssid to "Home", R.id.edt_password to "pw") }),
            listOf(QRCodeInputUrlActivity::class.java, 11, "https://example.com", "https://example.com",
                { a: Activity -> a.type(R.id.edt_url to "https://example.com") })
        )
        // Category numbers run from 3 for e-mail to 11 for URL. The e-mail is typed with spaces
        // around it yet expected trimmed, and the Wi-Fi case clicks no tab, so WPA is the default.
        for ((screen, category, text, history, fill) in cases) {
            @Suppress("UNCHECKED_CAST")
            val a = open(screen as Class<Activity>)
            (fill as (Activity) -> Unit)(a)
            a.click(R.id.btnCreateQrCode)
            val started = a.created()!!
            assertEquals(QRCodeGeneratorActivity::class.java.name, started.component!!.className)
            // The screen's name is the assertion message, so a failure names its case.
            assertEquals(screen.simpleName, category, started.getIntExtra("CategoryType", 0))
            assertEquals(text, started.getStringExtra("QrCodeText"))
            assertEquals(history, started.getStringExtra("HistoryText"))
            assertTrue(started.getBooleanExtra("saveHistory", false))
            // A successful create also finishes the input screen.
            assertTrue(a.isFinishing)
        }
    }

    @Test
    fun firstInvalidFieldIsFlaggedAndNothingStarts() {
        // Each case holds the screen, the field, the typed input and the expected toast, with one
        // bad field per case.
        val cases = listOf<List<Any>>(
            listOf(QRCodeInputEmailActivity::class.java, R.id.edt_email, "", R.string.toast_error_email_empty),
            listOf(QRCodeInputEmailActivity::class.java, R.id.edt_email, "a.b.com", R.string.toast_error_invalid_email),
            listOf(QRCodeInputMessageActivity::class.java, R.id.edt_contact, "", R.string.toast_error_contact_empty),
            listOf(QRCodeInputMessageActivity::class.java, R.id.edt_contact, "1 2 3 4 5", R.string.toast_error_phone_number_length),
            listOf(QRCodeInputLocationActivity::class.java, R.id.edt_latitude, "", R.string.toast_error_latitude_empty),
            listOf(QRCodeInputEventActivity::class.java, R.id.edt_title, "", R.string.toast_error_title_empty),
            listOf(QRCodeInputContactActivity::class.java, R.id.edt_name, "", R.string.toast_error_name_empty),
            listOf(QRCodeInputPhoneActivity::class.java, R.id.edt_phone, "", R.string.toast_error_phone_number),
            listOf(QRCodeInputTextActivity::class.java, R.id.edt_message, " ", R.string.toast_error_message_empty),
            listOf(QRCodeInputWifiActivity::class.java, R.id.edt_ssid, "", R.string.toast_error_ssid_empty),
            listOf(QRCodeInputUrlActivity::class.java, R.id.edt_url, "", R.string.toast_error_url_empty),
            listOf(QRCodeInputUrlActivity::class.java, R.id.edt_url, "not a url", R.string.toast_error_invalid_url)
        )
        // Declared outside the loop, so the last screen, the URL one, is still at hand afterwards.
        lateinit var a: Activity
        for ((screen, field, input, error) in cases) {
            @Suppress("UNCHECKED_CAST")
            a = open(screen as Class<Activity>)
            a.type(field as Int to input as String)
            a.click(R.id.btnCreateQrCode)
            assertEquals(a.getString(error as Int), ShadowToast.getTextOfLatestToast())
            assertEquals(R.drawable.error_bg_edittext, bg(a.v(field)))
            // the e-mail screen requests no focus
            assertEquals(screen != QRCodeInputEmailActivity::class.java, a.v(field).isFocused)
            assertNull(a.created())
            assertFalse(a.isFinishing)
        }
        // Typing into the flagged field brings back the normal edittext_bg, so an error clears on
        // the next edit.
        a.type(R.id.edt_url to "h")
        assertEquals(R.drawable.edittext_bg, bg(a.v(R.id.edt_url)))
    }

    @Test
    fun eventEndMustBeAtLeastAMinuteAfterBegin() {
        val a = open(QRCodeInputEventActivity::class.java)
        // Begin and end are both at 10:00, and a zero gap is refused.
        a.event(10, 0)
        a.click(R.id.btnCreateQrCode)
        assertEquals(a.getString(R.string.toast_error_start_end_time_difference), ShadowToast.getTextOfLatestToast())
        assertNull(a.created())
        // One minute later is enough, so the smallest accepted gap is one minute.
        a.pick(R.id.tv_end_time, 10, 1)
        a.click(R.id.btnCreateQrCode)
        assertEquals(QRCodeGeneratorActivity::class.java.name, a.created()!!.component!!.className)
    }

    @Test
    fun pickersTabsAndLocationFixFillTheForms() {
        // Registers PickProvider under the contacts authority, so that the screens' contact
        // queries reach it.
        Robolectric.buildContentProvider(PickProvider::class.java).create("com.android.contacts")
        // A picked phone row, which PickProvider's fallback branch answers with the fixed number
        // and contact id 7.
        val picked = Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1"))
        val email = open(QRCodeInputEmailActivity::class.java)
        email.click(R.id.iv_pick_email)
        val chooser = shadowOf(email).nextStartedActivityForResult
        // The e-mail picker is an account chooser started with request code 1; the account name in
        // its result becomes the e-mail field.
        assertEquals(1, chooser.requestCode)
        shadowOf(email).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"))
        assertEquals("me@gmail.com", email.text(R.id.edt_email))

        for ((screen, button, field) in listOf(
            Triple(QRCodeInputMessageActivity::class.java, R.id.iv_pick_contact, R.id.edt_contact),
            Triple(QRCodeInputPhoneActivity::class.java, R.id.btnImport, R.id.edt_phone),
            Triple(QRCodeInputContactActivity::class.java, R.id.btnImport, R.id.edt_phone)
        )) {
            val a = open(screen)
            a.click(button)
            val request = shadowOf(a).nextStartedActivityForResult
            // The message screen uses request code 34, and the phone and contact screens use 35.
            assertEquals(if (screen == QRCodeInputMessageActivity::class.java) 34 else 35, request.requestCode)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, picked)
            assertEquals("5550100", a.text(field))
            // The contact screen also looks up the name, e-mail and address for contact id 7 from
            // the same pick.
            if (a is QRCodeInputContactActivity) {
                assertEquals(listOf("Ann Lee", "ann@x.org", "1 Main St"), listOf(R.id.edt_name, R.id.edt_email, R.id.edt_address).map { a.text(it) })
            }
        }

        // an open network needs no password
        for ((tabs, password, text) in listOf(
            Triple(listOf(R.id.tv_wep), "pw", "WIFI:T:WEP;S:Home;P:pw;H:false;;"),
            Triple(listOf(R.id.tv_none, R.id.chk_hidden), "", "WIFI:T:nopass;S:Home;P:;H:true;;")
        )) {
            // WEP with a password gives T:WEP; the none tab with the hidden box ticked and an
            // empty password gives T:nopass and H:true.
            val wifi = open(QRCodeInputWifiActivity::class.java)
            wifi.type(R.id.edt_ssid to "Home", R.id.edt_password to password)
            tabs.forEach { wifi.click(it) }
            wifi.click(R.id.btnCreateQrCode)
            assertEquals(text, wifi.created()!!.getStringExtra("QrCodeText"))
        }

        val location: LocationActivity = open(QRCodeInputLocationActivity::class.java)
        // Calls the LocationActivity hook directly, with no permission prompt or fused updates, to
        // check how a fix fills latitude and longitude.
        location.onLocationChanged(Location("fused").apply { latitude = 48.85; longitude = -2.5 })
        assertEquals(listOf("48.85", "-2.5"), listOf(R.id.edt_latitude, R.id.edt_longitude).map { location.text(it) })
    }
}
