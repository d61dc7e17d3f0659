/*
 * Small helpers shared by the screens: view visibility and inflation, toasts, vibration, keyboard
 * hiding, text and time formatting, the icon for a history category, file sharing through a
 * FileProvider, and intents that open store pages, a feedback mail or a share sheet. The store
 * helpers all go through openStore, which tries a market: URI first and falls back to the web
 * page.
 */
package com.pelmedex.qrscanner.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Spanned
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.pelmedex.qrscanner.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Package of the separate pro app, checked by isProAppInstall and opened by getPro.
 */
const val PRO_APP_PACKAGE = "com.pelmedex.qrscanner.pro"
const val PUBLISHER_NAME = "Pelmedex"
const val FEEDBACK_MAIL = "feedback@pelmedex.com"

fun View.show() {
    visibility = View.VISIBLE
}

fun View.visibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * attachToRoot is false: the parent supplies the layout params, but the caller must add the view
 * itself, as a RecyclerView adapter does.
 */
fun ViewGroup.inflate(layoutRes: Int): View = LayoutInflater.from(context).inflate(layoutRes, this, false)

fun toastInfo(context: Context, message: Int) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

fun Context.toastSuccess(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Context.toastError(message: Int) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

@Suppress("DEPRECATION")
fun vibrate(context: Context) {
    val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // VibrationEffect exists from API 26; older devices use the deprecated millisecond overload,
    // and both vibrate for 200 ms.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
        vibrator.vibrate(200)
    }
}

fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun hideKeyboard(activity: Activity) {
    // When nothing has focus a fresh View is used, so the call below never reads a token from
    // null.
    val view = activity.currentFocus ?: View(activity)
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

fun String.isEmailValid(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * Strips one quote from each end only when both ends have one: a quoted abc becomes abc, while a
 * string with only a leading quote is returned unchanged.
 */
fun String.withoutQuotes(): String = removeSurrounding("\"")

/**
 * hh is the 12-hour clock and a the AM/PM marker; a new formatter is built on each call, so no
 * SimpleDateFormat is shared between threads.
 */
fun Long.toDisplayTime(): String = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(this))

fun Date.toDisplayDate(): String = SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.getDefault()).format(this)

/**
 * The icon of a history category, paired as HomeViewModel pairs the create items 3 to 11.
 */
fun getIcon(category: Int): Int = when (category) {
    // Category 9, and any value outside 3 to 11, falls through to the text icon.
    3 -> R.drawable.ic_email
    4 -> R.drawable.ic_message
    5 -> R.drawable.ic_location
    6 -> R.drawable.ic_event
    7 -> R.drawable.ic_contact
    8 -> R.drawable.ic_telephone
    10 -> R.drawable.ic_wifi
    11 -> R.drawable.ic_url
    else -> R.drawable.ic_text
}

/**
 * The authority is the package name plus .provider, which must match the FileProvider declared in
 * the manifest, or getUriForFile throws.
 */
fun getUriFromFile(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, context.packageName + ".provider", file)

fun Context.shareImage(file: File) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "image/jpeg"
        putExtra(Intent.EXTRA_STREAM, getUriFromFile(this@shareImage, file))
        // Lets the app picked in the chooser read the content URI without a storage permission of
        // its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    startActivity(Intent.createChooser(intent, getString(R.string.share_via)))
}

/**
 * getPackageInfo throws NameNotFoundException when the package is absent, and that is turned into
 * false.
 */
fun isProAppInstall(context: Context): Boolean = try {
    context.packageManager.getPackageInfo(PRO_APP_PACKAGE, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

/**
 * Opens a store page in the store app, or in the browser where no store app is installed.
 */
private fun openStore(context: Context, storeUri: String, webUri: String) {
    try {
        // market: URIs resolve only where a store app is installed; otherwise the https page opens
        // in a browser.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
    }
}

private fun openAppPage(context: Context, packageName: String) = openStore(
    context, "market://details?id=$packageName", "https://play.google.com/store/apps/details?id=$packageName"
)

fun goToMarket(context: Context) = openAppPage(context, context.packageName)

fun getPro(context: Context) = openAppPage(context, PRO_APP_PACKAGE)

fun moreApps(context: Context) = openStore(
    context, "market://search?q=pub:$PUBLISHER_NAME", "https://play.google.com/store/apps/developer?id=$PUBLISHER_NAME"
)

fun sendMail(context: Context) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_MAIL")).apply {
        putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback)))
}

fun share(context: Context) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.packageName)
    }
    context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)))
}
