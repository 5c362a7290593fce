/*
 * Robolectric tests of the splash-ad flow. A SplashAdBuilder-made manager reports outcomes to a
 * SplashAdListener, AdLoaderImpl fetches the ad JSON over HTTP and caches it, and
 * SplashAdPresenter walks the cached entries and drives an AdView. The shared fixture okReply
 * holds two entries: an open-url self ad that is switched on, then one that is switched off.
 * Recording listeners and views turn each callback into a string, so the order and count of calls
 * can be asserted. One test answers from a local HttpServer, and the presenter tests seed the
 * cache with saveCache before calling onRetry or requestAds.
 */
package com.dalnolin.mediakit.splash

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.FrameLayout
import com.dalnolin.mediakit.ad.SplashAdListener
import com.dalnolin.mediakit.callback.AdRequestCallback
import com.dalnolin.mediakit.contract.AdLoader
import com.dalnolin.mediakit.contract.AdView
import com.dalnolin.mediakit.loader.AdLoaderImpl
import com.dalnolin.mediakit.splash2.SplashAdBuilder
import com.ido.news.splashlibrary.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SplashAdTest {
    /**
     * A getter rather than a stored value, so each access reads the application Robolectric made
     * for the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * The asserts below expect adVid "abcdef-1" to reach the view as id "abcdef", and entry 1 to
     * be reported as switched off.
     */
    private val okReply = """{"statusCode":200,"data":[
        {"adIsOpen":true,"adVid":"abcdef-1","oldSelfDataMap":{"mtType":"OPEN","mtImage":"http://127.0.0.1/a.png","mtUrl":"http://127.0.0.1/a"}},
        {"adIsOpen":false,"adVid":"ghijkl-2","oldSelfDataMap":{}}]}"""

    /**
     * Callbacks are appended in arrival order, so a repeated callback shows up as a second list
     * element.
     */
    private class Events : SplashAdListener {
        val seen = ArrayList<String>()
        override fun onSuccess() { seen += "success" }
        override fun onFail() { seen += "fail" }
        override fun onSkip() { seen += "skip" }
        override fun onClick() { seen += "click" }
    }

    /**
     * Each call wires a new FrameLayout container and the given listener; calling build() is left
     * to the caller, because two of the cases need the builder itself.
     */
    private fun manager(events: Events) =
        SplashAdBuilder(app).apply { setContainer(FrameLayout(app)); setAdListener(events) }

    @Test
    fun everyOutcomeReachesTheListenerOnce() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info the device looks offline, and start() is expected to report
        // exactly one "fail".
        shadowOf(cm).setActiveNetworkInfo(null)
        val failed = Events()
        manager(failed).build().start()
        assertEquals(listOf("fail"), failed.seen)

        val skipped = Events()
        val builder = manager(skipped)
        builder.build()
        val skip = builder.splashContainer!!.findViewById<android.view.View>(R.id.skipText)
        // The second click must not report again; only one "skip" is expected.
        skip.performClick()
        skip.performClick()
        assertEquals(listOf("skip"), skipped.seen)

        // a click on the self ad is reported, then the page opens in the browser (context kept by release)
        val clicked = Events()
        val clickBuilder = manager(clicked)
        val container = clickBuilder.splashContainer!!
        // Position 0 and id "abcdef" are bound to the ad image, so clicking GGImg reports the
        // click and then starts the browser intent checked below.
        clickBuilder.build().bindAdClick("http://127.0.0.1/page", 0, "abcdef")
        container.findViewById<android.view.View>(R.id.GGImg).performClick()
        assertEquals(listOf("click"), clicked.seen)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context and not from an Activity.
        assertTrue(browser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun loaderGetsTheUrlWithTimeOnTheMainThreadAndCachesTheReply() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var query = ""
        server.createContext("/ads") { ex ->
            query = ex.requestURI.rawQuery
            // Only a query carrying versionCode=1 gets okReply; any other query gets an empty
            // body, so a wrong query shows up as a mismatch in the assertions below.
            val body = if (query.contains("versionCode=1")) okReply.toByteArray() else ByteArray(0)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val loader = AdLoaderImpl()
            var reply: String? = null
            var onMain = false
            // The URL ends in "time=", and the regex below expects the loader to append digits
            // there, followed by channel, packageName and versionCode in that order.
            loader.loadData(app, "http://127.0.0.1:${server.address.port}/ads?time=", "ch", "pkg", "1",
                object : AdRequestCallback {
                    override fun onSuccess(responseJson: String) {
                        reply = responseJson
                        onMain = Looper.myLooper() == Looper.getMainLooper()
                    }
                    override fun onFail(errMsg: String) { reply = "fail:$errMsg" }
                })
            // The paused Robolectric main looper runs posted work only when idled, so each pass
            // idles it to deliver a result posted from the network thread and then sleeps to let
            // that thread work; the loop gives up after 5 seconds.
            val deadline = System.currentTimeMillis() + 5000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
            assertEquals(okReply, reply)
            assertTrue(onMain)
            assertTrue(query, Regex("time=\\d+&channel=ch&packageName=pkg&versionCode=1").matches(query))

            // The reply is written to the cache and parsed back, and statusCode and the first
            // adVid are checked.
            loader.saveCache(app, reply!!)
            val cached = loader.getCachedResponse(app)!!
            assertEquals(200, cached.statusCode)
            assertEquals("abcdef-1", cached.data[0].adVid)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun presenterShowsCachedEntriesInTurnAndFailsWithoutCache() {
        val calls = ArrayList<String>()
        val view = object : AdView {
            override val context: Context get() = app
            override fun onSplashFailed(msg: String) { calls += "failed:$msg" }
            override fun loadImage(url: String, id: String) { calls += "image:$url:$id" }
            override fun bindAdClick(url: String, position: Int, id: String) { calls += "open:$url:$position" }
            override fun bindFileDownload(fileUrl: String, titleName: String, packageName: String, iconUrl: String, position: Int, id: String) {}
            override fun loadAd(flag: String, width: Int, height: Int) {}
        }
        val presenter = SplashAdPresenter()
        presenter.attachView(view)
        presenter.onRetry()
        assertEquals(listOf("failed:NoCache"), calls)

        calls.clear()
        AdLoaderImpl().saveCache(app, okReply)
        presenter.onRetry() // entry 0: an open-url self ad
        presenter.onRetry() // entry 1: switched off
        assertEquals(listOf(
            "open:http://127.0.0.1/a:0", "image:http://127.0.0.1/a.png:abcdef",
            "failed:AD Switch Close"
        ), calls)
    }

    /** A splash view that records what the presenter asks of it. */
    private fun recordingView(calls: ArrayList<String>) = object : AdView {
        override val context: Context get() = app
        override fun onSplashFailed(msg: String) { calls += "failed:$msg" }
        override fun loadImage(url: String, id: String) { calls += "image:$url:$id" }
        override fun bindAdClick(url: String, position: Int, id: String) { calls += "open:$url:$position" }
        override fun bindFileDownload(fileUrl: String, titleName: String, packageName: String, iconUrl: String, position: Int, id: String) {}
        // loadAd is recorded as "sdk:<flag>", so a call into the third-party path would show up in
        // the list.
        override fun loadAd(flag: String, width: Int, height: Int) { calls += "sdk:$flag" }
    }

    @Test
    fun aSequenceEntryWithoutExtendDataShowsItsSelfAd() {
        val calls = ArrayList<String>()
        val presenter = SplashAdPresenter()
        presenter.attachView(recordingView(calls))
        AdLoaderImpl().saveCache(app, """{"statusCode":200,"data":[{"adIsOpen":true,"adVid":"mnopqr-3",
            "adSupportType":"THREE_PARTY_SEQUENCE",
            "oldSelfDataMap":{"mtType":"OPEN","mtImage":"http://127.0.0.1/b.png","mtUrl":"http://127.0.0.1/b"}}]}""")
        presenter.onRetry()
        assertEquals(listOf("open:http://127.0.0.1/b:0", "image:http://127.0.0.1/b.png:mnopqr"), calls)
    }

    @Test
    fun anErrorReplyFallsBackToTheCachedAds() {
        val calls = ArrayList<String>()
        val presenter = SplashAdPresenter()
        presenter.attachView(recordingView(calls))
        AdLoaderImpl().saveCache(app, okReply)
        // The server answers with an error status and no data.
        val loader = object : AdLoader by AdLoaderImpl() {
            override fun loadData(context: Context, url: String, channel: String, packageName: String,
                                  versionCode: String, callback: AdRequestCallback) =
                callback.onSuccess("""{"statusCode":500,"errorMsg":"busy"}""")
        }
        // The private field adLoader is swapped by reflection, so renaming that field breaks this
        // test at run time and not at compile time.
        SplashAdPresenter::class.java.getDeclaredField("adLoader").apply { isAccessible = true }.set(presenter, loader)
        presenter.requestAds()
        // After the status-500 reply, cached entry 0 is expected to be shown exactly as in the
        // cache-only case.
        assertEquals(listOf("open:http://127.0.0.1/a:0", "image:http://127.0.0.1/a.png:abcdef"), calls)
    }
}
