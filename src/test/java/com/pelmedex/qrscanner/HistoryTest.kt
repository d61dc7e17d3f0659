/*
 * Robolectric test of the history screen. It seeds three scans through
 * HomeActivity.openQrDetailActivity with saving on, and two created codes through
 * saveDetailToDatabase with type 2. It waits after each insert so rows exist in call order. It
 * then checks the scan list shows titles oldest first, and that tapping a row reopens the detail
 * screen with the original text. It switches to the create list and checks that tapping a row
 * reopens the generator with the stored text, title and category, and with saving off. It ends by
 * checking that none of this added rows.
 */
package com.pelmedex.qrscanner

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmedex.qrscanner.view.activity.HistoryActivity
import com.pelmedex.qrscanner.view.activity.HomeActivity
import com.pelmedex.qrscanner.view.activity.create.QRCodeGeneratorActivity
import com.pelmedex.qrscanner.view.activity.reader.QRCodeDetailUrlActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    @Before
    fun setUp() = resetApp()

    @Test
    fun listsScansAndCreatesOldestFirstAndReopensThem() {
        val home = start(HomeActivity::class.java)
        val scans = listOf("https://a.example/1", "tel:+111", "plain note")
        scans.forEachIndexed { i, text ->
            home.openQrDetailActivity(text, true)
            // Each insert is awaited before the next call, so the three scans are stored in list
            // order.
            waitUntil { historyRows(1).size == i + 1 }
        }
        listOf("WIFI:T:WPA;S:Home;P:pw;H:false;;" to "Home", "tel:+222" to "tel:+222").forEachIndexed { i, (text, title) ->
            home.saveDetailToDatabase(text, 10 - 2 * i, 2, title)
            waitUntil { historyRows(2).size == i + 1 }
        }

        val history = start(HistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the adapter reports n items, then advances the main looper 100 ms so the
        // rows are laid out and bound. Children are read in on-screen order.
        fun titles(n: Int): List<String> {
            waitUntil { list.adapter?.itemCount == n }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
        }
        // The tel scan is listed by its number "+111" without the scheme. The order matches the
        // scan order, oldest first.
        assertEquals(listOf("https://a.example/1", "+111", "plain note"), titles(3))
        list.getChildAt(0).performClick()
        val detail = shadowOf(history).nextStartedActivity
        assertEquals(QRCodeDetailUrlActivity::class.java.name, detail.component!!.className)
        assertEquals(scans[0], detail.getStringExtra("QrCodeText"))

        history.findViewById<TextView>(R.id.tv_create).performClick()
        // Created rows are listed by the titles given to saveDetailToDatabase, also oldest first.
        assertEquals(listOf("Home", "tel:+222"), titles(2))
        list.getChildAt(0).performClick()
        val gen = shadowOf(history).nextStartedActivity
        assertEquals(QRCodeGeneratorActivity::class.java.name, gen.component!!.className)
        // The default passed to getBooleanExtra is true, so matching false proves the intent sets
        // saveHistory to false. Category 10 is the first created row's.
        assertEquals(listOf("WIFI:T:WPA;S:Home;P:pw;H:false;;", "Home", 10, false),
            listOf(gen.getStringExtra("QrCodeText"), gen.getStringExtra("HistoryText"),
                gen.getIntExtra("CategoryType", 0), gen.getBooleanExtra("saveHistory", true)))

        // After a pause for any late writes, the counts must still be 3 scans and 2 created codes,
        // so reopening saved nothing.
        Thread.sleep(100)
        assertEquals(listOf(3, 2), listOf(historyRows(1).size, historyRows(2).size))
    }
}
