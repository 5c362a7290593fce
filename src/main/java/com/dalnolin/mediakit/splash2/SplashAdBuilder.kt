package com.dalnolin.mediakit.splash2

import android.content.Context
import android.view.ViewGroup
import com.dalnolin.mediakit.ad.SplashAdListener

/**
 * Settings of one splash ad; build() makes its SplashAdManager. release() drops the container and
 * listener but keeps the context, which click handling still uses afterwards.
 */
class SplashAdBuilder(context: Context) {
    /**
     * Kept after release(), unlike the container and listener.
     */
    var context: Context? = context
        private set
    var splashContainer: ViewGroup? = null
        private set
    var listener: SplashAdListener? = null
        private set
    private var appId: String? = null
    private var posId: String? = null
    private var token: String? = null
    /**
     * Both flags default to true when their setters are never called.
     */
    private var showSkipButton: Boolean = true
    private var autoFinish: Boolean = true

    // Ids of the third-party splash SDKs (none is present in this build) and the look of the splash.
    var gdtPosId: String? = null
    var jrttAppId: String? = null
    var jrttPosId: String? = null
    var baiduAppId: String? = null
    var baiduPosId: String? = null
    /**
     * 0 when never set.
     */
    var ksNativePosID: Long = 0L
    var adBackgroundRes: Int = 0
    var hideBottomOnShow = false
    var showIdoLogo = false

    fun setContainer(container: ViewGroup?) {
        splashContainer = container
    }

    fun setAppId(id: String) {
        appId = id
    }

    fun setPosId(id: String) {
        posId = id
    }

    fun setToken(value: String) {
        token = value
    }

    fun setShowSkipButton(show: Boolean) {
        showSkipButton = show
    }

    fun setAutoFinish(finish: Boolean) {
        autoFinish = finish
    }

    fun setAdListener(adListener: SplashAdListener) {
        listener = adListener
    }

    /**
     * Each call makes a new manager from the current settings of this builder.
     */
    fun build(): SplashAdManager = SplashAdManager(this)

    /**
     * The context stays set, so click handling after release still has one.
     */
    fun release() {
        splashContainer = null
        listener = null
    }
}
