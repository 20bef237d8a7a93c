package com.d.jigsaw.util

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One picture of the assets, with a small preview for the gallery grid once [loadPreview] ran. */
class AssetPreview(private val assets: AssetManager, private val filePath: String) {
    var preview: Bitmap? = null
        private set

    fun getFilePath() = filePath

    /**
     * Decodes on the calling thread.
     */
    fun loadPreview(width: Int) = apply { preview = decode(width) }

    /** The picture scaled to [width], decoded off the main thread; null when it cannot be. */
    suspend fun getImageBitmap(width: Int): Bitmap? = withContext(Dispatchers.IO) { decode(width) }

    private fun decode(width: Int): Bitmap? = try {
        // An undecodable file gives null here and fails on the next line, which ends in the catch.
        val bitmap = assets.open(filePath).use { BitmapFactory.decodeStream(it) }
        // Keeps the aspect ratio: 800 × 600 at width 160 gives 160 × 120.
        Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true)
    } catch (e: Exception) {
        null
    }
}
