package com.d.jigsaw.ads

/**
 * How an interstitial ad's load and show turned out, for its caller.
 */
interface InterCallback {
    /** The interstitial is on screen; true when the caller's next step was scheduled. */
    fun onInterReadyToShow(): Boolean
    fun onInterFailedToLoad()
    fun onInterClosed()
}
