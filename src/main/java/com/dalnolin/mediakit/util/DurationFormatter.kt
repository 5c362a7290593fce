package com.dalnolin.mediakit.util

import java.util.Locale

object DurationFormatter {

    /**
     * Milliseconds as "mm:ss"; minutes keep counting past 59.
     */
    fun format(ms: Long): String {
        // Integer division drops the partial second: 61999 ms gives "01:01", and 3600000 ms gives
        // "60:00".
        val seconds = ms / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
