package com.d.jigsaw.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.d.jigsaw.R

/** Opens the maker's other apps in the store. */
fun moreApps(activity: Activity) {
    // Encoded for both URIs: a space becomes %20.
    val name = Uri.encode(activity.getString(R.string.developer_name))
    openStore(activity, "market://search?q=pub:$name", "https://play.google.com/store/apps/developer?id=$name")
}

/** Opens the store page of the app [packageName]. */
fun openAppInGp(activity: Activity, packageName: String) {
    openStore(activity, "market://details?id=$packageName", "https://play.google.com/store/apps/details?id=$packageName")
}

/** The store app where there is one, else the store's web page. */
private fun openStore(activity: Activity, storeUri: String, webUri: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)))
    } catch (e: ActivityNotFoundException) {
        // Without a browser, this second start throws ActivityNotFoundException to the caller.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
    }
}
