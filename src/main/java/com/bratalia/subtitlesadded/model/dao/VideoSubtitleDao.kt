/*
 * Gives Room queries on the videoSubtitle table: list newest first, insert, update, delete by uuid
 * or all, count, and look up by uuid.
 */
package com.bratalia.subtitlesadded.model.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.bratalia.subtitlesadded.model.entity.VideoSubtitle
import java.util.UUID

@Dao
interface VideoSubtitleDao {
    @Query("SELECT * FROM videoSubtitle  ORDER BY date DESC")
    fun getAllSub(): MutableList<VideoSubtitle>?

    @Insert
    fun addSub(subtitle: VideoSubtitle)

    /**
     * Room finds the row by primary key id, so the object needs the id read back; a new object's
     * id 0 updates nothing.
     */
    @Transaction
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateSub(subtitle: VideoSubtitle)

    @Query("DELETE FROM videoSubtitle WHERE uuid = :uuid")
    fun delSub(uuid: UUID)

    @Query("SELECT count(id) FROM videoSubtitle")
    fun getSubCount():Int

    @Query("DELETE FROM videoSubtitle")//清空表中所有数据
    fun clearSub()

    /**
     * Returns null when no row has this uuid.
     */
    @Query("SELECT * FROM videoSubtitle WHERE uuid == :id" )
    fun getSub(id: UUID): VideoSubtitle?
}
