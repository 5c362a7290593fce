/*
 * Routes every touch event that a RecyclerView offers to its item touch listeners into one shared
 * GestureDetector, and re-enables long press on each single-finger down. It never claims the
 * gesture.
 */
package com.bratalia.subtitlesadded.view.timeline

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

abstract class OnFrameClickListener : RecyclerView.SimpleOnItemTouchListener() {
    // 手势监听器
    private val gestureDetectorLazy: Lazy<GestureDetector> = lazy {
        GestureDetector(object : GestureDetector.SimpleOnGestureListener() {})
    }

    fun getGestureDetector(): GestureDetector {
        return gestureDetectorLazy.value
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN && e.pointerCount == 1) {
            getGestureDetector().setIsLongpressEnabled(true)
        }
        getGestureDetector().onTouchEvent(e)
        // Returning false leaves the touch stream with the RecyclerView and its children, so this
        // listener only observes.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (e.action == MotionEvent.ACTION_DOWN && e.pointerCount == 1) {
            getGestureDetector().setIsLongpressEnabled(true)
        }
        getGestureDetector().onTouchEvent(e)
    }
}
