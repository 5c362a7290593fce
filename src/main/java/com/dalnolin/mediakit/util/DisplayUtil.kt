/*
 * Converts dp to whole pixels by the context's screen density, rounding to nearest.
 */
package com.dalnolin.mediakit.util

import android.content.Context

object DisplayUtil {
    fun dpToPx(context: Context, dpVal: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dpVal * scale + 0.5f).toInt()
    }
}
