/*
 * Loads a batch of up to five native ads with one AdLoader and fills NativeAdView layouts from
 * them. loadAds destroys the earlier batch, then keeps each arriving ad unless its activity is
 * going away. Callback.onAdLoaded fires when an ad arrives and the loader reports it is no longer
 * loading, or on a load error if at least one ad is held; otherwise onAdFailedToLoad fires.
 * populateAdView binds the held ads in turn by index, and clearAds destroys them all.
 */
package com.d.jigsaw.ads

import android.app.Activity
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.d.jigsaw.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

class NativeAdManager(private val nativeIdResId: Int,
                      private val callback: Callback
) {
    /**
     * Ads are added only by the loader callback and destroyed only through clearAds.
     */
    private val loadedAds = mutableListOf<NativeAd>()
    private lateinit var adLoader: AdLoader
    /**
     * Read only when loadAds builds its options, so it must be set before loading to affect video
     * ads.
     */
    var isStartMuted = false

    val hasAds: Boolean
        get() = loadedAds.isNotEmpty()

    val adsCount: Int
        get() = loadedAds.size

    fun loadAds(activity: Activity, count: Int = 1) {
        // Starts a fresh batch, destroying earlier ads and dropping them from the list.
        clearAds()

        val builder = AdLoader.Builder(activity, activity.getString(nativeIdResId))
        builder.forNativeAd { nativeAd ->
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed) || activity.isFinishing  || activity.isChangingConfigurations)
                nativeAd.destroy()
            else {
                loadedAds.add(nativeAd)
                // When several ads are requested, isLoading stays true until the last one arrives,
                // so the callback fires once per batch.
                if (!adLoader.isLoading)
                    callback.onAdLoaded()
            }
        }

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(isStartMuted)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        builder.withNativeAdOptions(adOptions)

        val adLoadListener = object : AdListener() {
            override fun onAdFailedToLoad(load: LoadAdError) {
                // A partial batch still counts as loaded: if 2 of 3 ads arrived before an error,
                // onAdLoaded fires.
                if (loadedAds.isNotEmpty())
                    callback.onAdLoaded()
                else
                    callback.onAdFailedToLoad()
            }
        }

        // adLoader must be assigned before loading starts because the native ad callback reads
        // adLoader.isLoading.
        adLoader = builder.withAdListener(adLoadListener).build()

        // Clamps the request to 1 through 5: 0 or -2 gives 1, 8 gives 5, and 3 stays 3.
        val limit = if (count <= 0) 1 else if (count > MAX_AD_LIMIT) MAX_AD_LIMIT else count

        adLoader.loadAds(AdRequest.Builder().build(), limit)
    }

    fun populateAdView(adView: NativeAdView, index: Int) {
        if (!hasAds)
            return
        // Wraps the index so list positions reuse the held ads, e.g. index 7 with 3 ads uses ad 1.
        val adIndex = index % loadedAds.size
        populateAdView(loadedAds[adIndex], adView)
    }

    /**
     * Looks the asset views up inside adView, so its layout needs ad_headline as a TextView,
     * ad_call_to_action as a Button and ad_app_icon as an ImageView; the body, price, stars, store
     * and advertiser views are registered but not filled here.
     */
    private fun populateAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.apply {
            mediaView = findViewById(R.id.ad_media)
            headlineView = findViewById(R.id.ad_headline)
            bodyView = findViewById(R.id.ad_body)
            callToActionView = findViewById(R.id.ad_call_to_action)
            iconView = findViewById(R.id.ad_app_icon)
            priceView = findViewById(R.id.ad_price)
            starRatingView = findViewById(R.id.ad_stars)
            storeView = findViewById(R.id.ad_store)
            advertiserView = findViewById(R.id.ad_advertiser)
        }

        (adView.headlineView as TextView).text = nativeAd.headline

        nativeAd.mediaContent?.also {
            adView.mediaView?.mediaContent = it
        }

        // INVISIBLE keeps the button's space so the layout does not shift, while a missing icon
        // uses GONE and frees its space.
        if (nativeAd.callToAction == null)
            adView.callToActionView?.visibility = View.INVISIBLE
        else {
            adView.callToActionView?.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null)
            adView.iconView?.visibility = View.GONE
        else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        }

        // Runs after the asset views are assigned and filled, binding this ad to the view.
        adView.setNativeAd(nativeAd)

        val mediaContent = nativeAd.mediaContent

        // Video lifecycle callbacks are only registered for ads with a video asset.
        if (mediaContent != null && mediaContent.hasVideoContent()) {
            mediaContent.videoController.videoLifecycleCallbacks =
                object : VideoController.VideoLifecycleCallbacks() {
                    override fun onVideoEnd() {
                        super.onVideoEnd()
                    }
                }
        }
    }

    private fun onActivityDestroy() {
        clearAds()
    }

    /**
     * Destroys each held ad and empties the list, so hasAds stays false until a new ad arrives.
     */
    fun clearAds() {
        loadedAds.forEach {
            it.destroy()
        }
        loadedAds.clear()
    }

    interface Callback {
        fun onAdLoaded()
        fun onAdFailedToLoad()
    }

    companion object {
        private const val MAX_AD_LIMIT = 5
    }
}
