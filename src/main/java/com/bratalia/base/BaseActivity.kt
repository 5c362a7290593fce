/*
 * Screen base whose onCreate calls subclass hooks in a fixed order and whose post helpers run
 * Runnables on a main-thread Handler, so callers on any thread reach the UI; onDestroy drops
 * everything still queued.
 */
package com.bratalia.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/**
 * Base screen: sets the layout from getLayoutId(), then initViews() and initData(). With isMvvmMode
 * the subclass sets its content itself in initBinding().
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Read once in onCreate, so a subclass must set it before that, as in an init block.
     */
    var isMvvmMode = false

    private val handler = Handler(Looper.getMainLooper())

    abstract fun getLayoutId(): Int

    open fun initViews() {}

    open fun initData() {}

    open fun initBinding() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isMvvmMode) {
            initBinding()
        } else {
            setContentView(getLayoutId())
            initViews()
        }
        initData()
    }

    fun post(r: Runnable) {
        handler.post(r)
    }

    fun postDelayed(r: Runnable, delayMillis: Long) {
        handler.postDelayed(r, delayMillis)
    }

    fun postDelayedTask(r: Runnable, delayMillis: Long) {
        postDelayed(r, delayMillis)
    }

    fun removeCallbacks(r: Runnable) {
        handler.removeCallbacks(r)
    }

    override fun onDestroy() {
        // A null token removes every pending Runnable, so none runs against a destroyed screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
