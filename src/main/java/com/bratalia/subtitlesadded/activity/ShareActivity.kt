/*
 * Shows a saved video and lets the user rename, share or play it. initViews reads the "video_path"
 * extra, fills the view model's path, size label and display name, and asks VideoFileManager to
 * scan the file. The data-bound layout reads those values and routes taps to ShareClickHandler.
 * Renaming goes through an input dialog whose RenameCallback moves the file, updates the path and
 * name, and asks appViewModel to reload the works.
 */
package com.bratalia.subtitlesadded.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.dalnolin.mediakit.util.DialogHelper
import com.dalnolin.mediakit.util.FileSizeUtil
import com.dalnolin.mediakit.util.ShareHelper
import com.dalnolin.mediakit.util.VideoFileManager
import com.dotools.umlibrary.UMPostUtils
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.base.AppBaseMVVMActivity
import com.bratalia.subtitlesadded.databinding.ActivityShareBinding
import com.bratalia.subtitlesadded.viewmodel.ShareViewModel
import java.io.File

class ShareActivity : AppBaseMVVMActivity<ShareViewModel, ActivityShareBinding>() {

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        UMPostUtils.onEvent(applicationContext, "save_show")
        mDatabind.setViewModel(mViewModel)
        mDatabind.setHandler(ShareClickHandler())

        // Without the extra there is nothing to show, so the screen closes at once and leaves
        // every view-model value unset.
        val videoPath = intent.getStringExtra("video_path")

        if (videoPath == null) {
            finish()
            return
        }

        mViewModel.path.value = videoPath
        val size = FileSizeUtil.getFormattedFileSize(videoPath)
        mViewModel.uri.value = "大小:${size}"
        // The display name is the last path segment minus its final four characters, e.g.
        // "/dir/clip.mp4" gives "clip".
        val segments = videoPath.split("/")
        var name = segments[segments.size-1]
        name = name.substring(0, name.length-4)
        mViewModel.name.value = name
        VideoFileManager.scanFile(applicationContext, videoPath)
    }

    override fun onDestroy() {
        super.onDestroy()
        appViewModel.release()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_share
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }

    inner class ShareClickHandler {

        fun onBackClick(v: View) {
            onBackPressed()
        }

        fun onRenameClick(v: View) {
            UMPostUtils.onEvent(applicationContext, "save_rename_click")
            // The !! relies on initViews having set name, which only happens when the path extra
            // was present.
            val name = mViewModel.name.value!!
            DialogHelper.showInputDialog(this@ShareActivity, name, RenameCallback(this@ShareActivity))
        }

        fun onShareClick(v: View) {
            UMPostUtils.onEvent(applicationContext, "save_share_click")
            val path = mViewModel.path.value!!
            ShareHelper.share(this@ShareActivity, path)
        }

        fun onPlayClick(v: View) {
            val intent = Intent(applicationContext, VideoPlayActivity::class.java)
            val path = mViewModel.path.value!!
            intent.putExtra("video_path", path)
            this@ShareActivity.startActivity(intent)
        }

        /**
         * The dialog stays open on every failure (empty input, a taken name or a failed rename) so
         * the user can retry; only success or cancel dismisses it.
         */
        inner class RenameCallback(private val activity: ShareActivity): DialogHelper.InputListener {

            override fun onConfirm(value: String) {
                if (value.isNotEmpty()) {
                    val path = activity.mViewModel.path.value!!
                    // The suffix is the text after the last dot in the whole path, and the new
                    // file always goes in the save directory, e.g. value "trip" with
                    // ".../clip.mp4" gives getSaveDir() + "trip.mp4".
                    val parts = path.split(".")
                    val suffix = parts[parts.size - 1]
                    val destPath = VideoFileManager.getSaveDir() + value + "." + suffix
                    // A taken name is refused before any rename, so an existing file is never used
                    // as the destination.
                    if (File(destPath).exists()) {
                        Toast.makeText(this.activity.applicationContext, "名称已存在", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // The view model is updated before the dialog closes, so the bound layout
                    // already shows the new name; the works list is then reloaded.
                    if (VideoFileManager.renameFile(activity.applicationContext, path, destPath)) {
                        activity.mViewModel.path.value = destPath
                        activity.mViewModel.name.value = value
                        DialogHelper.dismissDialog()
                        activity.appViewModel.loadWorks()
                    } else {
                        Toast.makeText(this.activity.applicationContext, "重命名失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this.activity.applicationContext, "请输入名称", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onCancel() {
                DialogHelper.dismissDialog()
            }
        }
    }
}
