/*
 * Shows a three-button rating dialog and reports the user's choice through RateUsCallback: rate
 * opens this app's store page, feedback opens a mail chooser, and later only reports back.
 */
package com.pelmedex.qrscanner.rating

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.pelmedex.qrscanner.R
import com.pelmedex.qrscanner.utils.goToMarket
import com.pelmedex.qrscanner.utils.sendMail

/**
 * The app's own rate dialog, shown where the store's review flow is not available.
 */
object RateDialogManager {

    interface RateUsCallback {
        fun onRateSuccess()
        fun onFeedback()
        fun mayBeLater()
    }

    fun showRateDialog(activity: Activity, callback: RateUsCallback) {
        // The dialog cannot be cancelled by back or an outside tap, so it closes only through a
        // button and exactly one callback method runs.
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_dialog_title)
            .setMessage(R.string.rate_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.rate_now) { _, _ ->
                goToMarket(activity)
                callback.onRateSuccess()
            }
            .setNeutralButton(R.string.feedback) { _, _ ->
                sendMail(activity)
                callback.onFeedback()
            }
            .setNegativeButton(R.string.maybe_later) { _, _ -> callback.mayBeLater() }
            .show()
    }
}
