/*
 * One subtitle entry: a time value paired with its text, both nullable.
 */
package com.bratalia.subtitlesadded.bean

class VideoSubtitleData {
    var time: Long? = null
    var text: String? = null
}
