// Stand-in for the Google Mobile Ads SDK's rewarded ad: only the members the app calls. Showing
// it earns the reward at once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.later

class RewardedAd private constructor() : FullScreenAd() {
    fun interface OnUserEarnedRewardListener { fun onUserEarnedReward() }

    /**
     * Rewards at once; the SDK rewards after viewing.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = present { listener.onUserEarnedReward() }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            later { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
