/*
 * Holds one loaded rewarded ad at a time and reports load, failure and reward to a
 * RewardedCallback. loadRewarded starts a request only when nothing is held or loading. The load
 * callback either stores the ad or just clears the loading flag. showRewarded hands the held ad
 * out once.
 */
package com.d.jigsaw.ads

import android.app.Activity
import android.os.Bundle
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdManager(private val callback: RewardedCallback,
                        private val rewardedIdResId: Int = R.string.admob_rewarded_id
) {
    private var rewarded: RewardedAd? = null
    private var isAdLoading = false

    fun loadRewarded(activity: Activity) {
        // This stops a second request while one is in flight or an ad is waiting to be shown.
        if (rewarded != null || isAdLoading) return

        isAdLoading = true

        val adBuilder = AdRequest.Builder()
        // Without consent, the request asks AdMob for non-personalised ads through the npa extra.
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        RewardedAd.load(activity, activity.getString(rewardedIdResId), adBuilder.build(), object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                isAdLoading = false
                callback.onRewardedFailedToLoad()
            }

            override fun onAdLoaded(ad: RewardedAd) {
                rewarded = ad
                // The flag is cleared before the callback, so the callback may call loadRewarded
                // again or query isReady.
                isAdLoading = false
                callback.onRewardedReadyToShow()
            }
        })
    }

    fun isReady() = rewarded != null

    fun showRewarded(activity: Activity) {
        // The ad is single-use: it is dropped before showing, so that the reward's callback can
        // load the next one.
        val ad = rewarded ?: return
        rewarded = null
        ad.show(activity) { callback.onRewarded() }
    }
}
