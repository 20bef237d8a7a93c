/*
 * Events from RewardedAdManager: loaded, reward earned, load failed.
 */
package com.d.jigsaw.ads

interface RewardedCallback {
    fun onRewardedReadyToShow()
    fun onRewarded()
    fun onRewardedFailedToLoad()
}
