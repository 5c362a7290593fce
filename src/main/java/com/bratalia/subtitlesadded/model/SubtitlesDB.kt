/*
 * Declares the Room database over the videoSubtitle table, with Date and UUID columns stored
 * through TypeConvertUtil, and hands out one shared instance.
 */
package com.bratalia.subtitlesadded.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.bratalia.subtitlesadded.model.dao.VideoSubtitleDao
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle

@Database(entities = [VideoSubtitle::class], version = 1, exportSchema = false)
@TypeConverters(TypeConvertUtil::class)
abstract class SubtitlesDB : RoomDatabase() {
    abstract fun subtitlesDao(): VideoSubtitleDao

    companion object {
        @Volatile
        private var INSTANCE: SubtitlesDB? = null

        /**
         * Locking on the companion lets concurrent first calls build only one database; later
         * calls return the cached instance and ignore the context passed in.
         */
        fun getInstance(context: Context): SubtitlesDB = synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, SubtitlesDB::class.java, "subtitles_db")
                .fallbackToDestructiveMigration() // 数据库升级异常之后进行重建，而不是崩溃
                .build()
                .also { INSTANCE = it }
        }
    }
}
