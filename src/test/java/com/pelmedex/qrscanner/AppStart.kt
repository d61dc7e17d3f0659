package com.pelmedex.qrscanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: runs the app in its host, Robolectric, as Android would. It launches the manifest's
 * launcher activity, lets the main looper run for the splash delay, opens the activity that was
 * started, prints it with its visible texts and saves a picture of it in target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val launcher = launch(launch)
        // Three seconds of looper time let a delayed start from the launcher fire; with none, the
        // launcher itself is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(launcher).nextStartedActivity
        val shown = if (next != null) launch(next) else launcher
        shadowOf(Looper.getMainLooper()).idle()

        val root = shown.window.decorView
        println("Shown: ${shown.javaClass.name}")
        visibleTexts(root).forEach { println("  $it") }
        // frames at 60 per second for a little over a second, so that the screen's animations run
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // 80 frames of 16 ms each make 1280 ms of looper time.
        repeat(80) {
            drawFrame(root, bitmap)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        FileOutputStream(File("target/start.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png (${root.width}x${root.height})")
    }

    /**
     * Draws one frame, setting its drawing time as the window's frame loop does, since that time
     * drives the running view animations.
     */
    private fun drawFrame(root: View, bitmap: Bitmap) {
        // Read by reflection, as View keeps it private; it is set only while the view is attached,
        // which setup brought about.
        val attachInfo = ReflectionHelpers.getField<Any>(root, "mAttachInfo")
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis())
        // Cleared to transparent each frame, so the saved picture holds the last frame alone.
        bitmap.eraseColor(0)
        root.draw(Canvas(bitmap))
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun visibleTexts(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
