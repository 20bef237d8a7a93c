// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the app
// calls. Loads succeed later on the main looper and a loaded ad shows a plain "Ad" placeholder.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

internal fun later(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

object MobileAds {
    fun interface OnInitializationCompleteListener { fun onInitializationComplete() }

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        later { listener.onInitializationComplete() }
    }
}

class AdRequest private constructor() {
    class Builder {
        /**
         * Extras are dropped here; the SDK hands them to the named adapter.
         */
        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = this
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class AdListener {
    open fun onAdFailedToLoad(load: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
}

/** A full-screen ad: showing it reports showed, [onShown] (the reward), then dismissed. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    protected fun present(onShown: () -> Unit) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        onShown()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /**
         * Height fixed at 50; the SDK sizes it to the screen.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}

/** A banner that shows the word "Ad" once loaded. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    /**
     * No check of adUnitId or adSize here; the SDK requires both set first.
     */
    fun loadAd(request: AdRequest) = later {
        removeAllViews()
        addView(TextView(context).apply { text = "Ad"; gravity = Gravity.CENTER; setBackgroundColor(0xFFFFF3C4.toInt()) })
    }
}

class VideoOptions private constructor() {
    class Builder {
        fun setStartMuted(muted: Boolean) = this
        fun build() = VideoOptions()
    }
}

class VideoController {
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}

interface MediaContent {
    val videoController: VideoController
    fun hasVideoContent(): Boolean
}

/** Stand-in for the SDK's loader of native ads: a batch of `count` ads comes later. */
class AdLoader private constructor(private val listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) {
    var isLoading = false
        private set

    fun loadAds(request: AdRequest, count: Int) {
        isLoading = true
        later {
            for (i in 1..count) {
                isLoading = i < count
                listener.onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd())
            }
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private lateinit var listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener
        fun forNativeAd(listener: com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: com.google.android.gms.ads.nativead.NativeAdOptions) = this
        fun withAdListener(adListener: AdListener) = this
        fun build() = AdLoader(listener)
    }
}
