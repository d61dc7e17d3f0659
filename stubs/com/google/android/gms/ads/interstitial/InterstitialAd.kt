// Stands in for AdMob's interstitial (full screen) ad classes. AdMob is an ad network service, which is
// not reachable here, so this is a plain stand-in: no interstitial ever loads, and each load reports
// a "No fill" failure later on the main thread.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.noFillError
import com.google.android.gms.ads.postOnMain

/** A loaded full screen ad. None is ever made here, since no load succeeds. */
abstract class InterstitialAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    companion object {
        /** Reports to [callback] on the main thread, after this call returns, that nothing loaded. */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // The arguments are ignored, where AdMob would fetch an ad for adUnitId.
            postOnMain { callback.onAdFailedToLoad(noFillError()) }
        }
    }
}

/** Hears the outcome of [InterstitialAd.load]. */
abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
