/*
 * Pairs a display name with a text animation type in an observable bean.
 */
package com.bratalia.subtitlesadded.bean.sub

import com.dalnolin.mediakit.render.text.GlTextAnimationType
import com.bratalia.base.BaseObservableBean

class PanelAnimationBean(
    val name: String,
    val type: GlTextAnimationType
) : BaseObservableBean()
