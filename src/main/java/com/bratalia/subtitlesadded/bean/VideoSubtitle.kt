/*
 * Groups one video's path and name with its list of subtitle entries.
 */
package com.bratalia.subtitlesadded.bean

class VideoSubtitle {
    var videoPath: String? = null
    var videoName: String? = null
    var subtitleList: List<VideoSubtitleData>? = null
}
