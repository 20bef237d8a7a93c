/*
 * Drives the start screen: setup makes Play click and ask the activity for the gallery, and show
 * and hide toggle the screen. setup needs the layout inflated first.
 */
package com.d.jigsaw.controllers

import android.view.View
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.clickSound

class StartVc(private val mainActivity: MainActivity) {

    fun setup() {
        mainActivity.findViewById<View>(R.id.bPlay).setOnClickListener {
            clickSound()
            mainActivity.show(Screen.Gallery)
        }
    }

    fun show() {
        mainActivity.findViewById<View>(R.id.startScreen).visibility = View.VISIBLE
    }

    fun hide() {
        mainActivity.findViewById<View>(R.id.startScreen).visibility = View.GONE
    }
}
