/*
 * Fills the gallery grid from a list of previews and, while the ad manager has ads, puts a native
 * ad slot after each group of AD_EVERY pictures. A picture's index comes from its grid position by
 * subtracting the ad slots before it. setPreviews replaces the list and redraws the grid. getView
 * then builds or reuses a cell of the matching view type and fills it with either an ad or a
 * preview with its lock badge.
 */
package com.d.jigsaw.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.ads.NativeAdManager
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.util.AssetPreview
import com.google.android.gms.ads.nativead.NativeAdView

/** The gallery grid: a cell per picture and, while native ads are loaded, an ad slot after every AD_EVERY pictures. */
class GalleryAdapter(private val mainActivity: MainActivity,
                     private val nativeAdManager: NativeAdManager
) : BaseAdapter() {
    private var previews = listOf<AssetPreview>()

    fun setPreviews(list: List<AssetPreview>) {
        previews = list
        notifyDataSetChanged()
    }

    /**
     * There is one slot per full group of AD_EVERY pictures: six pictures give 6 / 3 = 2 slots and
     * a count of 8, with the last slot after the sixth picture.
     */
    private val adSlots: Int
        get() = if (nativeAdManager.hasAds) previews.size / AD_EVERY else 0

    /**
     * With AD_EVERY 3, positions 3 and 7 are ads, since (3 + 1) % 4 == 0 and (7 + 1) % 4 == 0.
     */
    private fun isAd(position: Int) = nativeAdManager.hasAds && (position + 1) % (AD_EVERY + 1) == 0

    /** The picture index at a grid position, skipping the ad slots before it. */
    fun getItemPosition(position: Int) =
        if (nativeAdManager.hasAds) position - (position + 1) / (AD_EVERY + 1) else position

    fun getItemWithIndex(index: Int) = previews[index]

    override fun getCount() = previews.size + adSlots

    override fun getItem(position: Int): Any = if (isAd(position)) position else previews[getItemPosition(position)]

    override fun getItemId(position: Int) = position.toLong()

    override fun getViewTypeCount() = 2

    override fun getItemViewType(position: Int) = if (isAd(position)) 1 else 0

    /**
     * This is needed so that isEnabled below is consulted and taps on ad slots are ignored.
     */
    override fun areAllItemsEnabled() = false

    override fun isEnabled(position: Int) = !isAd(position)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = mainActivity.layoutInflater
        if (isAd(position)) {
            // The grid hands back recycled views by view type, so a convertView here came from an
            // earlier ad slot.
            val adView = convertView as NativeAdView?
                ?: inflater.inflate(R.layout.native_ad, parent, false) as NativeAdView
            // The ad number among the slots: position 3 gives 0 and position 7 gives 1.
            nativeAdManager.populateAdView(adView, position / (AD_EVERY + 1))
            return adView
        }
        val view = convertView ?: inflater.inflate(R.layout.gallery_item, parent, false)
        val index = getItemPosition(position)
        view.findViewById<ImageView>(R.id.ivPreview).setImageBitmap(previews[index].preview)
        view.findViewById<View>(R.id.ivLock).visibility =
            if (JigsawApp.prefs.isImageLocked(index)) View.VISIBLE else View.GONE
        return view
    }

    companion object {
        private const val AD_EVERY = 3
    }
}
