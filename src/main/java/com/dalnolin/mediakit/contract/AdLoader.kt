package com.dalnolin.mediakit.contract

import android.content.Context
import com.dalnolin.mediakit.callback.AdRequestCallback
import com.ido.news.splashlibrary.bean.BeanResponse

/** Fetches the splash configuration from the ad server and keeps the last good reply. */
interface AdLoader {
    fun loadData(
        context: Context,
        url: String,
        channel: String,
        packageName: String,
        versionCode: String,
        callback: AdRequestCallback
    )
    fun cancelRequest()
    fun release()
    /**
     * Null means no reply has been cached yet, so callers need a fallback.
     */
    fun getCachedResponse(context: Context): BeanResponse?
    fun saveCache(context: Context, json: String)
}
