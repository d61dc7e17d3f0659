/*
 * Robolectric tests of the path from a scan result to a detail screen and a history row. They
 * cover the home tile that starts the ZXing capture screen with beep set from preferences, and the
 * scan result coming back to home. They also cover the routing of each text type by
 * openQrDetailActivity, a mailto without an address that opens nothing, and the camera scanner's
 * onScanned. assertOpenedAndSaved checks the started screen and its text, waits until the scan
 * history reaches the expected count, then checks row 0. Rows therefore accumulate within a test,
 * and the newest must be first.
 */
package com.pelmedex.qrscanner

import android.app.Activity
import android.content.Intent
import android.os.Vibrator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.vision.barcode.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.Intents
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.ResultParser
import com.pelmedex.qrscanner.view.activity.HomeActivity
import com.pelmedex.qrscanner.view.activity.reader.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Before
    fun setUp() = resetApp()

    /**
     * Idling lets startup work run, and clearing the started intents stops launches made on
     * startup from being read as a test's result.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { idle(); shadowOf(it).clearNextStartedActivities() }

    /**
     * Vibration counts as having happened when the shadow Vibrator recorded a positive duration.
     */
    private fun vibrated(a: Activity) = shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds > 0

    /** Checks the screen started for [text] and the newest scan row, which must be row number [count]. */
    private fun assertOpenedAndSaved(a: Activity, text: String, screen: Class<*>, category: Int, saved: String, count: Int) {
        val started = shadowOf(a).nextStartedActivity
        assertEquals(text, screen.name, started.component!!.className)
        assertEquals(text, started.getStringExtra("QrCodeText"))
        // The row write is asynchronous, so the check waits for the count before reading row 0.
        waitUntil { historyRows(1).size == count }
        // Text, category and stored history text are compared as one list, so a failure shows all
        // three.
        with(historyRows(1)[0]) { assertEquals(listOf(text, category, saved), listOf(this.text, this.category, historyText)) }
    }

    @Test
    fun scanTileStartsZxingWithBeepPerSettingAndItsResultVibratesOpensAndSaves() {
        val home = home()
        val list = home.findViewById<RecyclerView>(R.id.recyclerView)
        // The tile is found by its visible title rather than by position. single() fails if that
        // title is missing or repeated.
        val tile = (0 until list.childCount).map { list.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_title).text == "Scan code" }
        // The first round runs with sound and vibration off, the second with them on. The index
        // gives each round its own number and expected row count.
        for ((i, on) in listOf(false, true).withIndex()) {
            home.preferencesService.isSoundEnable = on
            home.preferencesService.isVibrateEnable = on
            tile.performClick()
            val scan = shadowOf(home).nextStartedActivity
            assertEquals(CaptureActivityPortrait::class.java.name, scan.component!!.className)
            // The default is !on, so a missing beep extra fails in both rounds.
            assertEquals(on, scan.getBooleanExtra(Intents.Scan.BEEP_ENABLED, !on))
            // Delivers an OK result to home as if the capture screen had returned the QR text and
            // format in ZXing's extras.
            shadowOf(home).receiveResult(scan, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "tel:555$i").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
            assertEquals(on, vibrated(home))
            // A tel scan is saved with category 8 and the number without "tel:".
            assertOpenedAndSaved(home, "tel:555$i", QRCodeDetailTelephoneActivity::class.java, 8, "555$i", i + 1)
        }
    }

    @Test
    fun eachTypeOpensItsDetailScreenAndSavesItsCategory() {
        val home = home()
        // The pairs give the expected category and saved text for each type, for example url 11,
        // email 3 with the address, and geo 5 with the query part "q=Cafe".
        listOf(
            Triple("https://example.com/a", QRCodeDetailUrlActivity::class.java, 11 to "https://example.com/a"),
            Triple("MECARD:N:Doe,John;TEL:5551234;EMAIL:j@x.com;;", QRCodeDetailContactActivity::class.java, 7 to "5551234"),
            Triple("MATMSG:TO:a@b.com;SUB:Hi;BODY:Yo;;", QRCodeDetailEmailActivity::class.java, 3 to "a@b.com"),
            Triple("tel:5550000", QRCodeDetailTelephoneActivity::class.java, 8 to "5550000"),
            Triple("BEGIN:VEVENT\nSUMMARY:Party\nDTSTART:20240102T100000\nEND:VEVENT", QRCodeDetailEventActivity::class.java, 6 to "Party"),
            Triple("SMSTO:5551111:Hi", QRCodeDetailMessageActivity::class.java, 4 to "5551111"),
            Triple("geo:1.5,2.5?q=Cafe", QRCodeDetailLocationActivity::class.java, 5 to "q=Cafe"),
            Triple("WIFI:T:WPA;S:Home;P:pw;;", QRCodeDetailWifiActivity::class.java, 10 to "Home"),
            Triple("Hello world", QRCodeDetailTextActivity::class.java, 9 to "Hello world"),
            // a contact without a phone number, an event without a summary, a place without a query
            Triple("MECARD:N:Doe,John;EMAIL:j@x.com;;", QRCodeDetailContactActivity::class.java, 7 to ""),
            Triple("BEGIN:VEVENT\nDTSTART:20240102T100000\nEND:VEVENT", QRCodeDetailEventActivity::class.java, 6 to ""),
            Triple("geo:1.5,2.5", QRCodeDetailLocationActivity::class.java, 5 to ""),
        ).forEachIndexed { i, (text, screen, saved) ->
            home.openQrDetailActivity(text, true)
            // Each text adds one row, so the expected count after text i is i + 1.
            assertOpenedAndSaved(home, text, screen, saved.first, saved.second, i + 1)
        }
    }

    @Test
    fun emailWithoutAddressOpensAndSavesNothing() {
        val home = home()
        // ZXing classifies this text as an email address, so the empty outcome comes from the
        // app's own handling rather than from parsing it as plain text.
        assertEquals(ParsedResultType.EMAIL_ADDRESS,
            ResultParser.parseResult(Result("mailto:?subject=Hi", null, null, BarcodeFormat.QR_CODE)).type)
        home.openQrDetailActivity("mailto:?subject=Hi", true)
        assertNull(shadowOf(home).nextStartedActivity)
        home.openQrDetailActivity("next", true)
        // The count of 1 proves the mailto wrote no row before "next".
        assertOpenedAndSaved(home, "next", QRCodeDetailTextActivity::class.java, 9, "next", 1)
        assertEquals(listOf("next"), historyRows(1).map { it.text })
    }

    @Test
    fun cameraScanVibratesPerSettingOpensSavesAsksForReviewAndFinishes() {
        for ((i, on) in listOf(false, true).withIndex()) {
            val scan = Robolectric.buildActivity(QRCodeScanActivity::class.java).setup().get()
            scan.preferencesService.isVibrateEnable = on
            // The flag is cleared first so that reading it as true afterwards shows onScanned set
            // it.
            scan.preferencesService.isReadyForReview = false
            scan.onScanned(Barcode().apply { rawValue = "SMSTO:555$i:Hi" })
            assertEquals(on, vibrated(scan))
            // History persists across both rounds, so the second scan must be row 2.
            assertOpenedAndSaved(scan, "SMSTO:555$i:Hi", QRCodeDetailMessageActivity::class.java, 4, "555$i", i + 1)
            assertTrue(scan.preferencesService.isReadyForReview)
            assertTrue(scan.isFinishing)
        }
    }
}
