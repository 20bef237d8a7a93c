/*
 * Holds the gallery's pictures and the save-to-gallery work as LiveData for the activity to
 * observe. loadImages sets images at once on the calling thread and posts previews from a
 * background thread after all of them are decoded. saveAssetToGallery copies a picture on a
 * background thread. It then posts the saved path, or an empty string after any exception, to
 * savedToGalleryEvent.
 */
package com.d.jigsaw.viewModel

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.d.jigsaw.util.AssetPreview
import java.io.File
import kotlin.concurrent.thread

class MainActivityVm(application: Application) : AndroidViewModel(application) {
    val images = MutableLiveData<List<AssetPreview>>()
    val previews = MutableLiveData<List<AssetPreview>>()
    /** The path a picture was saved to, or an empty string when saving failed. */
    val savedToGalleryEvent = MutableLiveData<String>()

    /** Lists the pictures in name order, then makes their previews off the main thread. */
    fun loadImages() {
        val assets = getApplication<Application>().assets
        // orEmpty turns a null listing into no pictures; sorting fixes the grid order that picture
        // indices and lock keys rely on.
        val list = assets.list(PICTURES).orEmpty().sorted().map { AssetPreview(assets, "$PICTURES/$it") }
        images.value = list
        // postValue is used because this thread is not the main thread; loadPreview returns its
        // own object, so the list keeps the same items.
        thread { previews.postValue(list.map { it.loadPreview(PREVIEW_WIDTH) }) }
    }

    fun saveAssetToGallery(context: Context, asset: AssetPreview) {
        thread {
            savedToGalleryEvent.postValue(try {
                save(context, asset)
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            })
        }
    }

    /** Copies the picture into the device's pictures, and gives where it went. */
    private fun save(context: Context, asset: AssetPreview): String {
        val name = File(asset.getFilePath()).name
        // From Android Q the file goes through MediaStore into the shared Pictures folder; older
        // versions write the file directly, which needs the storage permission.
        val (out, path) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!! to "${Environment.DIRECTORY_PICTURES}/$name"
        } else {
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
            file.parentFile!!.mkdirs()
            file.outputStream() to file.path
        }
        // The asset's bytes are copied unchanged, not re-encoded, and use closes both streams even
        // when the copy throws.
        out.use { context.assets.open(asset.getFilePath()).use { input -> input.copyTo(out) } }
        // The path is relative on Q and above, as in Pictures/pic1.png, and absolute below; it
        // becomes the event's value.
        return path
    }

    companion object {
        const val PICTURES = "pictures"
        const val PREVIEW_WIDTH = 160
    }
}
