/*
 * Hands a video file to other apps through the system share chooser.
 */
package com.dalnolin.mediakit.util

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

object ShareHelper {

    /**
     * Shares the file through the app's FileProvider in a chooser.
     */
    fun share(activity: Activity, path: String) {
        // The authority is the package name plus ".fileprovider", so a FileProvider with that
        // authority must be declared. getUriForFile throws IllegalArgumentException for a file
        // outside its configured paths.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", File(path))
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, "分享"))
    }
}
