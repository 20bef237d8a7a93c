// Stand-in for the Google Mobile Ads SDK's native ads: only the members the app calls. An ad has
// the headline "Ad" and nothing else.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

/**
 * Here destroy frees nothing and NativeAdView.setNativeAd ignores its ad, unlike the SDK, which
 * registers the ad with the view for clicks and impressions.
 */
class NativeAd {
    val headline = "Ad"
    val callToAction: String? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = null

    fun destroy() {}

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener { fun onNativeAdLoaded(ad: NativeAd) }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun setVideoOptions(options: com.google.android.gms.ads.VideoOptions) = this
        fun build() = NativeAdOptions()
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null

    fun setNativeAd(ad: NativeAd) {}
}
