/*
 * Holds one color, kept as a string, in an observable bean.
 */
package com.bratalia.subtitlesadded.bean.sub

import com.bratalia.base.BaseObservableBean

class PanelColorBean(val color: String) : BaseObservableBean()
