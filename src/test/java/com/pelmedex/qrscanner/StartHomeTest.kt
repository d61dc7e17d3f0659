/*
 * Robolectric tests of the splash delay and back press, the home tiles, the rate dialog and its
 * answers, and the pro popup shown at most once a day without the pro app. They also cover double
 * back to exit and in-app update handling with Play Core's FakeAppUpdateManager. The top-level
 * helpers prefs, installPro, text, started and shownDialog are also used by the other test
 * classes. The private home() drains every intent started on launch, so later checks see only the
 * intent their click caused.
 */
package com.pelmedex.qrscanner

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.orhanobut.hawk.Hawk
import com.pelmedex.qrscanner.model.dagger.PreferencesService
import com.pelmedex.qrscanner.utils.PRO_APP_PACKAGE
import com.pelmedex.qrscanner.view.activity.HistoryActivity
import com.pelmedex.qrscanner.view.activity.HomeActivity
import com.pelmedex.qrscanner.view.activity.QrCodeCategoryActivity
import com.pelmedex.qrscanner.view.activity.SettingsActivity
import com.pelmedex.qrscanner.view.activity.SplashActivity
import com.pelmedex.qrscanner.view.activity.reader.CaptureActivityPortrait
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

fun prefs(): PreferencesService {
    // Hawk is initialised only if it is not built yet, so repeated calls reuse one store.
    if (!Hawk.isBuilt()) Hawk.init(RuntimeEnvironment.getApplication()).build()
    return PreferencesService()
}

/**
 * Registers a package named PRO_APP_PACKAGE with the shadow package manager, so the app sees the
 * pro app as installed.
 */
fun installPro() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    .installPackage(PackageInfo().apply { packageName = PRO_APP_PACKAGE })

fun text(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The activity started last, or the intent a chooser wraps. */
fun started(a: android.app.Activity): Intent? = shadowOf(a).nextStartedActivity?.let {
    if (it.action == Intent.ACTION_CHOOSER) it.getParcelableExtra(Intent.EXTRA_INTENT) else it
}

/**
 * Returns the latest dialog only while it is showing, so a dismissed dialog counts as none. A
 * latest dialog of another type makes the cast throw.
 */
fun shownDialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

@RunWith(RobolectricTestRunner::class)
class StartHomeTest {

    @Before
    fun setUp() = resetApp()

    private fun home(): HomeActivity {
        val a = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        // Drains all intents started during launch.
        while (shadowOf(a).nextStartedActivity != null) Unit
        return a
    }

    @Test
    fun splashOpensHomeAfterThreeSecondsAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing is started at 2.9 s and home is started by 3.1 s, which pins the delay between
        // the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backDuringSplashOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // After back is pressed, the home launch must not happen even 4 s later.
        splash.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    /**
     * With the w360dp qualifier the grid has two columns.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    fun homeTilesOpenTheirScreens() {
        val a = home()
        val grid = a.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        val tiles = listOf(
            R.string.scan_code to CaptureActivityPortrait::class, R.string.scan_bar_code to CaptureActivityPortrait::class,
            R.string.create_qr to QrCodeCategoryActivity::class, R.string.history to HistoryActivity::class,
            R.string.settings to SettingsActivity::class
        )
        // Checking the child count makes sure no tile exists beyond the five listed.
        assertEquals(tiles.size, grid.childCount)
        tiles.forEachIndexed { i, (title, screen) ->
            val tile = grid.getChildAt(i)
            assertEquals(text(title), tile.findViewById<TextView>(R.id.tv_title).text.toString())
            tile.performClick()
            // Both scan tiles lead to CaptureActivityPortrait, and the create tile leads to
            // QrCodeCategoryActivity.
            assertEquals(screen.java.name, started(a)!!.component!!.className)
        }
    }

    @Test
    fun failedReviewRequestFallsBackToRateDialog() {
        val p = prefs()
        val answers = listOf(
            BUTTON_POSITIVE to "market://details?id=com.pelmedex.qrscanner",
            BUTTON_NEUTRAL to "mailto:feedback@pelmedex.com", BUTTON_NEGATIVE to null
        )
        for ((button, opened) in answers) {
            // The flags are reset every round because the previous round's answer set
            // isRatingDone.
            p.isReadyForReview = true
            p.isRatingDone = false
            p.ratingTime = 0L
            val a = home()
            // The dialog appears asynchronously after launch.
            waitUntil { shownDialog() != null }
            val before = System.currentTimeMillis()
            shownDialog()!!.getButton(button).performClick()
            idle()
            assertTrue(p.isRatingDone)
            // Each answer stamps ratingTime with the time of the click.
            assertTrue(p.ratingTime >= before)
            // Positive opens the store page, neutral the feedback mail, and negative starts
            // nothing, so dataString is null.
            assertEquals(opened, started(a)?.dataString)
        }
    }

    @Test
    fun proPopupOnceADayOldWithoutProApp() {
        val p = prefs()
        val hour = 3_600_000L
        val buttons = listOf(BUTTON_POSITIVE to R.string.ok_buy_now, BUTTON_NEGATIVE to R.string.later, BUTTON_NEUTRAL to R.string.no_thanks)
        for ((button, label) in buttons) {
            // A ratingTime 30 hours old makes the popup show.
            p.ratingTime = System.currentTimeMillis() - 30 * hour
            home()
            val d = shownDialog()!!
            assertEquals(text(R.string.buy_pro), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertEquals(text(label), d.getButton(button).text.toString())
            val before = System.currentTimeMillis()
            d.getButton(button).performClick()
            idle()
            // "Later" stamps ratingTime with the current time. "Buy now" and "No thanks" set it to
            // 0.
            if (button == BUTTON_NEGATIVE) assertTrue(p.ratingTime >= before) else assertEquals(0L, p.ratingTime)
        }
        for (pro in listOf(false, true)) {
            if (pro) installPro()
            // Without the pro app, 23 hours is too soon for the popup. With it installed, even 30
            // hours shows none.
            p.ratingTime = System.currentTimeMillis() - if (pro) 30 * hour else 23 * hour
            home()
            assertNull(shownDialog())
        }
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val a = home()
        a.onBackPressed()
        assertEquals(text(R.string.toast_press_again_to_exit), ShadowToast.getTextOfLatestToast())
        // Waiting 2.1 s lets the first press expire, so the next press shows a second toast
        // instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        a.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(a.isFinishing)
        // The third press comes 1.9 s after the second, within the window, so the activity
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun downloadedUpdateShowsRestartSnackbar() {
        val a = home()
        // Completing a download must show a snackbar with a restart action.
        a.updateDownloadCompleted()
        idle()
        assertEquals(text(R.string.update_downloaded), a.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertEquals(text(R.string.restart), a.findViewById<TextView>(R.id.snackbar_action).text.toString())
    }

    @Test
    fun immediateUpdateInProgressIsResumedOnReturn() {
        // Only create runs here, so appUpdateManager can be replaced before start and resume.
        val c = Robolectric.buildActivity(HomeActivity::class.java).create()
        val started = mutableListOf<Int>()
        // The subclass records the update type of every startUpdateFlowForResult call.
        val fake = object : FakeAppUpdateManager(c.get()) {
            override fun startUpdateFlowForResult(info: AppUpdateInfo, type: Int, activity: Activity, code: Int) =
                super.startUpdateFlowForResult(info, type, activity, code).also { started += type }
        }
        // These calls put the fake into an accepted, downloading immediate update. The test's own
        // start call records the first IMMEDIATE.
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
        fake.startUpdateFlowForResult(fake.appUpdateInfo.result, AppUpdateType.IMMEDIATE, c.get(), 1)
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        c.get().appUpdateManager = fake
        c.start().resume()
        idle()
        // The second IMMEDIATE entry shows that resuming restarted the immediate flow.
        assertEquals(listOf(AppUpdateType.IMMEDIATE, AppUpdateType.IMMEDIATE), started)
    }
}
