package com.pelmedex.qrscanner

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.orhanobut.hawk.Hawk
import com.pelmedex.qrscanner.model.database.AppDatabase
import com.pelmedex.qrscanner.model.database.entity.History
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread

/**
 * Robolectric keeps static state from one test to the next: the app's singletons (Hawk, the Room
 * instance) and lifecycle's view model factory, which holds the application of an earlier test and
 * with it that test's database, are reset before each test, so that each starts as a freshly
 * installed app.
 */
fun resetApp() {
    // Hawk is only destroyed when built, so a test that never touched it resets without error.
    if (Hawk.isBuilt()) Hawk.destroy()
    ReflectionHelpers.setStaticField(AppDatabase::class.java, "mInstance", null)
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the background work that the app started makes [done] true. */
fun waitUntil(done: () -> Boolean) {
    // Five seconds at most; the check then fails the test rather than spinning forever.
    val end = System.currentTimeMillis() + 5000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        Thread.sleep(10)
    }
    // One more pass runs what the finished work posted to the main looper.
    idle()
}

private fun historyDao() = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getHistoryDao()

/** Reads the history as the DAO orders it, off the main thread, where Room refuses queries. */
fun historyRows(type: Int): List<History> {
    var rows = emptyList<History>()
    // join waits for the query and makes its write to rows visible before rows is returned.
    thread { rows = historyDao().getAllHistoryRecord(type) }.join()
    return rows
}
