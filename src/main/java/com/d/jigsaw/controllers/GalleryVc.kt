/*
 * Runs the gallery screen. setup binds the grid to the adapter, sends taps on locked images to a
 * rewarded unlock offer and other taps to the puzzle screen, adds the options popup, feeds preview
 * updates into the adapter and starts image loading. A locked tap stores positionToUnlock, which
 * unlockImage later reads. An open tap stores indexToSolve, which getSelectedImage reads. show and
 * hide toggle the screen container's visibility.
 */
package com.d.jigsaw.controllers

import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import androidx.appcompat.widget.PopupMenu
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.adapters.GalleryAdapter
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp

class GalleryVc(private val mainActivity: MainActivity) {
    private val galleryAdapter = GalleryAdapter(mainActivity, mainActivity.nativeAdManager)
    /**
     * Starts at 0. It is overwritten on each locked tap, so unlockImage acts on the last locked
     * image tapped.
     */
    private var positionToUnlock: Int = 0
    /**
     * Holds the adapter-mapped position of the image to solve. getSelectedImage uses it to index
     * either the model list or the adapter.
     */
    var indexToSolve: Int = 0

    // Falls back to the adapter while the image list is missing or empty
    fun getSelectedImage(): AssetPreview {
        return mainActivity.model.images.value?.let {
            if (it.isNotEmpty()) {
                it[indexToSolve]
            } else {
                galleryAdapter.getItemWithIndex(indexToSolve)
            }
        } ?: galleryAdapter.getItemWithIndex(indexToSolve)
    }

    /**
     * The menu is created on first access, which comes from the options button listener wired in
     * setup.
     */
    private val popupMenu: PopupMenu by lazy {
        val popupMenu = PopupMenu(mainActivity, mainActivity.findViewById(R.id.ibOptionsGallery))
        popupMenu.setOnMenuItemClickListener {
            clickSound()
            when (it.itemId) {
                R.id.menu_ic_level_1 -> {
                    changeLevel(Difficulty.Level1)
                }
                R.id.menu_ic_level_2 -> {
                    changeLevel(Difficulty.Level2)
                }
                R.id.menu_ic_level_3 -> {
                    changeLevel(Difficulty.Level3)
                }
                R.id.menu_ic_level_4 -> {
                    changeLevel(Difficulty.Level4)
                }
                R.id.menu_ic_level_5 -> {
                    changeLevel(Difficulty.Level5)
                }
                R.id.menu_ic_level_6 -> {
                    changeLevel(Difficulty.Level6)
                }
                R.id.menu_ic_level_7 -> {
                    changeLevel(Difficulty.Level7)
                }
                R.id.menu_ic_level_auto -> {
                    changeLevel(Difficulty.Auto)
                }
                R.id.menu_ic_more_apps -> {
                    moreApps(mainActivity)
                }
                R.id.menu_ic_rate -> {
                    openAppInGp(
                        mainActivity, mainActivity.packageName
                    )
                }
            }
            // Returning true marks every menu click as handled, including ids not matched above.
            true
        }
        popupMenu.inflate(R.menu.menu_gallery)

        popupMenu
    }

    private fun changeLevel(level: Difficulty) {
        // This only saves the level. The menu's checked item is re-read from prefs each time the
        // menu opens.
        JigsawApp.prefs.difficulty = level
    }

    fun setup() {
        mainActivity.findViewById<GridView>(R.id.gvGallery).adapter = galleryAdapter
        mainActivity.findViewById<GridView>(R.id.gvGallery).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                clickSound()
                // The lock check and both stored positions use the adapter's mapped position,
                // which may differ from the raw grid position.
                if (JigsawApp.prefs.isImageLocked(galleryAdapter.getItemPosition(position))) {
                    positionToUnlock = galleryAdapter.getItemPosition(position)
                    mainActivity.showOfferDialog(RewardedType.UnlockImage)
                } else {
                    indexToSolve = galleryAdapter.getItemPosition(position)
                    mainActivity.show(Screen.Puzzle)
                }
            }
        mainActivity.findViewById<ImageButton>(R.id.ibOptionsGallery)
            .setOnClickListener {
                clickSound()
                // The first menu item's submenu must list levels in Difficulty ordinal order. For
                // example, Level1 with ordinal 0 checks submenu item 0. If the submenu or item is
                // missing, the safe calls skip the check.
                popupMenu.menu.getItem(0).subMenu
                    ?.getItem(JigsawApp.prefs.difficulty.ordinal)?.isChecked = true
                popupMenu.show()
            }

        mainActivity.model.previews.observe(mainActivity) {
            // Each emitted preview list is handed to the adapter.
            galleryAdapter.setPreviews(it)
        }

        // Loading starts only after the previews observer is attached.
        mainActivity.model.loadImages()
    }

    fun show() {
        mainActivity.findViewById<FrameLayout>(R.id.galleryScreen).visibility = View.VISIBLE
    }

    fun hide() {
        mainActivity.findViewById<FrameLayout>(R.id.galleryScreen).visibility = View.GONE
    }

    fun unlockImage() {
        JigsawApp.prefs.setImageLocked(positionToUnlock, false)
        // Notifies the adapter so the grid rebuilds its tiles after the lock change.
        refreshGallery()
    }

    fun refreshGallery() {
        galleryAdapter.notifyDataSetChanged()
    }
}
