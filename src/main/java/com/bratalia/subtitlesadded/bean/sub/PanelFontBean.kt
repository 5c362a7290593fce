package com.bratalia.subtitlesadded.bean.sub

import android.graphics.Typeface
import com.bratalia.base.BaseObservableBean

/**
 * One selectable font; path and typeface are both nullable. The typeface is a native handle, so
 * it stays out of a draft's JSON and a font read back from one has none.
 */
class PanelFontBean(val name: String, val path: String?, @Transient val typeface: Typeface?) : BaseObservableBean()
