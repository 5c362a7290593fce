/*
 * Hosts the subtitle editor. It reads video paths and an optional UUID from the intent, loads the
 * videos into videoView after a one-second delay, and keeps the view model and subtitle panel in
 * step with playback through a ticker. mViewModel.loading serves as the shared playing flag: the
 * ticker, pause, start, completion and onStart all read or write it. Seeking goes through
 * SeekListener and saving through saveSubtitles. Export hands the text items to MediaKit, whose
 * listener opens ShareActivity when rendering completes.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import com.dalnolin.mediakit.MediaKit
import com.dalnolin.mediakit.timeline.VideoProgressController
import com.dalnolin.mediakit.render.filter.GlFilterListener
import com.dalnolin.mediakit.util.DialogHelper
import com.dalnolin.mediakit.util.VideoEditHelper
import com.dalnolin.mediakit.util.VideoFileManager
import com.dotools.umlibrary.UMPostUtils
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.base.AppBaseMVVMActivity
import com.bratalia.subtitlesadded.databinding.ActivityAddSubBinding
import com.bratalia.subtitlesadded.viewmodel.AddSubViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

class AddSubtitleActivity : AppBaseMVVMActivity<AddSubViewModel, ActivityAddSubBinding>() {

    private val progressTicker: Runnable = object : Runnable {
        override fun run() {
            // Each tick sends the same position to both the view model and the subtitle panel, so
            // the time display and the visible subtitles move together.
            val currentPosition = mDatabind.videoView.currentPosition
            mViewModel.setCurrentTime(currentPosition)
            mDatabind.subPanel.setVideoCurrentTime(currentPosition)

            // Ticks about every 16 ms (roughly one frame) only while the playing flag (loading) is
            // true; pausePlayback also removes pending ticks.
            val playing = mViewModel.loading.value!!
            if (playing) {
                postDelayed(this, 16)
            }
        }
    }

    /**
     * Stays null when the intent has no video_uuid; then no subtitles are loaded, and
     * saveSubtitles passes null to the view model.
     */
    private var videoUuid: UUID? = null

    private fun pausePlayback() {
        val videoCount: Int = mDatabind.videoView.mediaItemCount
        // Without any loaded media there is nothing to pause, so the playing flag is left unchanged.
        if (videoCount > 0) {
            removeCallbacks(progressTicker)
            mDatabind.videoView.pause()
            mViewModel.loading.value = false
        }
    }

    private fun startPlayback() {
        // The guard keeps a second ticker chain from being posted. Each posted ticker reschedules
        // itself, so two chains would both run while playing.
        if (!mDatabind.videoView.isPlaying) {

            mDatabind.videoView.start()
            post(progressTicker)
            mViewModel.loading.value = true
        }
    }

    private fun saveSubtitles() {
        val path = mDatabind.subPanel.getPath()
        // When the panel returns no path, nothing is saved and no error is shown.
        path?.let {
            mViewModel.saveSubtitles(videoUuid, path, mDatabind.subPanel.getListSubViewParams())
        }
    }

    override fun initData() {
        val videoPaths: ArrayList<String>? = intent.getStringArrayListExtra("video_path")
        // onBackPressed only shows a confirm dialog, so initialisation continues; the delayed
        // block below checks the list again. The loading dialog, which only that block dismisses,
        // is shown only when there is a video to load.
        if (videoPaths == null || videoPaths.isEmpty()) {
            Toast.makeText(applicationContext, "加载视频出错了", Toast.LENGTH_SHORT).show()
            onBackPressed()
        } else {
            DialogHelper.showMessage(this, "视频正在加载中...")
        }

        val binding = mDatabind

        binding.toolbar.setNavigationOnClickListener { v -> onBackPressed() }
        binding.setHandler(EditorActions())
        binding.viewModel = mViewModel
        // videoView
        val videoView = binding.videoView
        videoView.setVolume(1f)
        // On completion the flag takes the view's current playing state; once it is false, the
        // ticker stops at its next run.
        videoView.setOnCompletionListener { view ->
            mViewModel.loading.setValue(
                view.isPlaying
            )
        }
        // After the toast, back is pressed a second later, which opens the exit confirmation
        // rather than closing at once.
        videoView.setOnErrorListener { view, i ->
            Toast.makeText(applicationContext, "加载视频出错了", Toast.LENGTH_SHORT).show()
            videoView.postDelayed(
                { onBackPressed() }, 1000
            )
        }
        val panel = binding.subPanel
        panel.setSubViewGroup(binding.subtitleContainer)
        // Subtitles loaded by loadSubtitles arrive here and are applied to the panel as its
        // configuration.
        mViewModel.subtitleListData.observe(this) {
            binding.subPanel.setConfig(it)
        }

        val videoUuidString = intent.getStringExtra("video_uuid")
        // UUID.fromString throws IllegalArgumentException for a malformed string, so the extra
        // must be a valid UUID.
        if (videoUuidString != null) {
            videoUuid = UUID.fromString(videoUuidString)
        }

        // The block runs one second after initialisation and only for a non-empty list. Videos are
        // added in list order, then duration, position and size are read from the view. The panel
        // gets the first path, saved subtitles load and the loading dialog closes.
        postDelayed({
            if (videoPaths != null && !videoPaths.isEmpty()) {
                for (i in videoPaths.indices) {
                    val editVideoInfo = VideoEditHelper.createEditVideoInfo(
                        videoView, videoPaths[i], 0f
                    )
                    mViewModel.addVideo(editVideoInfo)
                }

                mViewModel.setTotalDuration(videoView.duration)
                mViewModel.setCurrentTime(videoView.currentPosition)

                // Width and height are the ones the view reports for key "0", and they are paired
                // with the first path below.
                val videoWidth = videoView.getWidth("0")
                val videoHeight = videoView.getHeight("0")

                panel.setVideoSource(videoPaths[0], videoWidth, videoHeight, videoView.duration)
                panel.setVideoProgressSeekListener(SeekListener())

                videoUuid?.let { mViewModel.loadSubtitles(it) }
                DialogHelper.dismissDialog()
            }
        }, 1000)
    }

    override fun getLayoutId(): Int {
            // Setting ADJUST_PAN here, as a side effect of supplying the layout, makes the window
            // pan to a focused field instead of resizing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            return R.layout.activity_add_sub
        }

    override fun onBackPressed() {
        // Every back path, including the toolbar and the error handler, goes through this dialog.
        // Confirming saves the subtitles and waits 800 ms before refreshing shared data and
        // finishing; cancelling leaves the editor open.
        DialogHelper.showConfirmDialog(
            this,
            false,
            "退出",
            "确认退出编辑吗?",
            object : DialogHelper.ConfirmListener {
                override fun onConfirm() {
                    saveSubtitles()
                    postDelayed({
                        appViewModel.notifyDataChanged()
                        finish()
                    }, 800)

                }

                override fun onCancel() {}
            })
    }

    private inner class SeekListener : VideoProgressController.VideoProgressSeekListener {
        /**
         * Playback is paused as the drag begins, so the ticker cannot overwrite the dragged time;
         * the video itself only moves in onSeekCommit.
         */
        override fun onSeekBegin(time: Long) {
            pausePlayback()
            mViewModel.setCurrentTime(time)
            mDatabind.subPanel.updateBubbleVisibility(time)
        }

        override fun onSeekCommit(position: Long) {
            mViewModel.setCurrentTime(position)
            mDatabind.videoView.seekTo(position)
            mDatabind.subPanel.updateBubbleVisibility(position)
        }
    }

    inner class EditorActions {
        fun onPlayToggle(view: View) {
            if (mDatabind.videoView.isPlaying) {
                pausePlayback()
            } else {
                startPlayback()
            }
        }

        fun onEmptyClick(view: View) {}
        fun onExportClick(view: View) {
            UMPostUtils.onEvent(applicationContext, "edit_export_click")
            // The output name is the current time, to the second, plus .mp4 inside the save
            // directory, which is created first if needed.
            val timeFormat = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
            val currentTime = Calendar.getInstance().time

            VideoFileManager.ensureDirectory(VideoFileManager.getSaveDir())
            val outPath: String =
                VideoFileManager.getSaveDir() + timeFormat.format(currentTime) + ".mp4"
            Log.e("TextItemConfig", "outPath=$outPath")

            // Export runs only when updateTextItems returns true for the panel's text items;
            // otherwise a toast reports the save failure.
            val hasText =
                mViewModel.updateTextItems(0, mDatabind.subPanel.getListTextItem())
            if (hasText) {
                pausePlayback()

                val message = resources.getString(R.string.exporting)
                // The dialog's button cancels the render, deletes the partial output file and
                // closes the dialog. It disables itself first, so a second tap does nothing.
                val bar = DialogHelper.showProgressDialog(
                    this@AddSubtitleActivity,
                    true,
                    message
                ) { view ->
                    view.isEnabled = false
                    MediaKit.instance(applicationContext).cancel()
                    VideoFileManager.deleteFileAndScan(
                        applicationContext,
                        outPath
                    )
                    DialogHelper.dismissDialog()
                }
                MediaKit.instance(applicationContext)
                    .addRenderListener(
                        ExportFilterListener(
                            bar,
                            this@AddSubtitleActivity,
                            outPath
                        )
                    )
                MediaKit.instance(applicationContext).setFilter(
                    mViewModel.buildMediaItems(),
                    outPath
                )
            } else {
                Toast.makeText(applicationContext, "字幕保存失败", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Cancel and failure callbacks move to the UI thread with runOnUiThread, completion is
         * deferred through postDelayed, and progress writes the bar directly. Every outcome except
         * progress clears MediaKit's render listeners and dismisses the dialog.
         */
        private inner class ExportFilterListener(
            private val bar: ProgressBar,
            private val activity: AddSubtitleActivity,
            private val outPath: String
        ) :
            GlFilterListener {

            override fun onCompleted() {
                // Subtitles are saved first. After a one-second delay, shared data is refreshed,
                // ShareActivity opens with the exported path and this screen finishes.
                activity.saveSubtitles()
                activity.postDelayed(
                    {
                        activity.appViewModel.notifyDataChanged()
                        MediaKit.instance(activity.applicationContext).clearRenderListeners()
                        DialogHelper.dismissDialog()

                        val intent = Intent(activity.applicationContext, ShareActivity::class.java)
                        intent.putExtra("video_path", outPath)
                        activity.startActivity(intent)
                        activity.finish()
                    },
                    1000
                )
            }

            override fun onCanceled() {
                activity.runOnUiThread {
                    MediaKit.instance(activity.applicationContext).clearRenderListeners()
                    DialogHelper.dismissDialog()
                }
            }

            override fun onFailed(exception: Exception?) {
                activity.runOnUiThread {
                    Toast.makeText(
                        activity.applicationContext,
                        "字幕保存失败",
                        Toast.LENGTH_SHORT
                    ).show()
                    MediaKit.instance(activity.applicationContext).clearRenderListeners()
                    DialogHelper.dismissDialog()
                }
            }

            override fun onProgress(progress: Double) {
                // Progress is multiplied by 100 and truncated, so 0.375 becomes 37.
                bar.progress = (progress * 100f).toInt()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        mDatabind.videoView.onStart()
        // Keeps the playing flag in line with the view's real state after restart.
        mViewModel.loading.setValue(
            mDatabind.videoView.isPlaying
        )
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
    }

    override fun onStop() {
        super.onStop()
        // Pausing first removes pending ticks and clears the playing flag before the view stops.
        pausePlayback()
        mDatabind.videoView.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown cancels any export still running, drops the render listeners that hold this
        // activity, then resets VideoEditHelper's media index.
        mDatabind.videoView.clearMediaSource()
        MediaKit.instance(applicationContext).cancel()
        MediaKit.instance(applicationContext).clearRenderListeners()
        VideoEditHelper.resetMediaIndex()
    }
}
