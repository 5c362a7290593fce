/*
 * Turns Date into epoch milliseconds and UUID into its string form, and back, so Room can store
 * both; null maps to null.
 */
package com.bratalia.subtitlesadded.model

import androidx.room.TypeConverter
import java.util.Date
import java.util.UUID

class TypeConvertUtil {

    @TypeConverter
    fun fromDate(value: Date?): Long? {
        return value?.time
    }

    @TypeConverter
    fun stringToUUID(value:String?):UUID?{ return value?.let { UUID.fromString(it) }}

    @TypeConverter
    fun toDate(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun uuidToString(uuid: UUID?): String? {
        return uuid?.toString()
    }

}
