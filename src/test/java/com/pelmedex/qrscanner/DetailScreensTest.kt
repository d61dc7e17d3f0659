/*
 * Robolectric tests that start each QR detail screen with a scanned text in the "QrCodeText"
 * extra. Each test checks the field values the screen's ValueViews show, then clicks the action
 * button and checks the intent the screen launches. The open helper builds the screen and returns
 * it, so a test can chain click onto it. click takes the next recorded started intent, so each
 * click is checked in the order it was made. assertExtras checks only the extras it is given, by
 * key. setUp calls resetApp before every test.
 */
package com.pelmedex.qrscanner

import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.Settings
import android.view.View
import com.pelmedex.qrscanner.view.activity.reader.*
import com.pelmedex.qrscanner.view.view.ValueView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {

    @Before
    fun setUp() = resetApp()

    /** Opens [screen] with [text], checks the values its ValueViews show (id to text) and returns the screen. */
    private fun open(screen: Class<out Activity>, text: String, vararg shown: Pair<Int, String>): Activity {
        // setup() runs the screen through create, start and resume, so the fields are filled from
        // the extra before they are read.
        val a = Robolectric.buildActivity(screen, Intent().putExtra("QrCodeText", text)).setup().get()
        // Expected and shown values are compared as two whole lists, so one failure reports every
        // field at once. An id that is not a ValueView on this screen throws instead of failing
        // cleanly.
        assertEquals(shown.map { it.second }, shown.map { a.findViewById<ValueView>(it.first).getTextValue() })
        return a
    }

    /** Clicks [button] and checks the action and data of the intent started, which is returned. */
    private fun Activity.click(button: Int, action: String, data: String?): Intent {
        // performClick runs the listener synchronously, so the started intent is already recorded
        // when the next line reads it.
        findViewById<View>(button).performClick()
        // nextStartedActivity removes and returns the oldest unread started intent. Two clicks on
        // one screen are therefore read back in click order.
        val sent = shadowOf(this).nextStartedActivity
        // Action and dataString are checked as one pair. A null data argument asserts that the
        // intent carries no data URI at all.
        assertEquals(action to data, sent.action to sent.dataString)
        return sent
    }

    /**
     * Values are matched with equals after extras!!, so an intent without extras throws. A Long
     * extra must be expected as a Long, as the event test does with timeInMillis.
     */
    private fun Intent.assertExtras(vararg extras: Pair<String, Any>) =
        assertEquals(extras.toList(), extras.map { it.first to this.extras!!.get(it.first) })

    @Test
    fun url() {
        open(QRCodeDetailUrlActivity::class.java, "https://example.com/a?b=1", R.id.url to "https://example.com/a?b=1")
            .click(R.id.btnOpenInBrowser, Intent.ACTION_VIEW, "https://example.com/a?b=1")
    }

    @Test
    fun contact() {
        // "N:Doe,John" must be shown as "John Doe", so the surname before the comma moves to the
        // end. The closing ";;" ends the MECARD.
        val sent = open(QRCodeDetailContactActivity::class.java, "MECARD:N:Doe,John;TEL:5551234;EMAIL:j@x.com;ADR:1 Main St;;",
            R.id.name to "John Doe", R.id.telephone to "5551234", R.id.email to "j@x.com", R.id.address to "1 Main St")
            .click(R.id.btnAddContact, Intent.ACTION_INSERT, null)
        // The contact insert is identified by MIME type rather than a data URI, which is why click
        // expected null data.
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, sent.type)
        sent.assertExtras(ContactsContract.Intents.Insert.NAME to "John Doe", ContactsContract.Intents.Insert.PHONE to "5551234",
            ContactsContract.Intents.Insert.EMAIL to "j@x.com", ContactsContract.Intents.Insert.POSTAL to "1 Main St")
    }

    @Test
    fun email() {
        // In the expected mailto URI the query starts with "?&", the space in the subject becomes
        // %20, and the & in the body becomes %26, so the body cannot split the query.
        open(QRCodeDetailEmailActivity::class.java, "MATMSG:TO:a@b.com;SUB:Hi there;BODY:A&B;;",
            R.id.value_to to "a@b.com", R.id.subject to "Hi there", R.id.message to "A&B")
            .click(R.id.btnEmail, Intent.ACTION_VIEW, "mailto:a@b.com?&subject=Hi%20there&body=A%26B")
    }

    @Test
    fun telephone() {
        // click is not used here because it would compare dataString exactly. Only the scheme and
        // the trimmed number are checked, so whitespace around the number in the tel URI is
        // tolerated.
        val sent = open(QRCodeDetailTelephoneActivity::class.java, "tel:+15551234", R.id.telephone to "+15551234")
            .also { it.findViewById<View>(R.id.btnTelephone).performClick() }
            .let { shadowOf(it).nextStartedActivity }
        assertEquals(listOf(Intent.ACTION_DIAL, "tel", "+15551234"), listOf(sent.action, sent.data!!.scheme, sent.data!!.schemeSpecificPart.trim()))
    }

    @Test
    fun event() {
        // "20240102T100000" must be shown as "02/01/2024 10:00 AM", in day/month/year order with a
        // 12-hour clock. GregorianCalendar months start at 0, so (2024, 0, 2, 10, 0) is 2 January
        // at 10:00 in the default time zone.
        open(QRCodeDetailEventActivity::class.java,
            "BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240102T100000\nDTEND:20240102T123000\nLOCATION:Hall\nDESCRIPTION:Bring food\nEND:VEVENT",
            R.id.title_field to "Party", R.id.description to "Bring food", R.id.location to "Hall",
            R.id.begin_time to "02/01/2024 10:00 AM", R.id.end_time to "02/01/2024 12:30 PM")
            .click(R.id.btnOpenInCalender, Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI.toString())
            .assertExtras("beginTime" to GregorianCalendar(2024, 0, 2, 10, 0).timeInMillis,
                "endTime" to GregorianCalendar(2024, 0, 2, 12, 30).timeInMillis,
                "title" to "Party", "eventLocation" to "Hall", "description" to "Bring food")
    }

    @Test
    fun message() {
        // The number and the body are split at the colon after SMSTO. The number goes into the
        // sms: URI and the body into the "sms_body" extra.
        open(QRCodeDetailMessageActivity::class.java, "SMSTO:5551234:Hi there", R.id.number to "5551234", R.id.body to "Hi there")
            .click(R.id.btnMessage, Intent.ACTION_VIEW, "sms:5551234").assertExtras("sms_body" to "Hi there")
    }

    @Test
    fun location() {
        // The query is shown decoded as "Cafe Rio" but is sent with the space percent-encoded as
        // %20.
        open(QRCodeDetailLocationActivity::class.java, "geo:1.5,-2.5?q=Cafe Rio",
            R.id.latitude to "1.5", R.id.longitude to "-2.5", R.id.query to "Cafe Rio")
            .click(R.id.btnOpenInMap, Intent.ACTION_VIEW, "geo:1.5,-2.5?q=Cafe%20Rio")
    }

    @Test
    fun wifi() {
        // The quotes around S:"Home" are stripped for display, and H:true is shown as "Yes".
        val a = open(QRCodeDetailWifiActivity::class.java, "WIFI:T:WPA;S:\"Home\";P:secret;H:true;;",
            R.id.ssid to "Home", R.id.password to "secret", R.id.network_encryption to "WPA", R.id.hidden to "Yes")
        a.click(R.id.btnOpenInSetting, Settings.ACTION_WIFI_SETTINGS, null)
        // Reads the network suggestions held by WifiManager as ssid/passphrase pairs. It is
        // re-read after each click to see what that click left behind.
        fun suggested() = a.getSystemService(WifiManager::class.java).networkSuggestions.map { it.ssid to it.passphrase }
        // After the one click, the expected list holds the Home/secret pair twice.
        assertEquals(listOf("Home" to "secret", "Home" to "secret"), suggested())
        // an open network is suggested without a passphrase; a WEP one is left to the settings screen
        for (code in listOf("WIFI:T:nopass;S:Guest;;", "WIFI:T:WEP;S:Old;P:abcde;;")) {
            open(QRCodeDetailWifiActivity::class.java, code).click(R.id.btnOpenInSetting, Settings.ACTION_WIFI_SETTINGS, null)
            // The same expectation holds after both loop passes. After the Guest code only its
            // entry is left, so the earlier Home pairs are gone. After the WEP code the list is
            // unchanged.
            assertEquals(listOf("Guest" to null), suggested())
        }
    }

    /** A code without its optional fields still opens its screen, and the button still works. */
    @Test
    fun missingOptionalFields() {
        // Without SUB and BODY the fields are empty, yet the mailto URI still carries empty
        // subject= and body= parameters.
        open(QRCodeDetailEmailActivity::class.java, "mailto:bob@example.org", R.id.value_to to "bob@example.org", R.id.subject to "")
            .click(R.id.btnEmail, Intent.ACTION_VIEW, "mailto:bob@example.org?&subject=&body=")
        // Without a body the sms: URI holds the bare number, and the + in the number is kept
        // unencoded.
        open(QRCodeDetailMessageActivity::class.java, "SMSTO:+15551234", R.id.body to "")
            .click(R.id.btnMessage, Intent.ACTION_VIEW, "sms:+15551234")
        open(QRCodeDetailWifiActivity::class.java, "WIFI:T:nopass;S:Guest;;", R.id.ssid to "Guest", R.id.password to "")
            .click(R.id.btnOpenInSetting, Settings.ACTION_WIFI_SETTINGS, null)
        // Without a query the map URI still ends in "?q=" with an empty value.
        open(QRCodeDetailLocationActivity::class.java, "geo:45.4642,9.19", R.id.latitude to "45.4642", R.id.query to "")
            .click(R.id.btnOpenInMap, Intent.ACTION_VIEW, "geo:45.4642,9.19?q=")
        // Without TEL the telephone field is empty, and the contact can still be added.
        open(QRCodeDetailContactActivity::class.java, "MECARD:N:Doe,John;EMAIL:j@x.com;;", R.id.telephone to "", R.id.email to "j@x.com")
            .click(R.id.btnAddContact, Intent.ACTION_INSERT, null)
    }

    @Test
    fun text() {
        // The text screen offers two actions, and each click consumes its own started intent in
        // order.
        val a = open(QRCodeDetailTextActivity::class.java, "Hello world", R.id.text_value to "Hello world")
        // The SMS has no recipient, so the data is "sms:" and the text travels in the sms_body
        // extra.
        a.click(R.id.btnMessage, Intent.ACTION_VIEW, "sms:").assertExtras("sms_body" to "Hello world")
        // The email has an empty recipient and subject, and the text goes percent-encoded into the
        // body parameter.
        a.click(R.id.btnEmail, Intent.ACTION_VIEW, "mailto:?&subject=&body=Hello%20world")
    }
}
