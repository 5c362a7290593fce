/*
 * Manages exported videos kept in a fixed SubtitleAdd folder under DCIM on external storage:
 * listing its mp4 files newest first as VideoMediaData, deleting and renaming files, and asking
 * the media scanner to refresh entries afterwards. listVideoFiles sorts with
 * ModifiedTimeComparator and builds each entry through createVideoData, which reads duration and
 * size via FileSizeUtil. Most failures are caught and printed rather than thrown, so callers see
 * them only as a false result, a shorter list or missing fields.
 */
package com.dalnolin.mediakit.util

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.bratalia.subtitlesadded.bean.VideoMediaData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object VideoFileManager {

    /**
     * Computed once when the object is first used; the trailing separator lets a file name be
     * appended directly.
     */
    private val saveDir = Environment.getExternalStorageDirectory().path +
            File.separator + "DCIM" + File.separator + "SubtitleAdd" + File.separator

    /**
     * Produces dot-separated year, month, day, hour, minute and second for fileCreateTime.
     */
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")

    fun ensureDirectory(path: String) {
        val dir = File(path)
        if (!dir.exists()) {
            // Also creates missing parent folders; the result is not checked.
            dir.mkdirs()
        }
    }

    fun deleteFileAndScan(context: Context, filePath: String): Boolean {
        val file = File(filePath)
        // Only a regular file is deleted; a missing path or a directory reports true without
        // deleting anything.
        val success = if (file.isFile && file.exists()) {
            file.delete()
        } else {
            true // 文件不存在也算成功
        }

        try {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            // The broadcast names the save folder, with a FileProvider content URI on Android 7
            // and later, while scanFile below names the deleted path itself.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider",
                    File(saveDir)
                )
            } else {
                Uri.fromFile(File(saveDir))
            }
            intent.data = uri
            context.sendBroadcast(intent)
            scanFile(context, filePath)
        } catch (e: Exception) {
            // A failed broadcast or scan is only printed and does not change the returned result.
            e.printStackTrace()
        }
        return success
    }

    fun fileExists(path: String): Boolean {
        return File(path).exists()
    }

    private fun removeExtension(s: String): String {
        if (s.isEmpty()) return s
        // Cuts at the last dot, so "a.b.mp4" becomes "a.b".
        val index = s.lastIndexOf('.')
        // Cuts at the last dot, so "clip" stays unchanged and ".mp4" becomes an empty name.
        return if (index > -1 && index < s.length) {
            s.substring(0, index)
        } else {
            s
        }
    }

    private fun getFileName(s: String?): String {
        if (s.isNullOrEmpty()) return ""
        val parts = s.split("/".toRegex()).toTypedArray()
        // Takes the last segment, so "/storage/x/clip.mp4" gives "clip.mp4".
        return if (parts.isNotEmpty()) parts[parts.size - 1] else ""
    }

    fun getSaveDir(): String {
        return saveDir
    }

    fun listVideoFiles(): ArrayList<VideoMediaData> {
        val videoList = ArrayList<VideoMediaData>()

        val fileFolder = File(saveDir)
        // A missing folder is not created here; the result is just empty.
        if (!fileFolder.exists()) {
            Log.e("录屏", "文件夹不存在")
            return videoList
        }

        val files = fileFolder.listFiles() ?: return videoList

        // 按修改时间降序排序
        try {
            // If sorting fails, the files keep the order listFiles returned.
            files.sortWith(ModifiedTimeComparator())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        for (file in files) {
            try {
                if (!file.isDirectory) {
                    // Trimming and lowercasing let a name like "Clip.MP4 " still match.
                    val fileName = file.name.trim { it <= ' ' }.lowercase(Locale.getDefault())
                    if (fileName.endsWith(".mp4")) {
                        val path = file.path
                        val videoData = createVideoData(path)
                        // The last-modified time stands in for the creation time.
                        videoData.fileCreateTime = dateFormat.format(Date(file.lastModified()))
                        videoList.add(videoData)
                    }
                }
            } catch (e: Exception) {
                // A failure on one file skips only that file.
                e.printStackTrace()
            }
        }

        return videoList
    }

    fun createVideoData(path: String): VideoMediaData {
        val videoData = VideoMediaData()
        videoData.path = path
        videoData.fileName = removeExtension(getFileName(path))
        val duration = FileSizeUtil.getVideoDuration(path)
        videoData.duration = duration
        // Size is read only for a positive duration, and an empty result from a failed size read
        // is skipped too, leaving the VideoMediaData default.
        if (duration > 0) {
            val size = FileSizeUtil.getFormattedFileSize(path)
            if (size != "") {
                videoData.setSize(size)
            }
        }
        return videoData
    }

    /**
     * 刷新媒体库
     * @param context 上下文
     * @param filePath 文件路径
     */
    fun scanFile(context: Context, filePath: String) {
        // Null MIME types and no callback; the scan runs asynchronously.
        MediaScannerConnection.scanFile(context, arrayOf(filePath), null, null)
    }

    /**
     * 重命名文件
     * @param context 上下文
     * @param oldPath 原文件路径
     * @param newPath 新文件路径
     * @return 是否重命名成功
     */
    fun renameFile(context: Context, oldPath: String, newPath: String): Boolean {
        return try {
            val oldFile = File(oldPath)
            if (oldFile.exists() && oldFile.renameTo(File(newPath))) {
                // 更新媒体库
                scanFile(context, oldPath)
                // The old path is scanned so its stale entry goes away, the new one so it appears.
                scanFile(context, newPath)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 按照文件修改时间倒序排序
     */
    class ModifiedTimeComparator : Comparator<File> {
        override fun compare(file1: File?, file2: File?): Int {
            // Newest first; equal times compare as equal.
            return file2!!.lastModified().compareTo(file1!!.lastModified())
        }
    }
}
