package com.dalnolin.mediakit.picker

import com.bratalia.subtitlesadded.select.MediaData

/**
 * 结果回调
 */
interface PickCallback {
    /**
     * 成功回调
     */
    fun onPicked(mediaList: ArrayList<MediaData>)

    /**
     * 取消
     */
    fun onCancel()
}
