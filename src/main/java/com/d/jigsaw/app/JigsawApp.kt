/*
 * Creates the app-wide Prefs and ConsentManager in onCreate, before any activity reads them
 * through the companion.
 */
package com.d.jigsaw.app

import android.app.Application
import com.d.jigsaw.ads.ConsentManager

class JigsawApp : Application() {

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        consentManager = ConsentManager()
    }

    companion object {
        lateinit var prefs: Prefs
        lateinit var consentManager: ConsentManager
    }
}
