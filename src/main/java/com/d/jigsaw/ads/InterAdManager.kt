/*
 * Keeps at most one interstitial ad loaded for an activity and reports outcomes through
 * InterCallback. loadInter starts a request unless an ad is held or already loading, and the load
 * callback stores the ad and attaches the full-screen callback. showInterstitial shows a held ad
 * and otherwise reports failure at once. After an ad is dismissed or fails to show, it is dropped
 * and the next one is requested, so the manager refills itself.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterAdManager(private val activity: AppCompatActivity,
                     private val callback: InterCallback,
                     private val interIdResId: Int = R.string.admob_inter_id
) {
    private var inter: InterstitialAd? = null
    private var isAdLoading = false

    fun loadInter() {
        // A second call while a request is pending, or while an ad is held, does nothing.
        if (inter != null || isAdLoading) return

        isAdLoading = true

        val adBuilder = AdRequest.Builder()
        // Without stored consent the request asks for non-personalized ads through the npa extra.
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        InterstitialAd.load(activity, activity.getString(interIdResId), adBuilder.build(), loadCallback)
    }

    fun showInterstitial() {
        if (inter != null)
            inter!!.show(activity)
        else if (!isAdLoading) {
            callback.onInterFailedToLoad()
            loadInter()
        } else
            callback.onInterFailedToLoad()
    }

    private val loadCallback = object : InterstitialAdLoadCallback() {
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            inter = null
            isAdLoading = false
        }

        override fun onAdLoaded(loadedAd: InterstitialAd) {
            inter = loadedAd
            // Attaching here routes every shown ad's dismissal and show failure to interCallback.
            inter?.fullScreenContentCallback = interCallback
            isAdLoading = false
        }
    }

    private val interCallback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            inter = null
            callback.onInterClosed()

            loadInter()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // The ad is dropped, the caller goes on as if none had loaded, and the next one loads.
            inter = null
            callback.onInterFailedToLoad()

            loadInter()
        }

        override fun onAdShowedFullScreenContent() {
            // onInterReadyToShow fires once the ad is on screen, not when it finishes loading.
            callback.onInterReadyToShow()
        }

        override fun onAdImpression() {}
    }
}
