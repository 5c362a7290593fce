/*
 * Runs one splash-screen session: it inflates the splash layout into the builder's container, asks
 * SplashAdPresenter for ads, and shows whatever the presenter picks. That is either an image
 * loaded with Glide (loadImage plus bindAdClick or bindFileDownload) or a view from a third-party
 * SDK placed in otherLayout by loadAd. A countdown on a main-thread handler starts in start() and
 * ends the splash with pendingEvent, unless an SDK presents first and stops it. Every outcome goes
 * through notifyEvent, which stops the countdown, calls the matching listener method and then
 * release(). release() detaches the presenter and clears all pending handler work.
 */
package com.dalnolin.mediakit.splash2

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import api.download.API_DownloadMgr
import api.txSplash.Splash_API_BD
import api.txSplash.Splash_API_KS
import api.txSplash.Splash_API_TT
import api.txSplash.Splash_API_TX
import api.webview.API_WebView
import com.dalnolin.mediakit.config.SplashConfig
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.RequestListener
import com.dalnolin.mediakit.splash.SplashAdPresenter
import com.bumptech.glide.request.target.Target
import com.dalnolin.mediakit.util.AppInfoUtils
import com.dalnolin.mediakit.util.NetworkHelper
import com.dalnolin.mediakit.contract.AdView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.dotools.umlibrary.UMPostUtils
import com.ido.news.splashlibrary.R
import java.io.File
import java.util.HashMap

/**
 * Implements AdView so the presenter can call back into it through onSplashFailed, loadImage,
 * bindAdClick, bindFileDownload and loadAd; all of these touch views, so they must run on the main
 * thread.
 */
class SplashAdManager(private val splashBuilder: SplashAdBuilder) : AdView {

    private var splashHelper: SplashAdPresenter? = null

    private lateinit var inflater: LayoutInflater
    private lateinit var splashView: View
    private lateinit var adImageView: ImageView
    private lateinit var idoImageView: ImageView
    private lateinit var appIconView: ImageView
    private lateinit var appNameView: TextView
    private lateinit var skipButton: TextView
    private lateinit var bottomLayout: LinearLayout
    private lateinit var otherLayout: FrameLayout

    /**
     * Set only by the splash's own skip button; the SDK dismiss callbacks read it so a skip is not
     * also reported as a success.
     */
    private var skipped = false
    private val countdownIntervalMs = 1000
    /**
     * Starts at 6 and drops by one per tick. The SDK failure callbacks also read it to choose
     * between retry and failure. It stops changing once an SDK presents, because the runnable is
     * removed then.
     */
    private var countdownSeconds = 6
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Event reported when the countdown reaches zero; the only value ever assigned to it is
     * "SplashSuccess".
     */
    private var pendingEvent = "SplashSuccess"

    /**
     * Ticks once per second starting from the immediate post in start(): 6 becomes 5 at once, then
     * 4, 3, 2, 1 and 0 a second apart, and the seventh run, about six seconds in, finds 0 and
     * reports pendingEvent. The label therefore never shows 6.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (countdownSeconds == 0) {
                notifyEvent(pendingEvent)
            } else {
                countdownSeconds--
                updateSkipText(countdownSeconds)
                handler.postDelayed(this, countdownIntervalMs.toLong())
            }
        }
    }

    /**
     * Always hands out the application context; the !! throws if the builder's context is null.
     */
    override val context: Context
        get() = splashBuilder.context!!.applicationContext

    private fun hideBottomLayout() {
        // Only collapses the bottom bar when the builder asks for that; otherwise the bar stays as
        // initViews left it.
        if (splashBuilder.hideBottomOnShow) {
            bottomLayout.visibility = View.GONE
        }
    }

    private fun setAdBackground() {
        // Applied to the ad image once during init, so it shows behind or instead of the ad until
        // an image loads.
        adImageView.setBackgroundResource(splashBuilder.adBackgroundRes)
    }

    /**
     * Forwards the splash event to the listener and releases the splash.
     *
     * @param event one of SplashSuccess, SplashFail, SplashSkip, SplashClick
     */
    private fun notifyEvent(event: String) {
        // With no listener nothing happens at all: the countdown keeps running and release() is
        // not called.
        if (splashBuilder.listener != null) {
            // Stops the countdown first so that it cannot later fire a second event for the same
            // session.
            handler.removeCallbacks(countdownRunnable)
            // An unknown event string matches no branch, but the splash is still released below.
            when (event) {
                "SplashSuccess" -> splashBuilder.listener?.onSuccess()
                "SplashFail" -> splashBuilder.listener?.onFail()
                "SplashSkip" -> splashBuilder.listener?.onSkip()
                "SplashClick" -> splashBuilder.listener?.onClick()
            }
            // Runs after the listener call, so the listener sees the views still in place; this
            // also cancels delayed click reports still queued on the handler.
            release()
        }
    }

    private fun updateSkipText(seconds: Int) {
        countdownSeconds = seconds
        // Keeps the field and the label in step; for 3 the label reads the skip prefix followed by
        // 3.
        skipButton.text = String.format("跳过 %d", seconds)
    }

    private fun bindSkipClick() {
        skipButton.setOnClickListener { view -> handleSkipClick(view) }
    }

    //初始化
    private fun initViews() {
        // Always null at this point because initViews runs only from init, so a new presenter is
        // created for each manager.
        if (splashHelper == null)
            splashHelper = SplashAdPresenter()

        inflater = LayoutInflater.from(splashBuilder.context)
        // Inflated with no parent; it is attached only if the builder provides a container further
        // down.
        splashView = inflater.inflate(R.layout.splash_layout, null)
        appIconView = splashView.findViewById(R.id.bottom_appIcon)
        appIconView.setImageBitmap(AppInfoUtils.getAppIcon(context, context.packageName))
        adImageView = splashView.findViewById(R.id.GGImg)
        idoImageView = splashView.findViewById(R.id.idoImg)
        appNameView = splashView.findViewById(R.id.bottom_appName)
        skipButton = splashView.findViewById(R.id.skipText)
        bottomLayout = splashView.findViewById(R.id.bottomLayout)
        otherLayout = splashView.findViewById(R.id.otherLayout)
        // The skip button works from the start, before any ad has loaded.
        bindSkipClick()
        setAdBackground()
        appNameView.text = AppInfoUtils.getAppName(context)
        // Shows either the logo image or the app name; when the logo is shown, the app name keeps
        // whatever visibility the layout gives it.
        if (splashBuilder.showIdoLogo) {
            idoImageView.visibility = View.VISIBLE
        } else {
            idoImageView.visibility = View.GONE
            appNameView.visibility = View.VISIBLE
        }

        // The presenter must be attached before start() calls requestAds, since its results come
        // back through this AdView.
        splashHelper?.attachView(this)
        val group = splashBuilder.splashContainer
        // With no container the splash view is never shown, yet loading and the countdown still
        // run once start() is called.
        group?.addView(splashView)
    }

    /**
     * The skip button's handler: sets the skipped flag, sends the "flash_skip" analytics event,
     * then reports a skip, which ends the splash.
     */
    private fun handleSkipClick(view: View) {
        skipped = true
        UMPostUtils.onEvent(context, "flash_skip")
        notifyEvent("SplashSkip")
    }

    private fun handleWebClick(
        position: Int,
        id: String,
        url: String,
        view: View
    ) {
        //跳转
        val map = HashMap<String, String>()
        // The map is keyed by slot position; position 3 with id "a1" sends {"3": "a1"} under
        // "flash_click".
        map[position.toString()] = id
        UMPostUtils.onEventMap(
            context, "flash_click", map
        )
        // The splash is reported and released before the page opens; the page is started from the
        // application context.
        notifyEvent("SplashClick")
        // Falls back to the browser helper when no in-app web view instance exists.
        if (API_WebView.getInstance() != null)
            API_WebView.getInstance().startWebViewActivity(context, url)
        else
            NetworkHelper.openInBrowser(context, url)
    }

    private fun handleDownloadClick(
        position: Int,
        id: String,
        packageName: String,
        fileUrl: String,
        titleName: String,
        iconUrl: String,
        view: View
    ) {
        // Same click analytics as the web path, keyed by position with the ad id as value.
        val map = HashMap<String, String>()
        map[position.toString()] = id
        UMPostUtils.onEventMap(
            context, "flash_click", map
        )
        // The splash is ended before the download is queued, so the user leaves the splash right
        // away.
        notifyEvent("SplashClick")
        if (API_DownloadMgr.getInstance() != null) {
            //下载
            val destFileDir = Environment.getExternalStorageDirectory()
                .toString() + File.separator + "IBOX/download/"
            // Creates the folder under external storage if it is missing; mkdirs' result is not
            // checked.
            val file = File(destFileDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            // Names the file after the package and the current time in whole seconds; "com.a.b" at
            // 1234567 ms gives "com.a.b_1234.apk".
            val newApkFilePath =
                destFileDir + packageName + "_" + System.currentTimeMillis() / 1000 + ".apk"
            // Queued with the Flash download type and the app context; the download manager takes
            // over from here.
            API_DownloadMgr.getInstance()
                .addNewDownload(
                    fileUrl,
                    titleName,
                    newApkFilePath,
                    packageName,
                    iconUrl,
                    true,
                    null,
                    API_DownloadMgr.DL_TYPE.Flash,
                    context
                )
        } else {
            // Without a download manager, the file URL is simply opened in a browser.
            NetworkHelper.openInBrowser(context, fileUrl)
        }
    }

    fun start() {
        // Without a network the session fails at once and neither the presenter nor the countdown
        // is started.
        if (NetworkHelper.isNetworkAvailable(context)) {
            UMPostUtils.onEvent(context, "flash_start")
            //开始拉取
            splashHelper!!.requestAds()
            // Posted right after the request, so the countdown runs while the presenter is still
            // fetching ads.
            handler.post(countdownRunnable)
        } else {
            UMPostUtils.onEvent(context, "no_internet")
            Log.e("DOSPLASH", "No NetWork")
            // Ends the session through the listener's onFail.
            notifyEvent("SplashFail")
        }
    }

    //获取自有 或者三方SDK开屏失败的口子
    override fun onSplashFailed(msg: String) {
        // Shared failure exit for the own image and for the SDK paths; it logs, reports msg under
        // "flash_failed", and then ends the splash with a fail event.
        Log.e("DOSPLASH", msg)
        val map = HashMap<String, String>()
        map["error"] = msg
        UMPostUtils.onEventMap(
            context, "flash_failed", map
        )
        notifyEvent("SplashFail")
    }

    override fun loadImage(url: String, id: String) {
        // Both listener methods return false, so Glide still handles the result itself and puts
        // the image into adImageView.
        val requestBuilder = Glide.with(context).load(url).listener(object :
            RequestListener<Drawable?> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable?>?,
                isFirstResource: Boolean
            ): Boolean {
                //自有 开屏失败
                Log.e(
                    "DOSPLASH",
                    context.getString(R.string.loadimgerror)
                )
                // A failed image load ends the whole splash at once, with no retry through the
                // presenter.
                onSplashFailed("flash_ziying_failed")
                return false
            }

            override fun onResourceReady(
                drawable: Drawable?,
                model: Any?,
                target: Target<Drawable?>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                //自有开屏拉取成功
                skipButton.visibility = View.VISIBLE
                // Hides the logo as the image appears; the skip button stays shown because this ad
                // has no SDK skip control of its own.
                idoImageView.visibility = View.GONE
                // Sets the same skip handler again; the new listener replaces the old one, so no
                // duplicate handlers build up.
                bindSkipClick()
                hideBottomLayout()
                val map = HashMap<String, String>()
                map["AdId"] = id
                UMPostUtils.onEventMap(
                    context, "flash_show", map
                )
                //如果是GIF动图设置1次后不继续循环播放
                try {
                    // A non-bitmap drawable is cast to GifDrawable and set to play once; any other
                    // drawable type throws here, and that exception is caught and printed.
                    if (drawable is BitmapDrawable) {
                    } else {
                        val gifDrawable = drawable as GifDrawable?
                        gifDrawable?.setLoopCount(1)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reassigned to success, so once the image shows, the end of the countdown reports
                // success.
                pendingEvent = "SplashSuccess"
                return false
            }
        })
        requestBuilder.into(adImageView)
    }

    override fun bindAdClick(url: String, position: Int, id: String) {
        // A later call to this or bindFileDownload replaces the earlier click listener, so only
        // the last binding applies.
        adImageView.setOnClickListener { v -> handleWebClick(position, id, url, v) }
    }


    override fun bindFileDownload(
        fileUrl: String,
        titleName: String,
        packageName: String,
        iconUrl: String,
        position: Int,
        id: String
    ) {
        // Clicking the image starts the APK download path instead of opening a page.
        adImageView.setOnClickListener { v ->
            handleDownloadClick(
                position, id, packageName, fileUrl, titleName, iconUrl, v
            )
        }
    }

    /**
     * Chooses an SDK by the flag the presenter passes in. An unknown flag matches no branch, so
     * nothing loads and the countdown alone ends the splash.
     */
    override fun loadAd(flag: String, width: Int, height: Int) {
        // Local to this call and captured by the callbacks, so each load attempt starts with its
        // own flag.
        var clicked = false
        when (flag) {
            "KS" -> {
                //加载快手开屏
                if (Splash_API_KS.getInstance() != null) {
                    Splash_API_KS.getInstance().loadSplashKS(
                        otherLayout,
                        splashBuilder.ksNativePosID,
                        object : Splash_API_KS.SplashListener {
                            override fun onLoaded() {
                                skipButton.visibility = View.GONE
                                UMPostUtils.onEvent(context, "ks_pullsucceed")
                            }

                            override fun onFailed(code: Int, msg: String) {
                                Log.e("DOSPLASH", "KSError:$code $msg")
                                val map = HashMap<String, String>()
                                map["error"] = "$code:$msg"
                                UMPostUtils.onEventMap(
                                    context, "ks_pullfailed", map
                                )
                                // Retries through the presenter only while at least 2 seconds are
                                // left: with 3 left it retries, with 1 left it fails the splash.
                                if (countdownSeconds >= 2) {
                                    splashHelper?.onRetry()
                                } else {
                                    onSplashFailed("KSFail Time is less than 2 seconds")
                                }
                            }

                            // Once the SDK presents, the countdown is stopped, so only the SDK's
                            // own dismiss, skip or click callbacks can end the splash.
                            override fun onPresent() {
                                UMPostUtils.onEvent(context, "ks_show")
                                //开屏展示的时候暂停计时器
                                handler.removeCallbacks(countdownRunnable)
                                hideBottomLayout()
                            }

                            override fun onDismissed() {
                                // A dismiss after a click or skip is ignored, because that path
                                // already reports or will report its own event.
                                if (!clicked && !skipped) {
                                    notifyEvent("SplashSuccess")
                                }
                            }

                            override fun onClick() {
                                clicked = true
                                UMPostUtils.onEvent(context, "ks_click")
                                // The click is reported 500 ms later; clicked is set at once, so a
                                // dismiss arriving in between does not report success.
                                handler.postDelayed({
                                    Log.e("DOSPLASH", "onClick")
                                    notifyEvent("SplashClick")
                                }, 500)
                            }

                            override fun onSkipped() {
                                notifyEvent("SplashSkip")
                            }

                            override fun onDownloadTipsDismiss() {
                                UMPostUtils.onEvent(context, "ks_download_tip_dismiss")
                                // After a click, closing the download tip is reported as success
                                // unless the user skipped.
                                if (clicked && !skipped) {
                                    notifyEvent("SplashSuccess")
                                }
                            }

                            override fun onDownloadTipsShow() {
                                UMPostUtils.onEvent(context, "ks_download_tip_show")
                            }

                            override fun onDownloadTipsCancel() {
                                UMPostUtils.onEvent(context, "ks_download_tip_cancel")
                            }
                        }
                    )
                } else {
                    //KS SDK not Found
                    splashHelper?.onRetry()
                }
            }
            "FIRST_GDT", "GDT" -> {
                //加载优量汇开屏
                if (Splash_API_TX.getInstance() != null) {
                    // A missing position id retries through the presenter instead of failing.
                    if (!splashBuilder.gdtPosId.isNullOrEmpty()) {
                        Splash_API_TX.getInstance().SplashTx(
                            otherLayout, splashBuilder.gdtPosId,
                            object : Splash_API_TX.SplashListener {
                                override fun onLoaded() {
                                    UMPostUtils.onEvent(context, "gdt_pullsucceed")
                                }

                                override fun onFailed(code: String, msg: String) {
                                    Log.e("DOSPLASH", "GDTFail:$code:$msg")
                                    val map = HashMap<String, String>()
                                    map["error"] = "$code:$msg"
                                    UMPostUtils.onEventMap(
                                        context, "gdt_pullfailed", map
                                    )
                                    //时间小于2秒直接开屏失败
                                    if (countdownSeconds >= 2) {
                                        splashHelper?.onRetry()
                                    } else {
                                        onSplashFailed("GdtFail Time is less than 2 seconds")
                                    }
                                }

                                // The "gdt_show" analytics event is sent when the ad is dismissed,
                                // not when it is presented.
                                override fun onDismissed() {
                                    UMPostUtils.onEvent(context, "gdt_show")
                                    if (!clicked && !skipped) {
                                        notifyEvent("SplashSuccess")
                                    }
                                }

                                override fun onPresent() {
                                    //展示的时候暂停计时器
                                    handler.removeCallbacks(countdownRunnable)
                                    hideBottomLayout()
                                }

                                override fun onClick() {
                                    clicked = true
                                    UMPostUtils.onEvent(context, "gdt_click")
                                    handler.postDelayed({
                                        Log.e("DOSPLASH", "onClick")
                                        notifyEvent("SplashClick")
                                    }, 500)
                                }
                            }
                        )
                    } else {
                        Log.e("DOSPLASH", "No GDT PosID")
                        splashHelper?.onRetry()
                    }
                } else {
                    Log.e("DOSPLASH", "No GDT SDK")
                    splashHelper?.onRetry()
                }
            }
            "TOUTIAO" -> {
                //加载头条开屏
                if (Splash_API_TT.getInstance() != null) {
                    //需要判断 pos 是否存在
                    if (splashBuilder.jrttPosId.isNullOrEmpty()) {
                        Log.e("DOSPLASH", "No JRTT PosID")
                        splashHelper?.onRetry()
                        // Returns from loadAd at once, so no load is attempted for this flag.
                        return
                    }

                    Splash_API_TT.getInstance().LoadSplash(
                        context, splashBuilder.jrttAppId,
                        splashBuilder.jrttPosId, width, height, SplashConfig.toutiaoOption(),
                        object : Splash_API_TT.SplashListener {
                            // A timeout fails the splash directly, without the time check and
                            // retry used on errors.
                            override fun onTimeout() {
                                UMPostUtils.onEvent(context, "jrtt_timeout")
                                onSplashFailed("jrtt_timeout")
                            }

                            // Here the countdown stops as soon as the view loads, not when it is
                            // shown.
                            override fun onLoaded(view: View?) {
                                UMPostUtils.onEvent(context, "jrtt_pullsucceed")
                                skipButton.visibility = View.GONE
                                //开屏展示的时候暂停计时器
                                handler.removeCallbacks(countdownRunnable)
                                hideBottomLayout()
                                // Clears any earlier SDK view so that only this ad's view stays in
                                // otherLayout.
                                otherLayout.removeAllViews()
                                otherLayout.addView(view)
                            }

                            override fun onError(code: Int, msg: String?) {
                                Log.e("DOSPLASH", "JRTTError:$code $msg")
                                val map: HashMap<String, String> = HashMap()
                                map["error"] = "$code:$msg"
                                UMPostUtils.onEventMap(
                                    context, "jrtt_pullfaild", map
                                )
                                if (countdownSeconds >= 2) {
                                    splashHelper?.onRetry()
                                } else {
                                    onSplashFailed("JRTTFail Time is less than 2 seconds")
                                }
                            }

                            override fun onTimeOver() {
                                if (!clicked && !skipped) {
                                    notifyEvent("SplashSuccess")
                                }
                            }

                            override fun onClicked(view: View?, type: Int) {
                                UMPostUtils.onEvent(context, "jrtt_click")
                                clicked = true
                                handler.postDelayed({ notifyEvent("SplashClick") }, 500)
                            }

                            override fun onSkip() {
                                UMPostUtils.onEvent(context, "jrtt_skip")
                                notifyEvent("SplashSkip")
                            }

                            override fun onShow(view: View?, type: Int) {
                                UMPostUtils.onEvent(context, "jrtt_show")
                            }
                        })
                } else {
                    Log.e("DOSPLASH", "No JRTT SDK")
                    splashHelper?.onRetry()
                }
            }
            "BAIDU" -> {
                // The appId and posId from the builder are passed on without the empty check used
                // in the other branches.
                if (Splash_API_BD.getInstance() != null) {
                    Splash_API_BD.getInstance().LoadSplash(
                        otherLayout,
                        splashBuilder.baiduAppId,
                        splashBuilder.baiduPosId,
                        object : Splash_API_BD.SplashListener {
                            override fun onFailed(msg: String?) {
                                val map: HashMap<String, String> = HashMap()
                                map["error"] = msg.toString()
                                UMPostUtils.onEventMap(
                                    context, "bd_pullfailed", map
                                )
                                if (countdownSeconds >= 2) {
                                    splashHelper?.onRetry()
                                } else {
                                    onSplashFailed("BDFail Time is less than 2 seconds")
                                }
                            }

                            override fun onPresent() {
                                UMPostUtils.onEvent(context, "bd_pullsucceed")
                                //开屏展示的时候暂停计时器
                                handler.removeCallbacks(countdownRunnable)
                                hideBottomLayout()
                            }

                            // Closing the landing page has no effect on the splash.
                            override fun onLpClosed() {}
                            override fun onDismissed() {
                                if (!clicked && !skipped) {
                                    notifyEvent("SplashSuccess")
                                }
                            }

                            override fun onClick() {
                                clicked = true
                                UMPostUtils.onEvent(context, "bd_click")
                                handler.postDelayed({
                                    Log.e("DOSPLASH", "onClick")
                                    notifyEvent("SplashClick")
                                }, 500)
                            }
                        }
                    )
                } else {
                    //Baidu SDK not Found
                    splashHelper?.onRetry()
                }
            }
        }
    }

    /**
     * Tears the session down; called by notifyEvent after every reported event.
     */
    fun release() {
        try {
            // Detaches the presenter, empties the SDK container, drops every queued handler
            // callback and releases the builder.
            splashHelper?.detach()
            otherLayout.removeAllViews()
            // Passing null removes all callbacks and messages, including the countdown and any
            // delayed click reports.
            handler.removeCallbacksAndMessages(null)
            splashBuilder.release()
        } catch (e: Exception) {
            e.printStackTrace()
            // Reports only the top stack frame, as file, line and method, under "flash_failed"; no
            // listener event follows.
            val traceElement = e.stackTrace[0]
            val map = HashMap<String, String>()
            map["detachError"] = ("File=" + traceElement.fileName
                    + "-Line=" + traceElement.lineNumber
                    + "-Method=" + traceElement.methodName)
            UMPostUtils.onEventMap(
                context, "flash_failed", map
            )
        }
    }

    init {
        // Runs after all property initializers, so the handler and countdownRunnable already exist
        // when the views are built.
        initViews()
    }
}
