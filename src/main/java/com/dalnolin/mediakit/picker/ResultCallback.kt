/*
 * Receives a finished selection as a read-only list, or an error message.
 */
package com.dalnolin.mediakit.picker

import com.bratalia.subtitlesadded.select.MediaData

/**
 * 选择结果回调
 */
interface ResultCallback {
    fun onResult(mediaList: List<MediaData>)
    fun onError(message: String)
}
