/*
 * Robolectric tests of the settings screen: the sound and vibrate switches, the rows that open
 * outside pages, the permission dialog and the pro row. toggle finds the SwitchCompat inside a
 * row. tap sends real down and up touch events, because the test requires that setting a switch in
 * code stores nothing. Only a user tap may change the stored preference, and the new value must
 * survive resetApp and a fresh PreferencesService.
 */
package com.pelmedex.qrscanner

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.pelmedex.qrscanner.model.dagger.PreferencesService
import com.pelmedex.qrscanner.view.activity.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Before
    fun setUp() = resetApp()

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.toggle(row: Int) = findViewById<View>(row).findViewById<SwitchCompat>(R.id.toggle)

    private fun tap(v: View) {
        // Both events share one down time t, so together they form a single tap.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // The arguments are down time, event time, action, x and y at the view's center, and
            // meta state 0.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.width / 2f, v.height / 2f, 0))
        // Idling runs any work the tap posted before the stored value is read.
        idle()
    }

    @Test
    fun togglesShowAndStoreOnlyTheUsersChoice() {
        val p = prefs()
        // Sound is forced off so its row starts from a known value. Vibrate starts from whatever
        // the preference holds.
        p.isSoundEnable = false
        // Property references let the same loop body read either preference.
        for ((row, pref) in listOf(R.id.row_sound to PreferencesService::isSoundEnable, R.id.row_vibrate to PreferencesService::isVibrateEnable)) {
            val before = pref.get(p)
            val toggle = settings().toggle(row)
            assertEquals(before, toggle.isChecked)
            toggle.isChecked = !before
            // A change made in code must leave the stored preference as it was.
            assertEquals(before, pref.get(p))
            // The switch is set back first, so the tap flips it from before to !before.
            toggle.isChecked = before
            tap(toggle)
            resetApp()
            // The value is read through a new PreferencesService after resetApp, so it must have
            // been persisted, not just held in memory.
            assertEquals(!before, pref.get(prefs()))
            assertEquals(!before, settings().toggle(row).isChecked)
        }
    }

    @Test
    fun rowsOpenTheirPages() {
        // The pro row expects this same store URI with ".pro" appended.
        val store = "market://details?id=com.pelmedex.qrscanner"
        val rows = listOf(
            R.id.row_feedback to "${Intent.ACTION_SENDTO} mailto:feedback@pelmedex.com",
            R.id.row_rate_me to "${Intent.ACTION_VIEW} $store",
            R.id.row_share_apps to "${Intent.ACTION_SEND} https://play.google.com/store/apps/details?id=com.pelmedex.qrscanner",
            R.id.row_get_pro_version to "${Intent.ACTION_VIEW} $store.pro",
            R.id.row_more_apps to "${Intent.ACTION_VIEW} market://search?q=pub:Pelmedex"
        )
        val a = settings()
        for ((row, opened) in rows) {
            a.findViewById<View>(row).performClick()
            val i = started(a)!!
            // started unwraps a chooser. The share row sends its link as EXTRA_TEXT rather than as
            // data, hence the fallback.
            assertEquals(opened, "${i.action} ${i.dataString ?: i.getStringExtra(Intent.EXTRA_TEXT)}")
        }
        a.findViewById<View>(R.id.row_permission).performClick()
        val message = shownDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assert(message.startsWith("Camera: to scan")) { message }
        // The message must not contain '<', so no raw markup is shown.
        assertFalse(message.contains("<"))
    }

    @Test
    fun proRowHiddenOnlyWithProApp() {
        // The pro row is visible by default and gone once a package named PRO_APP_PACKAGE is
        // installed.
        assertEquals(View.VISIBLE, settings().findViewById<View>(R.id.row_get_pro_version).visibility)
        installPro()
        assertEquals(View.GONE, settings().findViewById<View>(R.id.row_get_pro_version).visibility)
    }
}
