// Stands in for the Google Mobile Ads (AdMob) classes the app uses. AdMob is an ad network service,
// which is not reachable here, so this is a plain stand-in: no ad ever loads and nothing fakes one.
// Every load request ends in a "No fill" failure delivered later on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** Why a load failed: [code], a readable [message] and the [domain] the code belongs to. */
class LoadAdError(val code: Int, val message: String, val domain: String)

/** Size of a banner slot in density-independent pixels. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

/** A request for an ad. It carries nothing, as there is no network to send it to. */
class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** Hears the outcome of [AdView.loadAd]. */
open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

/** Hears what happens to a full screen ad while it is shown. */
open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}

/** The error every load gets: there is no ad network, so there is never an ad to fill the slot. */
internal fun noFillError() = LoadAdError(3, "No fill", "com.google.android.gms.ads")

/** Posts [block] on the main thread, so a load never reports before its caller returns. */
internal fun postOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** A banner slot. It stays empty: every [loadAd] reports a failure to [adListener]. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /** Reports the failure later, so a listener set right after this call still hears it. */
    fun loadAd(request: AdRequest) {
        // The request is ignored, where AdMob would fetch an ad with it.
        postOnMain { adListener?.onAdFailedToLoad(noFillError()) }
    }
}
