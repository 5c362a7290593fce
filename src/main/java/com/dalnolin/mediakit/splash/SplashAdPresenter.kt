/*
 * Chooses and shows a splash ad. requestAds fetches a config reply through the AdLoader; that
 * reply, or a cached one after any failure, goes to showAd, which picks a rotating entry and
 * passes it to showSdkAd, showSelfAd or showOldSelfAd, and each of these ends in a call on the
 * AdView. attachView must run before requestAds, because both the loader and the view are used
 * with !!. The parsed reply is kept in response and reused by onRetry, whose retryCount selects
 * which SDK or sequence slot is tried next. Outcomes and failures are sent as analytics events
 * through UMPostUtils.
 */
package com.dalnolin.mediakit.splash

import android.util.Log
import com.google.gson.Gson
import com.dalnolin.mediakit.util.AppInfoUtils
import com.dalnolin.mediakit.callback.AdRequestCallback
import com.dalnolin.mediakit.contract.AdLoader
import com.dalnolin.mediakit.contract.AdPresenter
import com.dalnolin.mediakit.contract.AdView
import com.dalnolin.mediakit.loader.AdLoaderImpl
import com.dalnolin.mediakit.store.AdConfigStore
import com.dotools.umlibrary.UMPostUtils
import com.ido.news.splashlibrary.bean.BeanResponse

class SplashAdPresenter() : AdPresenter() {
    /**
     * Created lazily by attachView and set to null by detach, so a presenter that is attached
     * again after detaching gets a fresh loader.
     */
    private var adLoader: AdLoader? = null
    /**
     * Last parsed reply, from the network or from the loader's cache; while it is non-null,
     * showCachedAd reuses it instead of reading the cache again.
     */
    private var response: BeanResponse? = null
    private var view: AdView? = null
    /**
     * Number of retries since the last requestAds; showSdkAd uses it as the slot to try, so 0 is
     * the first attempt.
     */
    private var retryCount = 0

    override fun attachView(viewBase: AdView) {
        this.view = viewBase
        // An existing loader is kept when a view is attached again, so only the view is replaced.
        if (adLoader == null) {
            adLoader = AdLoaderImpl()
        }
    }

    override fun detach() {
        try {
            if (adLoader != null) {
                adLoader!!.cancelRequest()
                adLoader!!.release()
                adLoader = null
            }
            // Reset so a later request starts again from the first slot.
            retryCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
            // Only the top stack frame is reported, as file, line and method joined with dashes;
            // this path reads view!!, so it needs the view still attached.
            val element = e.stackTrace[0]
            val map = HashMap<String, String>()
            map["detachError"] = ("File=" + element.fileName + "-Line=" + element.lineNumber
                    + "-Method=" + element.methodName)
            UMPostUtils.onEventMap(view!!.context, "flash_failed", map)
        }
    }

    override fun onRetry() {
        // The count is raised before showing, so showSdkAd moves on to the next slot; for example,
        // a second retry requests sequence entry 2.
        retryCount++
        showCachedAd()
    }

    private fun showCachedAd() {
        // A reply already held in memory wins; the cache is read only when none is held and a view
        // exists to supply a context.
        if (response == null) {
            if (view != null) {
                response = if (adLoader == null) null else adLoader!!.getCachedResponse(view!!.context)
            }
        }
        if (response != null) {
            showAd(response!!, true)
        } else {
            // Reached when neither memory nor cache has a reply, or when the loader has been
            // removed by detach.
            view!!.onSplashFailed("NoCache")
        }
    }

    override fun requestAds() {
        // A fresh request restarts slot selection at 0.
        retryCount = 0
        adLoader!!.loadData(
            view!!.context,
            "https://screen.api.splash-service.example:421/SupportService/GetScreenSupports?time=",
            AppInfoUtils.getUmengChannel(view!!.context),
            view!!.context.packageName,
            AppInfoUtils.getVersionCode(view!!.context).toString(), object : AdRequestCallback {
                override fun onSuccess(responseJson: String) {
                    if (view != null) {
                        if ("" != responseJson) {
                            try {
                                UMPostUtils.onEvent(view!!.context, "flash_pullsucceed")
                                response = Gson().fromJson(responseJson, BeanResponse::class.java)
                                // Called before the status switch, so the first run stores the
                                // version even when the reply is 200.
                                val savedVersionCurrent = isSavedVersionCurrent()
                                // Only status 200 writes the raw JSON to the cache; the other
                                // codes fall back to whatever the cache already holds.
                                when (response!!.statusCode) {
                                    200 -> {
                                        adLoader!!.saveCache(view!!.context, responseJson)
                                        showAdWithoutCache(response!!)
                                    }
                                    // For status 4022044 the cache is used only when the stored
                                    // version is older than the running one, for example stored 12
                                    // and current 13; otherwise the splash fails.
                                    4022044 -> if (!savedVersionCurrent) {
                                        response = null
                                        showCachedAd()
                                    } else {
                                        view!!.onSplashFailed("AD SWITCH OFF")
                                    }
                                    else -> {
                                        val map = HashMap<String, String>()
                                        map["error"] =
                                            ("Response: code:" + response!!.statusCode + " msg:"
                                                    + response!!.errorMsg)
                                        UMPostUtils.onEventMap(
                                            view!!.context,
                                            "flash_pullfailed",
                                            map
                                        )
                                        // The error reply holds no ads, so the cache is read.
                                        response = null
                                        showCachedAd()
                                    }
                                }
                            } catch (e: Exception) {
                                val map = HashMap<String, String>()
                                map["error"] = e.message.toString()
                                UMPostUtils.onEventMap(view!!.context, "flash_pullfailed", map)
                                Log.e("DOSPLASH", "JSONException:" + e.message)
                                // response is not cleared on this path, so if parsing succeeded
                                // before the exception, showCachedAd shows that parsed reply
                                // rather than reading the cache.
                                showCachedAd()
                            }
                        } else {
                            val map = HashMap<String, String>()
                            map["error"] = " ResponseJson is NULL"
                            UMPostUtils.onEventMap(view!!.context, "flash_pullfailed", map)
                            Log.e("DOSPLASH", "ResponseJson is NULL")
                            showCachedAd()
                        }
                    } else {
                        // view is null on this branch, so this call does nothing.
                        view?.onSplashFailed("onSuccess View  Is NULL")
                    }
                }

                override fun onFail(errMsg: String) {
                    if (view != null) {
                        val map = HashMap<String, String>()
                        map["error"] = errMsg
                        UMPostUtils.onEventMap(view!!.context, "flash_pullfailed", map)
                        Log.e("DOSPLASH", errMsg)
                        showCachedAd()
                    } else {
                        view?.onSplashFailed("onFail View  Is NULL")
                    }
                }
            })
    }

    // Saves the current version on first use; false once the stored version is older than the current one.
    private fun isSavedVersionCurrent(): Boolean {
        // The value -1 means no version has been stored yet; an equal or newer stored version
        // counts as current.
        val savedVersionCode = AdConfigStore.getSavedVersionCode(view!!.context)
        var isCurrent = true
        if (savedVersionCode == -1) {
            AdConfigStore.saveVersionCode(view!!.context, AppInfoUtils.getVersionCode(view!!.context))
        } else {
            isCurrent = savedVersionCode >= AppInfoUtils.getVersionCode(view!!.context)
        }
        return isCurrent
    }

    private fun showAd(response: BeanResponse, isCache: Boolean) {
        if (response.data.size > 0) {
            // The stored position rotates through entries across calls, and a value past the end
            // wraps to 0; for example, with 3 entries a stored 3 selects entry 0.
            var index = AdConfigStore.getAdIndex(view!!.context)
            if (index > response.data.size - 1) {
                index = 0
            }
            // A closed entry ends the attempt without trying any other entry.
            if (!response.data[index].isAdIsOpen) {
                view!!.onSplashFailed("AD Switch Close")
                return
            }
            // index+1 is saved without wrapping, and the check above wraps it on the next read.
            AdConfigStore.saveAdIndex(view!!.context, index + 1)
            showSdkAd(response, index, retryCount, isCache)
        } else {
            view!!.onSplashFailed("Data Size IS 0")
        }
    }

    private fun showSdkAd(
        response: BeanResponse,
        index: Int,
        count: Int,
        isCache: Boolean
    ) {
        try {
            // An entry with no type is handled as the old self-ad format.
            if (response.data[index].adSupportType == null) {
                showOldSelfAd(response, index)
                return
            }
            when (response.data[index].adSupportType) {
                "BAIDU", "KS", "GDT", "TOUTIAO", "FIRST_GDT" -> {
                    if (isCache) {
                        UMPostUtils.onEvent(view!!.context, "flash_cache_sdk")
                    } else {
                        UMPostUtils.onEvent(view!!.context, "flash_pullsucceedsdk")
                    }
                    // For plain SDK types the retry count is bounded by the number of entries, not
                    // by a per-entry list; for example, with 2 entries the SDK is requested on
                    // counts 0 and 1, and the old self ad is shown on count 2.
                    if (count > response.data.size - 1) {
                        showOldSelfAd(response, index)
                        return
                    }
                    // SDK entries are loaded with both modes set to 0.
                    view!!.loadAd(response.data[index].adSupportType, 0, 0)
                    return
                }
                "THREE_PARTY_SEQUENCE" -> {
                    // Without a usable sequence list, the entry falls back to the newer self-ad
                    // format, or to the old one when it has no extend data at all.
                    if (response.data[index].extendDataMap == null) {
                        showOldSelfAd(response, index)
                        return
                    } else if (!response.data[index].extendDataMap
                            .containsKey("sequence")
                    ) {
                        showSelfAd(response, index)
                        return
                    } else {
                        val list =
                            response.data[index].extendDataMap["sequence"] as ArrayList<String>
                        // Each retry moves one step down the sequence; with two names, counts 0
                        // and 1 request list[0] and list[1], and count 2 shows the self ad.
                        if (count > list.size - 1) {
                            showSelfAd(response, index)
                            return
                        } else {
                            if (isCache) {
                                UMPostUtils.onEvent(view!!.context, "flash_cache_sdk")
                            } else {
                                UMPostUtils.onEvent(view!!.context, "flash_pullsucceedsdk")
                            }

                            val showMode: Double
                            val downloadMode: Double

                            // Gson reads untyped JSON numbers as Double, hence the cast; a missing
                            // mode defaults to 0, and toInt truncates any fraction.
                            if (response.data[index].extendDataMap.containsKey("showMode")) {
                                showMode = response.data[index].extendDataMap["showMode"] as Double
                            } else {
                                showMode = 0.0
                            }
                            if (response.data[index].extendDataMap.containsKey("downloadMode")) {
                                downloadMode = response.data[index].extendDataMap["downloadMode"] as Double
                            } else {
                                downloadMode = 0.0
                            }
                            view!!.loadAd(list[count], showMode.toInt(), downloadMode.toInt())
                        }
                        return

                    }
                }
                else -> {
                    showOldSelfAd(response, index)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onSplashFailed(e.message.toString())
        }
    }

    /**
     * A failure thrown from showAd outside showSdkAd's own handler is caught here and reported as
     * a splash failure; the cache path has no such wrapper.
     */
    private fun showAdWithoutCache(response: BeanResponse) {
        try {
            showAd(response, false)
        } catch (e: Exception) {
            e.printStackTrace()
            view!!.onSplashFailed(e.message.toString())
        }
    }

    private fun showSelfAd(response: BeanResponse, index: Int) {
        // The newer self-ad fields are read from the "self" key of the extend data.
        val dataMap =
            response.data[index].extendDataMap["self"] as Map<String, String>
        // The first six characters of adVid tag both the image and the click or download binding;
        // substring throws when the id is shorter.
        val uuid: String = response.data[index].adVid!!.substring(0, 6)
        val imageUrl: String? = dataMap["mtImage"]
        val gotoUrl: String? = dataMap["mtUrl"]
        val packageName: String? = dataMap["mtPackageName"]
        // OPEN entries bind a click to the link; any other type binds a file download, which needs
        // a name, icon and package name.
        if (dataMap["mtType"] == "OPEN") {
            view!!.bindAdClick(gotoUrl!!, index, uuid)
        } else {
            val name: String = dataMap["mtName"]!!
            val iconUrl: String = dataMap["mtIcon"]!!
            view!!.bindFileDownload(gotoUrl!!, name, packageName!!, iconUrl, index, uuid)
        }
        UMPostUtils.onEvent(view!!.context, "flash_ziying_show")
        // The image is loaded only after the click or download binding is set.
        view!!.loadImage(imageUrl!!, uuid)
    }

    private fun showOldSelfAd(response: BeanResponse, index: Int) {
        // Same binding as showSelfAd but read from oldSelfDataMap; the image and link are required
        // before the type check, and no self-ad show event is sent.
        val map = response.data[index].oldSelfDataMap
        val uuid: String = response.data[index].adVid!!.substring(0, 6)
        val imageUrl: String = map["mtImage"]!!
        val gotoUrl: String = map["mtUrl"]!!
        val packageName: String? = map["mtPackageName"]
        if (map["mtType"] == "OPEN") {
            view!!.bindAdClick(gotoUrl, index, uuid)
        } else {
            val name: String = map["mtName"]!!
            val iconUrl: String = map["mtIcon"]!!
            view!!.bindFileDownload(gotoUrl, name, packageName!!, iconUrl, index, uuid)
        }
        view!!.loadImage(imageUrl, uuid)
    }
}
