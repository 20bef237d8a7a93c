/*
 * Drives MainActivity end to end on Robolectric, with native graphics so that pixels and image
 * matrices are real, through Device's step, touch and settle helpers. Each test launches a fresh
 * activity, taps views by id or shown text, and checks screens, stored prefs, dialogs, toasts,
 * played tones and started intents. Drag targets come from the board's image matrix, as
 * PuzzleContainer computes a piece's place. A drag therefore lands exactly where the piece snaps
 * unless an offset is added.
 */
package com.d.jigsaw

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.ToneGenerator
import android.os.Build
import android.view.View
import android.widget.GridView
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.puzzles.PuzzleContainer
import com.d.jigsaw.puzzles.PuzzleImageView
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JigsawTest {
    private lateinit var activity: MainActivity
    /**
     * Read through JigsawApp, so each test sees the Prefs of its own freshly created application.
     */
    private val prefs get() = JigsawApp.prefs
    private val container get() = activity.findViewById<PuzzleContainer>(R.id.puzzleScreen)
    private val strip get() = (0 until container.llPieces.childCount).map { container.llPieces.getChildAt(it) as PuzzleImageView }
    /**
     * The last alert dialog Robolectric recorded, or null when none was shown.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()
    private val toast get() = ShadowToast.getTextOfLatestToast()

    private fun launch(vararg steps: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // settle lets the launch's delayed and background work, such as the previews, finish
        // before any step runs.
        settle()
        steps.forEach { step(activity, it) }
    }

    private fun shown(id: Int) = activity.findViewById<View>(id).isShown

    /** The colour at the middle of the picture on the board. */
    private fun boardColor() = (container.ivPuzzle.drawable as BitmapDrawable).bitmap.run { getPixel(width / 2, height / 2) }

    /** Where [piece]'s top-left corner belongs on the board, and the board's scale. */
    private fun place(piece: PuzzleImageView): List<Float> {
        // m[0], m[2] and m[5] are MSCALE_X, MTRANS_X and MTRANS_Y; unlike PuzzleContainer.board no
        // padding is added, so this assumes the board has none.
        val m = FloatArray(9).also { container.ivPuzzle.imageMatrix.getValues(it) }
        return listOf(container.ivPuzzle.left + m[2] + piece.piece.x * m[0], container.ivPuzzle.top + m[5] + piece.piece.y * m[0], m[0])
    }

    /** Drags [piece] out of the strip to its place on the board, moved right by [offset] pixels. */
    private fun drag(piece: PuzzleImageView, offset: Float = 0f) {
        // This is the piece's spot in the strip in container coordinates, the same test pieceAt
        // uses to pick it up.
        val from = Rect(0, 0, piece.width, piece.height).also { container.offsetDescendantRectToMyCoords(piece, it) }
        val (x, y, scale) = place(piece)
        // PuzzleContainer centres a dragged piece on the finger, so aiming at the place plus half
        // the scaled bitmap puts the piece's corner on its place; offset moves it right.
        val to = listOf(x + piece.piece.bitmap.width * scale / 2 + offset, y + piece.piece.bitmap.height * scale / 2)
        touch(container, listOf(from.exactCenterX(), from.exactCenterY()), to)
        settle()
    }

    /**
     * strip is read once, so each piece in the strip at the start is dragged to its exact place.
     */
    private fun solve() = strip.forEach { drag(it) }

    @Test
    fun launchShowsStartLoadsAdsAndResetsDifficulty() {
        // This is set before launch so the test can see launch put it back to Auto.
        prefs.difficulty = Difficulty.Level4
        launch()
        assertTrue(shown(R.id.startScreen))
        assertFalse(shown(R.id.galleryScreen))
        // By the time launch has settled, consent should be recorded, one banner view added and
        // native ads loaded.
        assertTrue(prefs.adsConsentGiven)
        assertEquals(Difficulty.Auto, prefs.difficulty)
        assertEquals(1, activity.findViewById<android.view.ViewGroup>(R.id.adBanner).childCount)
        assertTrue(activity.nativeAdManager.hasAds)
    }

    @Test
    fun playThenBackWalksPuzzleGalleryStart() {
        launch("bPlay")
        assertTrue(shown(R.id.galleryScreen))
        // gvGallery:0 taps the first cell, picture 0, which Prefs leaves unlocked by default.
        step(activity, "gvGallery:0")
        assertTrue(shown(R.id.puzzleScreen))
        step(activity, "back")
        assertTrue(shown(R.id.galleryScreen))
        step(activity, "back")
        assertTrue(shown(R.id.startScreen))
        // A second tap on Play before the first one's delayed switch: Back still leads to the start.
        repeat(2) { activity.findViewById<View>(R.id.bPlay).performClick() }
        settle()
        step(activity, "back")
        assertTrue(shown(R.id.startScreen))
        step(activity, "back")
        // Back on the start screen ends the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun galleryMarksLocksAndOpensTheTappedPicturePastAdSlots() {
        launch("bPlay")
        val grid = activity.findViewById<GridView>(R.id.gvGallery)
        // Six pictures, an ad slot after every third.
        assertEquals(8, grid.adapter.count)
        assertEquals(View.GONE, grid.getChildAt(0).findViewById<View>(R.id.ivLock).visibility)
        // Picture 1 is locked by the Prefs default, index > 0.
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById<View>(R.id.ivLock).visibility)
        // Position 3 is the first ad slot, since (3 + 1) % 4 == 0.
        assertTrue(grid.getChildAt(3) is NativeAdView)
        // Tapping the ad slot neither opens a puzzle nor offers an unlock, because isEnabled is
        // false there.
        step(activity, "gvGallery:3")
        assertTrue(shown(R.id.galleryScreen))
        assertEquals(null, dialog)
        // The cell after the ad slot is the fourth picture (the orange star).
        prefs.setImageLocked(3, false)
        step(activity, "gvGallery:4")
        assertTrue(shown(R.id.puzzleScreen))
        // This checks the board's middle pixel against the colour of that picture.
        assertEquals(0xFFEF6C00.toInt(), boardColor())
        // There are four pieces because Auto with no solves resolves to Level1, which is 2 x 2.
        assertEquals(4, strip.size)
    }

    @Test
    fun unlockOfferUnlocksOnRewardOnly() {
        // Answering No to the unlock offer leaves the picture locked.
        launch("bPlay", "gvGallery:1", "No")
        assertTrue(prefs.isImageLocked(1))
        step(activity, "gvGallery:1")
        // OK shows the rewarded ad, and only its reward unlocks the picture and clears the badge.
        step(activity, "OK")
        assertFalse(prefs.isImageLocked(1))
        val grid = activity.findViewById<GridView>(R.id.gvGallery)
        assertEquals(View.GONE, grid.getChildAt(1).findViewById<View>(R.id.ivLock).visibility)
        // The next ad is still loading: OK only says so.
        activity.showOfferDialog(RewardedType.UnlockImage)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        activity.showOfferDialog(RewardedType.UnlockImage)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(activity.getString(R.string.rewarded_not_ready), toast)
    }

    @Test
    fun dragSnapsNearItsPlaceOnly() {
        // The first ibHelp tap shows the picture on the board and the second hides it; INVISIBLE
        // keeps the board's layout and matrix for the drags.
        launch("bPlay", "gvGallery:0", "ibHelp")
        assertEquals(View.VISIBLE, container.ivPuzzle.visibility)
        step(activity, "ibHelp")
        assertEquals(View.INVISIBLE, container.ivPuzzle.visibility)
        // The second piece of the strip, so that it leaves the strip away from the container's left.
        val (far, near) = strip
        // Five pixels off is well within a third of a cell, so the piece snaps to its exact place
        // and stops moving.
        drag(near, 5f)
        assertFalse(near.isMovable)
        // A piece on the board lies at (0, 0), so its x and y equal its translation.
        assertEquals(place(near).take(2), listOf(near.x, near.y))
        // TONE_PROP_ACK is the tone correctSound plays.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
        // A third of the board's width is at least two thirds of a cell on a 2 x 2 board, more
        // than the snap distance, so the piece stays loose.
        drag(far, container.ivPuzzle.width / 3f)
        assertTrue(far.isMovable && far.parent == container)
        // Two pieces are left in the strip; both dragged ones now belong to the container.
        assertEquals(2, strip.size)
    }

    @Test
    fun lastSnapWinsMarksSolvedAndUnlocksNext() {
        launch("bPlay", "gvGallery:0")
        solve()
        assertEquals(activity.getString(R.string.win_dialog_msg), shadowOf(dialog).message)
        assertEquals(ToneGenerator.TONE_CDMA_CONFIRM, ShadowToneGenerator.getPlayedTones().last().type())
        // With a total of 1, areAllImagesSolved checks only picture 0.
        assertTrue(prefs.areAllImagesSolved(1))
        assertFalse(prefs.isImageLocked(1))
        assertEquals(1, prefs.solvedCount)
        // The win dialog's cancel text leads back to the gallery.
        step(activity, activity.getString(R.string.win_dialog_cancel))
        assertTrue(shown(R.id.galleryScreen))
    }

    @Test
    fun solvingTheLastPictureOffersMoreApps() {
        (1..5).forEach { prefs.setImageSolved(it, true) }
        launch("bPlay", "gvGallery:0")
        solve()
        // Pictures 1 to 5 were solved beforehand, so solving picture 0 completes all six and the
        // congratulations dialog is shown instead.
        assertEquals(activity.getString(R.string.congrats_dialog_msg), shadowOf(dialog).message)
        step(activity, activity.getString(R.string.congrats_dialog_more))
        // More apps here opens one store page by package id.
        assertEquals("market://details?id=com.d.jigsaw2", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun levelChoiceRecutsAndAutoFollowsSolvedCount() {
        // Level 3 is 4 x 4, so the picture is recut into 16 pieces.
        launch("bPlay", "gvGallery:0", "ibOptionsPuzzle", "Difficulty", "Level 3")
        assertEquals(Difficulty.Level3, prefs.difficulty)
        assertEquals(16, strip.size)
        // Auto resolves to Level 3 after four solves, the grid on the board: nothing is cut again.
        prefs.solvedCount = 4
        val pieces = strip
        listOf("ibOptionsPuzzle", "Difficulty", "Auto").forEach { step(activity, it) }
        assertEquals(Difficulty.Auto, prefs.difficulty)
        // The same PuzzleImageView objects are in the same order, so switching to Auto did not
        // recut.
        assertEquals(pieces, strip)
        prefs.solvedCount = 100
        // getAutoDifficulty caps at the last level: 1 + 100 / 2 = 51 is clamped to index 7,
        // Level7.
        assertEquals(Difficulty.Level7, prefs.autoDifficulty)
    }

    @Test
    fun saveToGalleryAfterTheReward() {
        launch("bPlay", "gvGallery:0", "ibOptionsPuzzle", "Save to gallery", "OK")
        // The relative MediaStore path, since the test SDK is Q or above.
        assertEquals(activity.getString(R.string.saved_to, "Pictures/pic1.png"), toast)
    }

    @Test
    fun saveBelowQAsksPermissionFirst() {
        // This forces the pre-Q file branch and the permission request; finally restores SDK_INT
        // to 35 for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            launch("bPlay", "gvGallery:0", "ibOptionsPuzzle", "Save to gallery")
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            assertEquals(permissions[0], shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
            // The answer comes back as the system delivers it, which also ends the pending request.
            fun answer(result: Int) = shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, 0,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))).also { settle() }
            answer(PackageManager.PERMISSION_DENIED)
            // After a denial no reward offer follows.
            assertEquals(null, dialog)
            listOf("ibOptionsPuzzle", "Save to gallery").forEach { step(activity, it) }
            // Granting in the shadow application makes hasStoragePermissions true, matching the
            // result delivered next.
            shadowOf(activity.application).grantPermissions(permissions[0])
            answer(PackageManager.PERMISSION_GRANTED)
            step(activity, "OK")
            // Below Q the toast holds an absolute file path, so the written file can be checked
            // for content.
            val saved = toast.removePrefix(activity.getString(R.string.saved_to, ""))
            assertTrue(File(saved).length() > 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun setAsWallpaperFromTheWinDialogReturnsToGallery() {
        launch("bPlay", "gvGallery:0")
        solve()
        // The win dialog's Set as wallpaper button offers the reward; after it, the wallpaper is
        // set and the gallery shown.
        step(activity, activity.getString(R.string.set_as_wallpaper))
        step(activity, "OK")
        assertEquals(activity.getString(R.string.set_as_wallpaper_success), toast)
        // The shadow WallpaperManager recorded a bitmap for the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertTrue(shown(R.id.galleryScreen))
    }

    @Test
    fun rateAndMoreAppsOpenTheStore() {
        launch("bPlay", "ibOptionsGallery", "Rate")
        assertEquals("market://details?id=com.d.jigsaw", shadowOf(activity).nextStartedActivity.dataString)
        listOf("gvGallery:0", "ibOptionsPuzzle", "More apps").forEach { step(activity, it) }
        // The developer name is passed through Uri.encode, so its space becomes %20.
        assertEquals("market://search?q=pub:Jigsaw%20Developers", shadowOf(activity).nextStartedActivity.dataString)
    }
}
