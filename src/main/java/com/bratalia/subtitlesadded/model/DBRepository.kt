package com.bratalia.subtitlesadded.model

import android.content.Context
import com.bratalia.subtitlesadded.model.dao.VideoSubtitleDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DBRepository {
    lateinit var db: SubtitlesDB
    private val repoScope = CoroutineScope(Dispatchers.IO)

    lateinit var subtitleDao: VideoSubtitleDao
    fun init(context: Context) {
        // Both properties are assigned on an IO thread, so reading them right after init returns
        // may throw.
        repoScope.launch {
            db = SubtitlesDB.getInstance(context)
            subtitleDao = db.subtitlesDao()
        }
    }

}
