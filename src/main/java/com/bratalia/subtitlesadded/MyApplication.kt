/*
 * Sets the companion instance at startup, always pre-initialises UMPostUtils, and runs the rest of
 * the SDK setup from onCreate through initSdks. getResources pins the font scale to 1, so the
 * system text size setting does not rescale this app's text.
 */
package com.bratalia.subtitlesadded

import android.content.res.Resources
import com.dalnolin.mediakit.util.AppInfoUtils
import com.dalnolin.mediakit.util.SettingsStore
import com.dotools.toutiaolibrary.TTManagerHolder
import com.dotools.umlibrary.UMPostUtils
import com.bratalia.base.BaseApp
import com.bratalia.subtitlesadded.model.DBRepository

class MyApplication : BaseApp() {

    companion object {
        lateinit var instance: MyApplication
            private set
    }

    /**
     * 初始化SDK
     */
    fun initSdks() {
        MyApplication.instance = this

        // 友盟
        UMPostUtils.preInit(this, "YOUR_UMENG_APP_KEY", AppInfoUtils.getUmengChannel(this))
        // With privacy status 0 the method stops here, so UMPostUtils.init, TTManagerHolder.doInit
        // and DBRepository.init are all skipped.
        if (SettingsStore.getPrivacyStatus(applicationContext) == 0) {
            return
        }
        // 友盟统计分析
        UMPostUtils.init(this)
        UMPostUtils.setDebugLog(false)

        // 穿山甲
        TTManagerHolder.doInit(this, "YOUR_PANGLE_APP_ID", false)

        // 数据库
        DBRepository.init(this)
    }

    override fun getResources(): Resources {
        val resources = super.getResources()
        // A scale such as 1.3 is rewritten to fontScale 1 on the same Resources object, so later
        // calls find 1 and skip this branch.
        if (resources != null && resources.configuration.fontScale != 1f) {// 非默认值
            resources.updateConfiguration(
                baseContext.resources.configuration.also { it.fontScale = 1f },
                resources.displayMetrics
            )
        }
        return resources
    }

    override fun onCreate() {
        super.onCreate()
        initSdks()
    }

}
