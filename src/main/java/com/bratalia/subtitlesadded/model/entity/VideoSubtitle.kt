package com.bratalia.subtitlesadded.model.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.Date
import java.util.UUID

@Entity(tableName = "videoSubtitle", indices = [Index(value = ["uuid"], unique = true)])
data class VideoSubtitle (
    @ColumnInfo(name = "name") var name: String,
    @ColumnInfo(name = "path") var path: String,
    @ColumnInfo(name = "json") var json: String,
    @ColumnInfo(name = "date") var date: Date,
    @ColumnInfo(name = "uuid") var uuid: UUID = UUID.randomUUID()
) : Serializable {

    /**
     * Outside the constructor, so copy and equals skip it; inserting 0 lets SQLite assign the next
     * id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int = 0

}
