/*
 * Base activity that hosts an adaptive anchored banner inside the adBanner frame. Subclasses must
 * call findBanner before initBanner or hideBanner, since both read the lateinit frame. initBanner
 * reuses an existing AdView child or adds one, then loads an ad, asking for non-personalized ads
 * when no consent is stored.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

abstract class BannerActivity : AppCompatActivity() {
    private lateinit var adBanner: FrameLayout
    /**
     * Computed once on first use, so the width measured then stays fixed; pixels become dp, e.g.
     * 1080 px at density 2.75 gives 392 dp.
     */
    private val adSize: AdSize by lazy {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adBanner.width.toFloat()
        // A frame that is not yet laid out reports width 0, so the full display width is used
        // instead.
        if (adWidthPixels == 0f)
            adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()

        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    protected fun findBanner() {
        adBanner = findViewById(R.id.adBanner)
    }

    protected fun initBanner() {
        // Calling initBanner again reuses the first child rather than stacking another AdView.
        val adView: AdView =
            if (adBanner.childCount == 0) {
                AdView(this).also {
                    adBanner.addView(it)
                }
            } else {
                adBanner.getChildAt(0) as AdView
            }
        adView.adUnitId = getString(R.string.admob_banner_id)
        adView.adSize = adSize
        val builder = AdRequest.Builder()
        // Without stored consent the request carries the AdMob npa extra, which requests
        // non-personalized ads.
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        adView.loadAd(builder.build())
    }

    fun showBanner() {
    }

    fun hideBanner() {
        adBanner.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
    }
}
