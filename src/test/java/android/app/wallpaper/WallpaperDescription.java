package android.app.wallpaper;

/**
 * Stand-in for a class of Android 16 that Robolectric's wallpaper shadow names in its methods:
 * without it, WallpaperManager cannot load on SDK 35.
 */
public class WallpaperDescription {
}
