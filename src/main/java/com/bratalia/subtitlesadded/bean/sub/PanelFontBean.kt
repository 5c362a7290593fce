package com.bratalia.subtitlesadded.bean.sub

import android.graphics.Typeface
import com.bratalia.base.BaseObservableBean

/**
 * One selectable font; path and typeface are both nullable.
 */
class PanelFontBean(val name: String, val path: String?, val typeface: Typeface?) : BaseObservableBean()
