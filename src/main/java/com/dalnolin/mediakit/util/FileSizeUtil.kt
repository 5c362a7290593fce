package com.dalnolin.mediakit.util

import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File
import java.text.DecimalFormat

/**
 * 文件管理工具类
 */
object FileSizeUtil {
    /**
     * 转换文件大小
     * @param size     文件长度
     * @return 格式化后的大小
     */
    fun formatSize(size: Long): String {
        // Pattern "#.00" drops the leading zero below one: 512 bytes gives "512.00B", 0.5 KB would
        // print ".50KB".
        val df = DecimalFormat("#.00")
        val fileSizeString: String
        // Zero is returned early as "0B" rather than ".00B".
        if (size == 0L) {
            return "0B"
        }
        fileSizeString = if (size < 1024) {
            df.format(size.toDouble()) + "B"
        } else if (size < 1048576) {
            df.format((size.toDouble()) / 1024) + "KB"
        } else if (size < 1073741824) {
            df.format((size.toDouble()) / 1048576) + "MB"
        } else {
            df.format((size.toDouble()) / 1073741824) + "GB"
        }
        return fileSizeString
    }

    /**
     * 获取文件或文件夹大小
     * @param filePath     文件路径
     * @return 格式化后的大小，失败时为空字符串
     */
    fun getFormattedFileSize(filePath: String): String {
        val f = File(filePath)
        try {
            // Missing files count as zero; errors, including a directory that cannot be listed,
            // yield an empty string.
            return formatSize(if (f.isDirectory) getDirectorySize(f) else getFileLength(f))
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("获取文件大小", "获取失败!")
        }
        return ""
    }

    /**
     * 获取文件大小
     * @param file 文件
     * @return 文件大小
     */
    fun getFileLength(file: File): Long {
        // 判断文件是否存在
        return if (file.exists()) {
            //如果存在，则返回文件大小
            file.length()
        } else 0
    }

    /**
     * 获取文件夹大小
     * @param file 文件夹
     * @return 文件夹大小
     */
    private fun getDirectorySize(file: File): Long {
        //列出所有的文件
        val listFiles = file.listFiles()
        var length: Long = 0
        // listFiles returns null for unreadable directories; the forced unwrap throws and is
        // caught by the caller.
        for (f in listFiles!!) {
            length += if (f.isDirectory) {
                getDirectorySize(f) //如果是文件夹，则递归查询文件夹大小
            } else {
                getFileLength(f) //将文件大小进行相加
            }
        }
        return length
    }

    /**
     * 获取视频时长
     * @param videoPath     视频地址
     * @return 时长（毫秒），失败时为 0
     */
    fun getVideoDuration(videoPath: String): Long {
        var duration = 0L
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoPath)
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing duration or a parse failure leaves the result at zero; the retriever is
            // released either way.
            duration = durationStr!!.toLong()
        } catch (e: Exception) {
        } finally {
            mmr.release()
        }
        return duration
    }
}
