package com.d.jigsaw.app

import com.d.jigsaw.R

/** What a rewarded ad grants, with the title and message of the dialog that offers it. */
enum class RewardedType(val titleResId: Int, val msgResId: Int) {
    /**
     * None has no dialog; 0 is never a valid resource id.
     */
    None(0, 0),
    UnlockImage(R.string.unlock_title, R.string.unlock_msg),
    SaveToGallery(R.string.save_to_gallery, R.string.save_msg),
    /**
     * Same dialog text as SaveToGallery.
     */
    SaveToGalleryAndReturnToGallery(R.string.save_to_gallery, R.string.save_msg),
    SetAsWallpaper(R.string.set_as_wallpaper, R.string.wallpaper_msg),
    SetAsWallpaperAndReturnToGallery(R.string.set_as_wallpaper, R.string.wallpaper_msg)
}
