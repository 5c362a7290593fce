package com.bratalia.subtitlesadded.model

import android.content.Context
import com.bratalia.subtitlesadded.model.dao.VideoSubtitleDao

object DBRepository {
    lateinit var db: SubtitlesDB

    lateinit var subtitleDao: VideoSubtitleDao
    fun init(context: Context) {
        // Assigned at once (building the database opens nothing yet), so a DAO call right after
        // init cannot find them unset; calling it again reuses the same database.
        db = SubtitlesDB.getInstance(context)
        subtitleDao = db.subtitlesDao()
    }

}
