/*
 * Fetches a response body over HTTP with OkHttp and passes either the body text or an error string
 * to an AdRequestCallback on the main thread. loadData overwrites call, so cancelRequest reaches
 * only the most recent request. release forgets the call and drops callbacks already posted but
 * not yet run. A JSON string can also be stored in private shared preferences and parsed back.
 */
package com.dalnolin.mediakit.loader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dalnolin.mediakit.callback.AdRequestCallback
import com.dalnolin.mediakit.contract.AdLoader
import com.google.gson.Gson
import com.ido.news.splashlibrary.bean.BeanResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * GETs the given URL with the current time appended, plus channel, package and version as query
 * parameters; the reply reaches the callback on the main thread. The last good reply is cached in
 * preferences.
 */
class AdLoaderImpl : AdLoader {
    private val client = OkHttpClient()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var call: Call? = null

    override fun loadData(
        context: Context,
        url: String,
        channel: String,
        packageName: String,
        versionCode: String,
        callback: AdRequestCallback
    ) {
        // The millisecond timestamp is joined to the url string as is, so "…?t=" becomes
        // "…?t=<millis>&channel=…"; toHttpUrl throws IllegalArgumentException if the joined string
        // is not a valid http or https URL.
        val httpUrl = (url + System.currentTimeMillis()).toHttpUrl().newBuilder()
            .addQueryParameter("channel", channel)
            .addQueryParameter("packageName", packageName)
            .addQueryParameter("versionCode", versionCode)
            .build()
        val newCall = client.newCall(Request.Builder().url(httpUrl).build())
        call = newCall
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling also arrives here as an IOException, so this check keeps it from
                // being reported as a failure.
                mainHandler.post { if (!call.isCanceled()) callback.onFail(e.toString()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed on the background thread before
                // posting, so only the string and the status code cross to the main thread. A
                // non-2xx reply gives null and is reported as "HTTP <code>".
                val body = response.use { if (it.isSuccessful) it.body?.string() else null }
                mainHandler.post {
                    // A call cancelled before this post runs reaches neither callback method.
                    if (call.isCanceled()) return@post
                    if (body != null) callback.onSuccess(body) else callback.onFail("HTTP " + response.code)
                }
            }
        })
    }

    override fun cancelRequest() {
        call?.cancel()
    }

    override fun release() {
        call = null
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun getCachedResponse(context: Context): BeanResponse? {
        // Returns null when nothing has been saved.
        val json = prefs(context).getString(KEY_CACHE, null) ?: return null
        return Gson().fromJson(json, BeanResponse::class.java)
    }

    override fun saveCache(context: Context, json: String) {
        prefs(context).edit().putString(KEY_CACHE, json).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("splash_ad_cache", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_CACHE = "response"
    }
}
