/*
 * Plays short feedback tones on the music stream at volume 80, through one ToneGenerator created
 * on first use.
 */
package com.d.jigsaw.util

import android.media.AudioManager
import android.media.ToneGenerator

private val tones by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }

fun clickSound() {
    tones.startTone(ToneGenerator.TONE_PROP_BEEP, 50)
}

fun correctSound() {
    tones.startTone(ToneGenerator.TONE_PROP_ACK, 200)
}

fun winSound() {
    tones.startTone(ToneGenerator.TONE_CDMA_CONFIRM, 600)
}
