/*
 * Builds a MediaStore Files query from the picker config, runs it synchronously on the calling
 * thread and passes the rows to the callback as MediaData. The selection and its arguments are
 * built side by side, so each ? matches one argument in order. Instances are shared through
 * getInstance.
 */
package com.dalnolin.mediakit.selector

import android.annotation.SuppressLint
import android.content.Context
import android.provider.MediaStore
import com.bratalia.subtitlesadded.select.MediaData
import com.dalnolin.mediakit.picker.PickerDefaults
import com.dalnolin.mediakit.picker.PickerLauncher
import com.dalnolin.mediakit.picker.ResultCallback

/**
 * Reads the device's media from the MediaStore for the current picker config.
 */
class MediaLoader private constructor(private val context: Context) {

    /**
     * Queries the config's media type and MIME types, newest first; page -1 loads everything,
     * otherwise one page of config.pageSize rows.
     */
    fun loadMedia(page: Int, callback: ResultCallback) {
        // A null config means all images and videos, no MIME filter and pages of 10.
        val config = PickerLauncher.INSTANCE.config
        val selection = StringBuilder()
        val args = ArrayList<String>()
        val mediaType = config?.mediaType ?: PickerDefaults.TYPE_ALL
        if (mediaType == PickerDefaults.TYPE_ALL) {
            selection.append("(${MediaStore.Files.FileColumns.MEDIA_TYPE}=? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=?)")
            args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            args.add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
        } else {
            selection.append("${MediaStore.Files.FileColumns.MEDIA_TYPE}=?")
            // Any type other than all or video selects images.
            args.add(
                if (mediaType == PickerDefaults.TYPE_VIDEO) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
                else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString()
            )
        }
        val mimeTypes = config?.mimeTypes ?: emptyList()
        if (mimeTypes.isNotEmpty()) {
            selection.append(" AND ${MediaStore.Files.FileColumns.MIME_TYPE} IN (")
            // One placeholder per MIME type: two types give IN (?,?).
            selection.append(mimeTypes.joinToString(",") { "?" })
            selection.append(")")
            args.addAll(mimeTypes)
        }
        var sortOrder = "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
        if (page >= 0) {
            val size = config?.pageSize ?: 10
            // The limit is carried on the sort order: page 2 with size 10 adds LIMIT 10 OFFSET 20,
            // and a negative page reads every row.
            sortOrder += " LIMIT $size OFFSET ${page * size}"
        }
        // The column order here determines the cursor indices 0 to 4 read below.
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION
        )
        val list = ArrayList<MediaData>()
        try {
            // A null cursor adds nothing, so the callback gets an empty list.
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                projection, selection.toString(), args.toTypedArray(), sortOrder
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Null strings become empty strings.
                    list.add(
                        MediaData(
                            cursor.getLong(0),
                            cursor.getString(1) ?: "",
                            cursor.getString(2) ?: "",
                            cursor.getString(3) ?: "",
                            cursor.getLong(4)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure goes to onError, with an empty message when it has none, and onResult is
            // then not called.
            callback.onError(e.message ?: "")
            return
        }
        callback.onResult(list)
    }

    companion object {
        /**
         * The instance holds only the application context.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: MediaLoader? = null

        fun getInstance(context: Context): MediaLoader {
            // Double-checked locking on the volatile field creates at most one instance; later
            // calls ignore their context.
            return instance ?: synchronized(MediaLoader::class.java) {
                instance ?: MediaLoader(context.applicationContext).also { instance = it }
            }
        }
    }
}
