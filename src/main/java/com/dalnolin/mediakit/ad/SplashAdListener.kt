package com.dalnolin.mediakit.ad

/** The splash ad's outcomes. */
interface SplashAdListener {
    /**
     * These callbacks take no arguments, so no detail about the outcome reaches the listener.
     */
    fun onSuccess()
    fun onFail()
    fun onSkip()
    fun onClick()
}
