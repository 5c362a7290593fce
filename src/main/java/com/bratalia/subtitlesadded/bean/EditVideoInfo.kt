/*
 * Mutable, observable holder for one clip in the editor: its id, source path, raw duration and a
 * nested config of trim, filter, transition, crop, rotation, mirroring, frame, canvas and text
 * settings. The render-side mediaItem and mediaGlFilterConfig stay null until callers assign them.
 */
package com.bratalia.subtitlesadded.bean

import android.graphics.Bitmap
import android.graphics.Rect
import com.dalnolin.mediakit.render.filter.GlFilterConfig
import com.dalnolin.mediakit.render.filter.GlFilterType
import com.dalnolin.mediakit.render.gl.GlMediaItem
import com.dalnolin.mediakit.render.models.TextItem
import com.bratalia.base.BaseObservableBean
import java.util.ArrayList

/**
 * id is fixed at construction, and every other field can be reassigned.
 */
class EditVideoInfo(val id: String) : BaseObservableBean() {
    var path: String? = null //视频路径
    var videoDuration: Long = 0 //视频时长

    /**
     * Each instance starts with its own default config.
     */
    var infoConfig = EditVideoInfoConfig() //配置信息

    var mediaItem: GlMediaItem? = null //构成播放单元,绘制相关属性
    var mediaGlFilterConfig: GlFilterConfig? = null //音视频相关属性

    var isSelect = false //是否已经被选择完成编辑编辑或裁剪

    var inverted = false //是否已经反转倒放

    /**
     * 视频编辑配置信息
     */
    class EditVideoInfoConfig {
        /**
         * The trim amounts are Doubles, while both duration fields are Longs.
         */
        var cut_left_duration = 0.0 //裁剪 左边时长
        var cut_right_duration = 0.0 // 裁剪右边时长
        /**
         * This is separate from the outer videoDuration, which holds the untrimmed length.
         */
        var videoDuration: Long = 0 //裁剪后视频时长
        var bgLive: Boolean = false // 背景音乐



        var filterMode: GlFilterType? = null //视频滤镜
        var transitionMode: GlFilterType? = null // 视屏转场

        var tailorRect: Rect? = null //视频裁剪
        /**
         * The default -1 is outside the listed 0–2 codes.
         */
        var rotateMode = -1 //旋转  0:180° 1: 90° 2:270°
        var rotateImageHorizontal = false //水平镜像
        var rotateImageVertical = false //垂直镜像

        var frameModeImgRID =  0 //视频边框


        var canvasMode = 0f //视频画幅 0：原始 2:方形 3:4:3 1:1:1 16:9
        var bgBitmap: Bitmap? = null //自定义画幅背景
        var bgVague = 0 //自定义画幅模糊背景
        var textItemList: ArrayList<TextItem>? = null //自定义画幅时间轴



        /**
         * Lists most fields but not bgLive, bgVague or textItemList, and bgBitmap prints as the
         * Bitmap's own toString.
         */
        override fun toString(): String {
            return "EditVideoInfoConfig(cut_left_duration=$cut_left_duration, cut_right_duration=$cut_right_duration, videoDuration=$videoDuration, filterMode=$filterMode, transitionMode=$transitionMode, tailorRect=$tailorRect, rotateMode=$rotateMode, rotateImageHorizontal=$rotateImageHorizontal, rotateImageVertical=$rotateImageVertical, frameModeImgRID=$frameModeImgRID, canvasMode=$canvasMode, bgBitmap=$bgBitmap)"
        }

    }

}
