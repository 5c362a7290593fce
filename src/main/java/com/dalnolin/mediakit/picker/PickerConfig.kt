/*
 * Holds the picker's options as mutable internal fields with defaults, set through chained setters
 * that each return the same instance. Only maxCount, callback, single mode, media type, MIME types
 * and crop have setters, so the other fields keep their defaults unless they are set from inside
 * the module.
 */
package com.dalnolin.mediakit.picker

class PickerConfig {
    /**
     * 每页显示的内容数量
     */
    internal var pageSize: Int = 10

    /**
     * 最大选择数量
     */
    internal var maxCount: Int = 9

    /**
     * 支持选择的类型: 视频 图片 全部
     */
    internal var mediaType: Int = PickerDefaults.instance.typeVideo

    /**
     * 是否显示拍摄按钮，默认不显示
     */
    internal var showCamera: Boolean = false

    /**
     * 单选还是多选，默认多选
     */
    internal var isSingleSelect: Boolean = false

    /**
     * 最少选择数量
     */
    internal var minCount: Int = 1

    /**
     * 支持的MIME类型，空表示不限
     */
    internal var mimeTypes: List<String> = emptyList()

    /**
     * 视频时长限制
     */
    internal var durationLimit: Long = 0

    /**
     * 大小限制
     */
    internal var sizeLimit: Long = 0

    /**
     * 列表显示列数
     */
    internal var spanCount: Int = 0

    /**
     * 是否可裁剪
     */
    internal var crop: Boolean = false



    /**
     * 结果回调
     */
    internal var callback: PickCallback? = null

    fun setMaxCount(maxCount: Int): PickerConfig {
        this.maxCount = maxCount
        return this
    }

    fun setCallback(callback: PickCallback?): PickerConfig {
        this.callback = callback
        return this
    }

    fun setSingleMode(single: Boolean): PickerConfig {
        this.isSingleSelect = single
        return this
    }

    fun setVideoOnly(videoOnly: Boolean): PickerConfig {
        // Passing true selects TYPE_VIDEO and passing false widens to TYPE_ALL rather than
        // restoring an earlier value, so this setter can never choose images alone.
        this.mediaType = if (videoOnly) PickerDefaults.TYPE_VIDEO else PickerDefaults.TYPE_ALL
        return this
    }

    fun setMimeTypes(mimeTypes: List<String>): PickerConfig {
        this.mimeTypes = mimeTypes
        return this
    }

    fun setCrop(crop: Boolean): PickerConfig {
        this.crop = crop
        return this
    }
}
