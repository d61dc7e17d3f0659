/*
 * Keeps one interstitial ad loaded for the app through sharedInstance: init starts a load unless
 * an ad is held or already loading, and showAdIfLoadForce hands the held ad out once, calls the
 * listener when it is dismissed and then starts loading the next one. Without a held ad the
 * listener runs at once.
 */
package com.pelmedex.qrscanner.utils

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.pelmedex.qrscanner.view.activity.BaseActivity

/**
 * Holds at most one loaded interstitial for the whole app.
 */
class InterstitialUtils private constructor() {

    private var interstitialAd: InterstitialAd? = null
    private var isLoading = false

    fun init(activity: Activity) {
        // The isLoading flag stops a second request while one is still in flight.
        if (interstitialAd != null || isLoading) return
        isLoading = true
        InterstitialAd.load(activity, AD_UNIT, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                isLoading = false
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                isLoading = false
                interstitialAd = null
            }
        })
    }

    /**
     * Shows the loaded ad and goes on once it is closed; without one it goes straight on.
     */
    fun showAdIfLoadForce(activity: Activity, listener: BaseActivity.AdCompleteListener) {
        val ad = interstitialAd
        if (ad == null) {
            listener.onShowNextScreen()
            return
        }
        // Cleared before showing, so the same ad is never shown twice and init can load a fresh
        // one.
        interstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener.onShowNextScreen()
                init(activity)
            }
        }
        ad.show(activity)
    }

    companion object {
        private const val AD_UNIT = "ca-app-pub-0000000000000000/0000000002"

        val sharedInstance: InterstitialUtils? = InterstitialUtils()
    }
}
