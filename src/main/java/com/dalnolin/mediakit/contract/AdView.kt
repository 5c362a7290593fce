package com.dalnolin.mediakit.contract

import android.content.Context

/** What the splash presenter drives: the splash view (SplashAdManager). */
interface AdView {
    /**
     * The presenter's methods take no Context, so the view supplies one here.
     */
    val context: Context
    fun onSplashFailed(msg: String)
    fun loadImage(url: String, id: String)
    fun bindAdClick(url: String, position: Int, id: String)
    fun bindFileDownload(
        fileUrl: String,
        titleName: String,
        packageName: String,
        iconUrl: String,
        position: Int,
        id: String
    )
    fun loadAd(flag: String, width: Int, height: Int)
}
