/*
 * Runs the game's start, gallery and puzzle screens inside one activity, switching between them
 * through three view controllers and gating switches and extra features behind interstitial and
 * rewarded ads. Navigation stores a target in destinationScreen. Either an interstitial callback
 * or a direct call then runs showNextScreen, which shows one controller, hides the other two,
 * records currentScreen and clears the target. A rewarded offer keeps its type in curRewardedType
 * across the dialog, an optional storage-permission request and the ad. onRewarded then applies it
 * through reward.
 */
package com.d.jigsaw.activities

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.d.jigsaw.R
import com.d.jigsaw.ads.BannerActivity
import com.d.jigsaw.ads.InterAdManager
import com.d.jigsaw.ads.InterCallback
import com.d.jigsaw.ads.NativeAdManager
import com.d.jigsaw.ads.RewardedAdManager
import com.d.jigsaw.ads.RewardedCallback
import com.d.jigsaw.ads.initAds
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.controllers.GalleryVc
import com.d.jigsaw.controllers.PuzzleVc
import com.d.jigsaw.controllers.StartVc
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.hasStoragePermissions
import com.d.jigsaw.util.isStoragePermissionsGranted
import com.d.jigsaw.util.requestStoragePermission
import com.d.jigsaw.viewModel.MainActivityVm
import java.io.IOException

class MainActivity : BannerActivity(), InterCallback, RewardedCallback {

    /**
     * The offer in progress, read by reward and onRequestPermissionsResult; reset to None on
     * decline, on an ad that isn't ready, or on denied permission, so a later reward callback does
     * nothing.
     */
    private var curRewardedType : RewardedType = RewardedType.None

    /**
     * Pending target, consumed by showNextScreen; starting at Start makes the first showNextScreen
     * in onCreate open the start screen.
     */
    private var destinationScreen : Screen = Screen.Start
    /**
     * The visible screen, which decides where the back button leads.
     */
    private var currentScreen : Screen = Screen.Start

    /**
     * Bound to the main looper so the delayed screen switch runs on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private lateinit var interAdManager : InterAdManager
    private lateinit var rewardedAdManager : RewardedAdManager
    lateinit var nativeAdManager : NativeAdManager
    private lateinit var startVc : StartVc
    private lateinit var galleryVc : GalleryVc
    private lateinit var puzzleVc : PuzzleVc
    lateinit var model : MainActivityVm

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)

        findBanner()

        interAdManager = InterAdManager(this, this)
        rewardedAdManager = RewardedAdManager(this)
        // A loaded native ad refreshes the gallery, which relies on galleryVc having been assigned
        // later in onCreate.
        nativeAdManager = NativeAdManager(R.string.admob_native, object : NativeAdManager.Callback {
            override fun onAdLoaded() {
                galleryVc.refreshGallery()
            }

            override fun onAdFailedToLoad() { }

        })

        // The block runs once the ad SDK is initialised, so the first interstitial, the rewarded
        // ad, the banner and the gallery's native ads are all requested only after that.
        initAds(this) {
            interAdManager.loadInter()
            rewardedAdManager.loadRewarded(this)
            initBanner()
            nativeAdManager.loadAds(this)
        }

        super.onCreate(savedInstanceState)

        // ViewModelProvider returns the same MainActivityVm for this activity across configuration
        // changes instead of creating a new one.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        model = ViewModelProvider(this, factory)[MainActivityVm::class.java]
        startVc = StartVc(this)
        galleryVc = GalleryVc(this)
        puzzleVc = PuzzleVc(this)

        // Each controller is set up before the first showNextScreen shows or hides it.
        startVc.setup()
        galleryVc.setup()
        puzzleVc.setup()

        showNextScreen()

        // An empty path signals that saving failed
        model.savedToGalleryEvent.observe(this) { filePath ->
            if (filePath.isEmpty()) {
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.saved_to, filePath), Toast.LENGTH_SHORT).show()
            }
        }

        // Difficulty is reset to Auto every time the activity is created.
        JigsawApp.prefs.setDifficulty(Difficulty.Auto)
        JigsawApp.consentManager.checkConsent(this)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // A new interstitial is requested each time the activity comes back to the foreground.
        interAdManager.loadInter()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Back moves Puzzle to Gallery and Gallery to Start directly, without an interstitial; only
     * from Start does the default back handling run.
     */
    override fun onBackPressed() {
        when(currentScreen) {
            Screen.Gallery -> { destinationScreen = Screen.Start; showNextScreen() }
            Screen.Puzzle -> { destinationScreen = Screen.Gallery; showNextScreen() }
            else -> super.onBackPressed()
        }
    }

    /**
     * With withInter false the switch happens now; otherwise the switch waits for an interstitial
     * callback: ready switches after a one-second delay, a failed load switches at once.
     */
    fun show(screen : Screen, withInter : Boolean = true) {
        destinationScreen = screen
        if (withInter) {
            showInter()
        } else {
            showNextScreen()
        }
    }

    fun unlockNextImage(){
        galleryVc.refreshGallery()
    }

    private fun showNextScreenWithDelay() = handler.postDelayed({ showNextScreen() }, 1000)

    private fun showNextScreen() {

        when(destinationScreen) {
            Screen.Gallery -> {
                galleryVc.show()
                startVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Gallery
            }
            Screen.Puzzle -> {
                // The puzzle opens the gallery's current index and selected image, so the gallery
                // selection must be set before navigating to Puzzle.
                puzzleVc.show(galleryVc.indexToSolve, galleryVc.getSelectedImage())
                startVc.hide()
                galleryVc.hide()
                currentScreen = Screen.Puzzle
            }
            Screen.Start -> {
                startVc.show()
                galleryVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Start
            }
            else -> { }
        }

        // Clearing the destination means a late or repeated ad callback falls into the else
        // branch. It keeps the current screen instead of switching again.
        destinationScreen = Screen.None
    }

    private fun showInter() {
        interAdManager.showInterstitial()
    }

    override fun onInterReadyToShow() = showNextScreenWithDelay()

    override fun onInterFailedToLoad() { showNextScreen() }

    /**
     * Nothing to do on close, because the screen switch was already scheduled when the ad became
     * ready.
     */
    override fun onInterClosed() { }

    fun showOfferDialog(rewardedType : RewardedType) {

        // Below Android 10 (API 29), saving needs storage permission. The dialog is deferred: the
        // type is kept and request code 1 is sent, and onRequestPermissionsResult reopens this
        // method once permission is granted.
        if ((rewardedType == RewardedType.SaveToGallery
                    || rewardedType == RewardedType.SaveToGalleryAndReturnToGallery)
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (!hasStoragePermissions(this)) {
                curRewardedType = rewardedType
                requestStoragePermission(this, 1)
                return
            }
        }

        AlertDialog.Builder(this)
            .setTitle(rewardedType.titleResId)
            .setMessage(rewardedType.msgResId)
            .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                clickSound()
                dialog.dismiss()
                curRewardedType = rewardedType
                // If no rewarded ad is loaded, the offer is dropped and a new load starts; the
                // user has to accept the offer again later.
                if (!rewardedAdManager.isReady()) {
                    Toast.makeText(this, R.string.rewarded_not_ready, Toast.LENGTH_SHORT).show()
                    curRewardedType = RewardedType.None
                    rewardedAdManager.loadRewarded(this)
                } else {
                    rewardedAdManager.showRewarded(this)
                }
            }
            .setNegativeButton(R.string.no) { dialog: DialogInterface, _: Int ->
                clickSound()
                // Declining a ReturnToGallery offer still goes back to the gallery, without an
                // interstitial.
                when(rewardedType) {
                    RewardedType.SetAsWallpaperAndReturnToGallery,
                    RewardedType.SaveToGalleryAndReturnToGallery -> show(Screen.Gallery, false)
                    else -> { }
                }

                curRewardedType = RewardedType.None
                dialog.dismiss()
            }
            .show()
    }

    override fun onRewardedReadyToShow() { }

    /**
     * The reward is applied before the next rewarded ad is requested, so a later offer finds one
     * loaded.
     */
    override fun onRewarded() {
        reward()
        rewardedAdManager.loadRewarded(this)
    }

    override fun onRewardedFailedToLoad() { }

    /**
     * curRewardedType is not cleared here. Example: SaveToGalleryAndReturnToGallery saves
     * puzzleVc.curAsset, then shows the gallery without an interstitial.
     */
    private fun reward() {
        when(curRewardedType) {
            RewardedType.UnlockImage -> galleryVc.unlockImage()
            RewardedType.SaveToGallery -> saveToGallery(puzzleVc.curAsset)
            RewardedType.SaveToGalleryAndReturnToGallery -> { saveToGallery(puzzleVc.curAsset); show(Screen.Gallery, false) }
            RewardedType.SetAsWallpaper -> setAsWallpaper(puzzleVc.curAsset)
            RewardedType.SetAsWallpaperAndReturnToGallery -> { setAsWallpaper(puzzleVc.curAsset); show(Screen.Gallery, false) }
            else -> { }
        }
    }

    private fun setAsWallpaper(asset : AssetPreview) {
        val wallpaperManager = WallpaperManager.getInstance(applicationContext)
        try {
            // The image is read from the app's bundled assets by its path and streamed to the
            // wallpaper manager; use closes the stream even if setStream throws.
            assets.open(asset.getFilePath()).use { wallpaperManager.setStream(it) }
            Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT).show()
        } catch (e : IOException) {
            e.printStackTrace()
            // The exception message is appended to the generic error text in the toast.
            Toast.makeText(this, getString(R.string.error_occurred) + " " + e.message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The outcome is reported through savedToGalleryEvent, which onCreate observes.
     */
    private fun saveToGallery(asset : AssetPreview) { model.saveAssetToGallery(this, asset) }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 1 matches the request in showOfferDialog. When permission is granted, the same
        // offer is shown again and now passes the permission check.
        if (requestCode == 1) {
            if (isStoragePermissionsGranted(requestCode, grantResults)) {
                showOfferDialog(curRewardedType)
            } else {
                curRewardedType = RewardedType.None
            }
        }
    }
}
