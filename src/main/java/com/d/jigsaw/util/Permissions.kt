/*
 * Checks, requests and reads back the storage write permission; the answer arrives in the
 * activity's permission callback under the given request code.
 */
package com.d.jigsaw.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** Writing to the public pictures folder below Android Q needs this permission. */
fun hasStoragePermissions(context: Context) = ContextCompat.checkSelfPermission(
    context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun requestStoragePermission(activity: Activity, requestCode: Int) {
    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
}

/**
 * An empty result array, as after a cancelled request, counts as refused; otherwise every entry
 * must be granted.
 */
fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray) =
    grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
