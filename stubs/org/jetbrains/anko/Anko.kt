// Stands in for the few Anko helpers the app calls (starting activities, alert dialogs, background
// work). Anko is not served by any registry reachable here, so the project compiles this instead.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Starts activity [T], with each pair put in the intent as an extra of the value's own type. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    putExtras(intent, params)
    startActivity(intent)
}

/** Puts each pair in [intent]. A null value removes the key; an unsupported type throws. */
@PublishedApi
internal fun putExtras(intent: Intent, params: Array<out Pair<String, Any?>>) {
    for ((key, value) in params) {
        when (value) {
            // A null value removes the key in this stub, whereas Anko stores an extra under the
            // key with a null value.
            null -> intent.removeExtra(key)
            is String -> intent.putExtra(key, value)
            is Int -> intent.putExtra(key, value)
            is Long -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            is Double -> intent.putExtra(key, value)
            is Float -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException(
                "Intent extra $key has unsupported type ${value.javaClass.name}"
            )
        }
    }
}

/** Builds an alert dialog; [show] displays it. Button callbacks get the dialog. */
interface AlertBuilder<out D : DialogInterface> {
    fun title(title: CharSequence)
    fun message(message: CharSequence)
    fun cancellable(value: Boolean)
    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: D) -> Unit)
    fun negativeButton(buttonText: CharSequence, onClicked: (dialog: D) -> Unit)
    fun neutralButton(buttonText: CharSequence, onClicked: (dialog: D) -> Unit)
    fun show(): D
}

/** [AlertBuilder] backed by AppCompat's AlertDialog.Builder. */
class AndroidAlertBuilder(context: Context) : AlertBuilder<DialogInterface> {
    private val builder = AlertDialog.Builder(context)

    override fun title(title: CharSequence) {
        builder.setTitle(title)
    }

    override fun message(message: CharSequence) {
        builder.setMessage(message)
    }

    override fun cancellable(value: Boolean) {
        builder.setCancelable(value)
    }

    override fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): DialogInterface = builder.show()
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val alertBuilder = AndroidAlertBuilder(this)
    if (title != null) alertBuilder.title(title)
    alertBuilder.message(message)
    if (init != null) alertBuilder.init()
    return alertBuilder
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> {
    val alertBuilder = AndroidAlertBuilder(this)
    alertBuilder.init()
    return alertBuilder
}

/** What a [doAsync] task runs in: a weak reference to the object it was started from. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/** Shared pool of daemon threads for [doAsync] tasks. */
object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "anko-async").apply { isDaemon = true }
    }

    fun <T> submit(task: () -> T): Future<T> = executor.submit(Callable { task() })
}

/**
 * Runs [task] on a background thread. An exception in it is printed and also kept in the
 * returned Future, whose get() then throws it wrapped in an ExecutionException.
 */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (t: Throwable) {
            t.printStackTrace()
            // Rethrowing makes the Future's get() throw in this stub, whereas Anko's doAsync
            // passes the error to its handler and completes the Future normally.
            throw t
        }
    }
}
