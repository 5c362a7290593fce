/*
 * Creates the edit records for clips added to a GlMergeVideoView and turns each record's stored
 * edit settings into a GlFilterConfig. createEditVideoInfo gives every clip an id from a counter
 * shared across calls, registers its media item with the view and reads back its duration, marking
 * only the first clip as selected. buildFilterConfig maps each set value onto a builder call, and
 * updateMediaItem rebuilds a record's media item from its id, path and stored mediaGlFilterConfig.
 * Until resetMediaIndex sets the counter back to zero, ids keep rising and no new clip is marked
 * selected.
 */
package com.dalnolin.mediakit.util

import android.net.Uri
import com.dalnolin.mediakit.render.filter.GlFilterConfig
import com.dalnolin.mediakit.render.gl.GlMediaItem
import com.dalnolin.mediakit.render.gl.GlMergeVideoView
import com.bratalia.subtitlesadded.bean.EditVideoInfo

object VideoEditHelper {

    /**
     * Each created record takes the current value as its id, then the counter rises, so three
     * clips get ids "0", "1" and "2".
     */
    private var mediaIndex = 0

    /**
     * 创建视频编辑信息并添加到 VideoView
     */
    fun createEditVideoInfo(videoView: GlMergeVideoView, path: String, canvas: Float): EditVideoInfo {
        val editVideoInfo = EditVideoInfo(mediaIndex.toString())
        val mediaBuilder = GlMediaItem.Builder()
            .setMediaId(mediaIndex.toString())
            .setMediaUri(Uri.parse(path))

        // A canvas of 0 means no canvas ratio: the item gets no config and canvasMode keeps its
        // default.
        if (canvas != 0f) {
            val config = GlFilterConfig.Builder().setCanvas(canvas).build()
            mediaBuilder.setConfig(config)
            editVideoInfo.infoConfig.canvasMode = canvas
        }

        editVideoInfo.mediaItem = mediaBuilder.build()
        editVideoInfo.path = path
        if (mediaIndex == 0) {
            editVideoInfo.isSelect = true
        }
        mediaIndex++
        videoView.addMediaSource(editVideoInfo.mediaItem)
        // The duration is looked up by id, so the item must be added to the view first.
        editVideoInfo.videoDuration = videoView.getDuration(editVideoInfo.id)

        return editVideoInfo
    }

    /**
     * 构建滤镜配置
     */
    fun buildFilterConfig(infoConfig: EditVideoInfo.EditVideoInfoConfig): GlFilterConfig {
        val builder = GlFilterConfig.Builder()
            .apply {
                // 裁剪时长
                if (infoConfig.cut_right_duration != 0.0) {
                    // Applied only when the right cut is nonzero; both bounds are truncated to
                    // Long, so 1500.9 becomes 1500.
                    setClipRange(
                        infoConfig.cut_left_duration.toLong(),
                        infoConfig.cut_right_duration.toLong()
                    )
                }

                // 裁剪区域
                infoConfig.tailorRect?.let { tailorRect ->
                    setCropRect(
                        tailorRect.left,
                        tailorRect.top,
                        tailorRect.width(),
                        tailorRect.height()
                    )
                }

                //滤镜
                infoConfig.filterMode?.apply {
                    setMagic(this)
                }

                //转场
                infoConfig.transitionMode?.apply {
                    setTransition(this)
                }

                // 旋转
                if (infoConfig.rotateMode != -1 && infoConfig.rotateMode != 0) {
                    // Both -1 and 0 count as no rotation.
                    setRotation(infoConfig.rotateMode)
                }

                // 画布比例
                if (infoConfig.canvasMode != 0f) {
                    setCanvas(infoConfig.canvasMode)
                }
                //视频背景
                if (infoConfig.bgLive) {
                    // A live background takes precedence, so bgBitmap is ignored whenever bgLive
                    // is true; bgVague feeds either case.
                    setLiveground(infoConfig.bgVague)
                } else {
                    //图片背景
                    infoConfig.bgBitmap?.apply {
                        setBackground(this, infoConfig.bgVague)
                    }
                }
                // 镜像
                if (infoConfig.rotateImageHorizontal) {
                    setFlipHorizontal(infoConfig.rotateImageHorizontal)
                }
                if (infoConfig.rotateImageVertical) {
                    setFlipVertical(infoConfig.rotateImageVertical)
                }


                // A null or empty list adds no text.
                infoConfig.textItemList?.let { textItemList ->
                   if(textItemList.isNotEmpty()) { addText(textItemList) }
                }

            }

        return builder.build()
    }

    /**
     * 更新 MediaItem 并应用滤镜
     */
    fun updateMediaItem(info: EditVideoInfo) {
        val mediaBuilder = GlMediaItem.Builder()
            .setMediaId(info.id)
            .setMediaUri(Uri.parse(info.path))

        // Without a stored config the rebuilt item carries no edits; the new item is stored on the
        // record only and is not passed to any view here.
        info.mediaGlFilterConfig?.let { config ->
            mediaBuilder.setConfig(config)
        }
        info.mediaItem = mediaBuilder.build()
    }

    /**
     * 重置媒体索引
     */
    fun resetMediaIndex() {
        mediaIndex = 0
    }
}
