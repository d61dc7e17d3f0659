/*
 * Robolectric tests of the QR generator screen and of the round trip from the Utils text builders
 * to the detail screens. The first test starts the generator once per category and decodes the
 * shown bitmap with ZXing to prove it holds the text. It then checks the header, which runs
 * reached history, and that the save and share buttons write image files exposed through content
 * URIs. The second test builds texts containing ';' and ':' with Utils and routes each through
 * HomeActivity.openQrDetailActivity. It then reads the fields back on the screen that opens. The
 * top-level start helper is also used by HistoryTest.
 */
package com.pelmedex.qrscanner

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pelmedex.qrscanner.utils.Utils
import com.pelmedex.qrscanner.view.activity.HomeActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeGeneratorActivity
import com.pelmedex.qrscanner.view.activity.reader.*
import com.pelmedex.qrscanner.view.view.ValueView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts an activity of the given type with an explicit intent and runs it through create, start
 * and resume. Extras are added by runtime type: Int and Boolean use their own overloads and
 * anything else is cast to String, so a Long or other type throws ClassCastException.
 */
fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, Any>): T {
    val intent = Intent(RuntimeEnvironment.getApplication(), type)
    // The when expression is needed because putExtra is overloaded, and a value typed Any cannot
    // select an overload by itself.
    for ((k, v) in extras) when (v) {
        is Int -> intent.putExtra(k, v)
        is Boolean -> intent.putExtra(k, v)
        else -> intent.putExtra(k, v as String)
    }
    return Robolectric.buildActivity(type, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class GeneratorTest {

    @Before
    fun setUp() = resetApp()

    @Test
    fun showsCodeAndHeaderSavesHistorySavesAndSharesImage() {
        // The icons are ordered so that index i matches category i + 3. For example, i = 0 starts
        // category 3 and expects ic_email, and i = 8 starts category 11 and expects ic_url.
        val icons = listOf(R.drawable.ic_email, R.drawable.ic_message, R.drawable.ic_location, R.drawable.ic_event,
            R.drawable.ic_contact, R.drawable.ic_telephone, R.drawable.ic_text, R.drawable.ic_wifi, R.drawable.ic_url)
        lateinit var g: QRCodeGeneratorActivity
        for ((i, icon) in icons.withIndex()) {
            // Every run encodes a Wi-Fi text that differs only in the SSID. The category changes
            // only the header, not the encoded text.
            val text = "WIFI:T:WPA;S:net$i;P:pw;H:false;;"
            // saveHistory is true only for even i (0, 2, 4, 6, 8), so five of the nine runs should
            // produce history rows.
            g = start(QRCodeGeneratorActivity::class.java,
                "CategoryType" to i + 3, "QrCodeText" to text, "HistoryText" to "entry $i", "saveHistory" to (i % 2 == 0))
            val bitmap = (g.findViewById<ImageView>(R.id.qrCode).drawable as BitmapDrawable).bitmap
            assertEquals(150, bitmap.width)
            assertEquals(150, bitmap.height)
            // getPixels with a stride of 150 fills the array row by row with ARGB ints, the layout
            // that RGBLuminanceSource reads.
            val px = IntArray(150 * 150).also { bitmap.getPixels(it, 0, 150, 0, 0, 150, 150) }
            // Decoding proves that the image encodes exactly the given text, not merely that some
            // image was set.
            assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(150, 150, px)))).text)
            val header = g.findViewById<View>(R.id.layout_header)
            assertEquals("entry $i", header.findViewById<TextView>(R.id.tv_title).text.toString())
            // createdFromResId identifies the drawable resource the icon was loaded from.
            assertEquals(icon, shadowOf(header.findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId)
        }
        // History writes are awaited until type-2 rows reach five, one for each run with
        // saveHistory on.
        waitUntil { historyRows(2).size == 5 }
        // The short pause gives any unexpected extra write time to land before the set is
        // compared.
        Thread.sleep(100)
        // Each saved row pairs category c with "entry c-3"; for example, category 7 comes from run
        // 4. The comparison ignores row order.
        assertEquals(setOf(3, 5, 7, 9, 11).map { "$it entry ${it - 3}" }.toSet(),
            historyRows(2).map { "${it.category} ${it.historyText}" }.toSet())

        // as on a device, Pictures lies under the external storage root that the FileProvider maps
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // The Pictures directory is created first because listFiles on a missing directory returns
        // null.
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
        g.findViewById<View>(R.id.btnCreateQrCode).performClick()
        // single() fails unless the save button wrote exactly one file.
        val saved = pictures.listFiles()!!.single()
        // The file name is passed as the assertion message, so a mismatch shows the actual name.
        assertTrue(saved.name, saved.name.matches(Regex("QRCode_\\d+\\.jpg")) && saved.length() > 0)
        assertEquals(g.getString(R.string.qr_code_save_success), ShadowToast.getTextOfLatestToast())
        val nm = g.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the intent wrapped in the PendingIntent of notification 1.
        val view = shadowOf(shadowOf(nm).getNotification(1).contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to "image/*", view.action to view.type)
        // The "external" segment is the FileProvider root for external storage. The test only
        // matches it because Pictures was placed under that root earlier.
        assertEquals(Uri.parse("content://com.pelmedex.qrscanner.provider/external/Pictures/${saved.name}"), view.data)
        // The media scanner must have been given only the saved file's path.
        assertEquals(setOf(saved.path), ShadowMediaScannerConnection.getSavedPaths())

        g.findViewById<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(g).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share action is wrapped in a chooser, and the real ACTION_SEND intent is its
        // EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://com.pelmedex.qrscanner.provider/cache/QRCode.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM))
        // The read-URI grant lets the receiving app open the cache content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(File(g.cacheDir, "QRCode.jpg").length() > 0)
    }

    @Test
    fun createdTextsReadBackOnTheirDetailScreens() {
        val home = start(HomeActivity::class.java)
        // The values include separators such as ';' and ':', so each builder must escape them and
        // the matching parser must restore them. In the Wi-Fi case, 0 must be shown as "WPA" and
        // true as "Yes".
        val cases = listOf(
            Triple(Utils.getQrCodeTextContact("Ann: Lee;Jr", "1 Main St; Apt 2", "+123456", "ann@x.org"), QRCodeDetailContactActivity::class.java,
                mapOf(R.id.name to "Ann: Lee;Jr", R.id.address to "1 Main St; Apt 2", R.id.telephone to "+123456", R.id.email to "ann@x.org")),
            Triple(Utils.getQrCodeTextEmail("bob@x.org", "Hi", "See you"), QRCodeDetailEmailActivity::class.java,
                mapOf(R.id.value_to to "bob@x.org", R.id.subject to "Hi", R.id.message to "See you")),
            Triple(Utils.getQrCodeTextEvent("Party", "Hall", "Fun", "20240131T143000", "20240131T160000"), QRCodeDetailEventActivity::class.java,
                mapOf(R.id.title_field to "Party", R.id.location to "Hall", R.id.description to "Fun",
                    R.id.begin_time to "31/01/2024 02:30 PM", R.id.end_time to "31/01/2024 04:00 PM")),
            Triple(Utils.getQrCodeTextLocation("48.85", "2.35", "Paris"), QRCodeDetailLocationActivity::class.java,
                mapOf(R.id.latitude to "48.85", R.id.longitude to "2.35", R.id.query to "Paris")),
            Triple(Utils.getQrCodeTextMessage("+123", "Hello there"), QRCodeDetailMessageActivity::class.java,
                mapOf(R.id.number to "+123", R.id.body to "Hello there")),
            Triple(Utils.getQrCodeTextTelephone("+4412345"), QRCodeDetailTelephoneActivity::class.java, mapOf(R.id.telephone to "+4412345")),
            Triple("Just some text", QRCodeDetailTextActivity::class.java, mapOf(R.id.text_value to "Just some text")),
            Triple(Utils.getQrCodeTextWifi("My;Net:1", "p:a;ss", 0, true), QRCodeDetailWifiActivity::class.java,
                mapOf(R.id.ssid to "My;Net:1", R.id.password to "p:a;ss", R.id.network_encryption to "WPA", R.id.hidden to "Yes")),
            Triple("https://example.com/a?b=1", QRCodeDetailUrlActivity::class.java, mapOf(R.id.url to "https://example.com/a?b=1"))
        )
        for ((text, type, values) in cases) {
            // Passes false for the flag that ScanTest sets to true when it expects a history row.
            home.openQrDetailActivity(text, false)
            val next = shadowOf(home).nextStartedActivity
            // The scanned text is the assertion message, so a failure names the case that routed
            // to the wrong screen.
            assertEquals(text, type.name, next.component!!.className)
            // The detail screen is built from the exact intent home started, so it reads the
            // extras the production code put there.
            val detail = Robolectric.buildActivity(type, next).setup().get()
            for ((id, value) in values) assertEquals(text, value, detail.findViewById<ValueView>(id).getTextValue())
        }
    }
}
