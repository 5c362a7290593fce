/*
 * Collects picker constants and MIME helpers. The type codes and image MIME strings live in the
 * companion, are mirrored by instance getters, and are reached through the shared instance. The
 * helpers classify MIME strings by prefix or exact match, guess an image MIME from a file name,
 * and test URI schemes and aspect ratios.
 */
package com.dalnolin.mediakit.picker

import android.text.TextUtils
import java.io.File

class PickerDefaults {
    val typeAll: Int
        get() = TYPE_ALL
    val typeImage: Int
        get() = TYPE_IMAGE
    val typeVideo: Int
        get() = TYPE_VIDEO
    val mimeJpeg: String
        get() = MIME_JPEG
    val mimeBmp: String
        get() = MIME_BMP
    val mimeWebp: String
        get() = MIME_WEBP

    /**
     * Builds "image/" plus the text after the last dot of the file name, so "/a/b/photo.png" gives
     * "image/png". A name without a dot gives "image/jpeg", and a null or empty path or any
     * exception returns MIME_JPEG.
     */
    fun getMimeTypeFromFile(path: String?): String {

        try {
            if (!TextUtils.isEmpty(path)) {
                val file = File(path)
                val name = file.name

                val lastIndexOf = name.lastIndexOf(".")
                val mimeType = if(lastIndexOf == -1){
                    "jpeg"
                }else{
                    name.substring(lastIndexOf+1)
                }
                return "image/$mimeType"
            }
        }catch (e : Exception){
            e.printStackTrace()
            return MIME_JPEG
        }
        return MIME_JPEG
    }

    fun isContentUri(url: String): Boolean {
        // An empty url returns false.
        return if (!TextUtils.isEmpty(url)) url.startsWith("content://") else false
    }

    /**
     * Matches only the two exact casings listed, so "image/Gif" returns false.
     */
    fun isGif(mimeType: String?): Boolean{
        return mimeType != null && (mimeType == "image/gif" || mimeType == "image/GIF")
    }
    fun isImage(mimeType: String?): Boolean{
        return mimeType != null && mimeType.startsWith(IMAGE_PREFIX)
    }

    fun isVideo(mimeType: String?): Boolean{
        return mimeType != null && mimeType.startsWith(VIDEO_PREFIX)
    }

    fun videoMimeTypes(): List<String> {
        return listOf("video/mp4", "video/3gpp", "video/x-matroska", "video/webm", "video/quicktime", "video/avi")
    }

    /**
     * True when height exceeds three times width: 100×301 counts as long, but 100×300 does not.
     */
    fun isLongImage(width :Int, height: Int):Boolean{
        return (height) > (3 * width)
    }

    companion object {
        /**
         * These values are what PickerConfig's mediaType default reads.
         */
        const val TYPE_ALL = 0 // 图片和视频都有
        const val TYPE_IMAGE = 1 // 图片
        const val TYPE_VIDEO = 2 // 视频

        const val MIME_JPEG = "image/jpeg" // 图片
        const val MIME_BMP = "image/bmp" // 图片
        const val MIME_WEBP = "image/webp" // 图片

        const val IMAGE_PREFIX = "image"
        const val VIDEO_PREFIX = "video"

        val instance = PickerDefaults()
    }
}
