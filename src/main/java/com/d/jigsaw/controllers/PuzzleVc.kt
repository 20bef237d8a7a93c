/*
 * Runs the jigsaw screen. It shows a chosen image asset, cuts it into a shuffled grid of pieces
 * sized by the current difficulty, and reacts as pieces snap into place. setup must run before
 * show, because it binds the PuzzleContainer and registers this object as its callback. show
 * stores the asset and index, then calls setLevel, which clears the old pieces and waits for
 * layout before cutToPieces builds new ones. Each snap calls onPieceSnapped: once no piece is
 * movable it records progress in prefs and opens a win dialog.
 */
package com.d.jigsaw.controllers

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.puzzles.PuzzleContainer
import com.d.jigsaw.puzzles.PuzzleCutter
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.correctSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp
import com.d.jigsaw.util.winSound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PuzzleVc(private val mainActivity: MainActivity) : PuzzleContainer.Callback {

    private lateinit var puzzleContainer: PuzzleContainer
    lateinit var curAsset: AssetPreview
        private set
    /**
     * Stays -1 until show runs. It is the key for marking the image solved, and imageIndex + 1 is
     * the next image to unlock.
     */
    private var imageIndex = -1

    private val cutter = PuzzleCutter()
    /**
     * Holds the pieces now on the board or in the strip. setLevel empties it, cutToPieces refills
     * it, and isPuzzleFinished scans it.
     */
    private val puzzleImageViews = mutableListOf<PuzzleImageView>()

    /**
     * Lazy, so the anchor view is looked up on the first options tap, when the activity layout
     * already exists.
     */
    private val popupMenu: PopupMenu by lazy {
        PopupMenu(
            mainActivity,
            mainActivity.findViewById(R.id.ibOptionsPuzzle)
        ).apply {
            setOnMenuItemClickListener {
                clickSound()
                when (it.itemId) {
                    R.id.menu_ic_level_auto -> changeLevel(Difficulty.Auto)
                    R.id.menu_ic_level_1 -> changeLevel(Difficulty.Level1)
                    R.id.menu_ic_level_2 -> changeLevel(Difficulty.Level2)
                    R.id.menu_ic_level_3 -> changeLevel(Difficulty.Level3)
                    R.id.menu_ic_level_4 -> changeLevel(Difficulty.Level4)
                    R.id.menu_ic_level_5 -> changeLevel(Difficulty.Level5)
                    R.id.menu_ic_level_6 -> changeLevel(Difficulty.Level6)
                    R.id.menu_ic_level_7 -> changeLevel(Difficulty.Level7)
                    R.id.menu_ic_set_as_wallpaper -> mainActivity.showOfferDialog(
                        RewardedType.SetAsWallpaper
                    )
                    R.id.menu_ic_save_to_gallery -> mainActivity.showOfferDialog(
                        RewardedType.SaveToGallery
                    )
                    R.id.menu_ic_rate -> mainActivity.run {
                        openAppInGp(this, packageName)
                    }
                    R.id.menu_ic_more_apps -> moreApps(mainActivity)
                }
                // Returning true marks every click as handled, including ids not listed above.
                true
            }
            inflate(R.menu.menu_puzzle)
        }
    }

    /**
     * When the stored choice is Auto, the level used is prefs.autoDifficulty; otherwise it is the
     * stored level itself.
     */
    private val difficulty: Difficulty
        get() {
            val level = JigsawApp.prefs.difficulty
            return if (level == Difficulty.Auto) JigsawApp.prefs.autoDifficulty else level
        }


    fun setup() {
        puzzleContainer = mainActivity.findViewById(R.id.puzzleScreen)
        puzzleContainer.setCallback(this)

        val ibOptions = mainActivity.findViewById<ImageButton>(R.id.ibOptionsPuzzle)
        ibOptions.setOnClickListener {
            clickSound()
            // Checks the submenu entry whose position equals the stored choice's ordinal, so the
            // menu must list levels in Difficulty's declaration order. The checked entry is the
            // stored choice, Auto included, not the resolved level.
            popupMenu.menu.getItem(0).subMenu?.getItem(JigsawApp.prefs.difficulty.ordinal)?.isChecked = true
            popupMenu.show()
        }

        mainActivity.findViewById<ImageButton>(R.id.ibHelp).setOnClickListener {
            clickSound()
            // Toggles the full image as a hint; show hides it again for each new puzzle.
            if (puzzleContainer.ivPuzzle.visibility == VISIBLE) {
                puzzleContainer.ivPuzzle.visibility = INVISIBLE
            } else {
                puzzleContainer.ivPuzzle.visibility = VISIBLE
            }
        }
    }

    fun show(index: Int, asset: AssetPreview) {
        curAsset = asset
        imageIndex = index

        puzzleContainer.ivPuzzle.visibility = INVISIBLE
        puzzleContainer.visibility = VISIBLE
        setLevel(difficulty)
    }

    fun hide() {
        puzzleContainer.visibility = GONE
    }

    /**
     * The puzzle counts as finished once no piece is movable. An empty list also returns true.
     */
    private fun isPuzzleFinished(): Boolean {
        puzzleImageViews.forEach {
            if (it.isMovable) {
                return false
            }
        }
        return true
    }

    override fun onPieceSnapped() {
        if (isPuzzleFinished()) {
            winSound()
            // Mark current image solved and unlock next
            JigsawApp.prefs.setImageSolved(imageIndex, true)
            // Unlocks the following index, for example index 4 after solving index 3.
            JigsawApp.prefs.setImageLocked(imageIndex + 1, false)
            if (JigsawApp.prefs.difficulty == Difficulty.Auto) {
                // The solved count grows only while the player's stored choice is Auto.
                JigsawApp.prefs.solvedCount += 1
            }
            mainActivity.unlockNextImage()
            // After the marks, so that solving the last unsolved picture brings the all-solved dialog.
            showWinDialog()
        } else {
            correctSound()
        }
    }

    private fun showWinDialog() {
        // Uses 0 when the image list is not loaded, and the total > 0 test then selects the normal
        // win dialog.
        val total = (mainActivity.model.images.value?.size ?: 0)
        if (total > 0 && JigsawApp.prefs.areAllImagesSolved(total)) {
            AlertDialog.Builder(mainActivity).setTitle(R.string.win_dialog_title)
                .setMessage(R.string.congrats_dialog_msg)
                .setPositiveButton(
                    R.string.congrats_dialog_more
                ) { dialog, _ ->
                    clickSound()
                    dialog?.dismiss()
                    openAppInGp(mainActivity, mainActivity.getString(R.string.congrats_app_bundle))
                }
                .setNeutralButton(
                    R.string.win_dialog_cancel
                ) { dialog: DialogInterface?, _: Int ->
                    clickSound()
                    dialog?.dismiss()
                    // Both dialogs' cancel buttons return to the gallery.
                    mainActivity.show(Screen.Gallery, false)
                }.show()
        } else {
            AlertDialog.Builder(mainActivity).setTitle(R.string.win_dialog_title)
                .setMessage(R.string.win_dialog_msg)
                .setPositiveButton(
                    R.string.set_as_wallpaper
                ) { dialog: DialogInterface?, _: Int ->
                    clickSound()
                    dialog?.dismiss()
                    // These offer types carry the return to the gallery after the reward action.
                    mainActivity.showOfferDialog(RewardedType.SetAsWallpaperAndReturnToGallery)
                }
                .setNegativeButton(
                    R.string.save_to_gallery
                ) { dialog: DialogInterface?, _: Int ->
                    clickSound()
                    dialog?.dismiss()
                    mainActivity.showOfferDialog(RewardedType.SaveToGalleryAndReturnToGallery)
                }
                .setNeutralButton(
                    R.string.win_dialog_cancel
                ) { dialog: DialogInterface?, _: Int ->
                    clickSound()
                    dialog?.dismiss()
                    mainActivity.show(Screen.Gallery, false)
                }.show()
        }
    }

    /**
     * Compares the resolved levels before and after storing the choice, so only a real change
     * rebuilds the board. If Auto resolves to Level3, picking Level3 saves the preference but
     * keeps the current pieces.
     */
    private fun changeLevel(level: Difficulty) {
        val prevLevel = difficulty
        JigsawApp.prefs.difficulty = level
        val newLevel = difficulty

        if (prevLevel != newLevel) {
            setLevel(newLevel)
        }
    }

    private fun setLevel(level: Difficulty) {
        val rows = level.rows
        val columns = level.columns

        val llPieces = mainActivity.findViewById<LinearLayout>(R.id.llPieces)
        llPieces.removeAllViews()
        // Runs before the list is cleared, since the container is handed the list of pieces to
        // remove.
        puzzleContainer.removePuzzlePieces(puzzleImageViews)
        puzzleImageViews.clear()
        puzzleContainer.rows = rows
        puzzleContainer.columns = columns
        // Posting defers cutting until ivPuzzle has been laid out, so the width read in
        // cutToPieces is measured.
        puzzleContainer.ivPuzzle.post {
            cutToPieces(rows, columns)
        }
    }

    private fun cutToPieces(rows: Int, cols: Int) {
        mainActivity.lifecycleScope.launch(Dispatchers.Main) {
            // Reads the asset once when the coroutine starts, and uses that asset for the whole
            // cut.
            val asset = curAsset
            val width = puzzleContainer.ivPuzzle.width
            // If no bitmap comes back, nothing is shown and no pieces are created.
            asset.getImageBitmap(width)?.let { bmp ->
                puzzleContainer.ivPuzzle.setImageBitmap(bmp)
                // A second post lets the preview take the new bitmap before cutting. The pieces
                // are shuffled, then each one is added to the strip and tracked in
                // puzzleImageViews.
                puzzleContainer.ivPuzzle.post {
                    mainActivity.lifecycleScope.launch(Dispatchers.Main) {
                        cutter.cutPieces(bmp, rows, cols).shuffled().forEach {
                            puzzleImageViews += PuzzleImageView(mainActivity, it).apply { puzzleContainer.llPieces.addView(this) }
                        }
                    }
                }
                // Pin the pieces strip to its current height
                puzzleContainer.llPieces.post {
                    puzzleContainer.llPieces.apply {
                        // Copies the measured height into both minimumHeight and
                        // layoutParams.height. Reassigning layoutParams requests a new layout with
                        // that fixed value.
                        val height = puzzleContainer.llPieces.height
                        minimumHeight = height
                        layoutParams.apply {
                            this.height = height
                            puzzleContainer.llPieces.layoutParams = this
                        }
                    }
                }
            }
        }
    }


}
