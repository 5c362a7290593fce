/*
 * Plays the video named by the "video_path" extra with ExoPlayer. initBinding inflates the
 * data-bound layout and calls initViews, which creates the player on first use. Later intents that
 * arrive through onNewIntent append their video to the same player's playlist. Two listeners show
 * a toast on playback errors and switch to landscape for wide videos. onPause pauses the view and
 * the player, and onDestroy detaches both listeners before releasing the player.
 */
package com.bratalia.subtitlesadded.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.dotools.umlibrary.UMPostUtils
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.video.VideoListener
import com.bratalia.base.BaseActivity
import com.bratalia.subtitlesadded.R
import com.bratalia.subtitlesadded.databinding.ActivityVideoPlayBinding

class VideoPlayActivity : BaseActivity() {

    private lateinit var mDataBind: ActivityVideoPlayBinding
    private var player: SimpleExoPlayer? = null

    inner class PlayerEventListener: Player.EventListener {
        /**
         * Only a toast is shown; the player is not reset or retried here.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            Toast.makeText(applicationContext, "播放失败了", Toast.LENGTH_SHORT).show()
        }
    }
    private val playerListener = PlayerEventListener()

    inner class VideoSizeListener: VideoListener {
        override fun onVideoSizeChanged(
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
            // A width at least equal to the height forces landscape, e.g. 1920x1080 or a square
            // 720x720. A 1080x1920 video leaves the orientation unchanged, and nothing here
            // switches back to portrait.
            if (width >= height) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }
    private val videoSizeListener = VideoSizeListener()

    fun onCloseClick(v: View) {
        finish()
    }

    override fun initBinding() {
        // The layout is inflated through data binding so that mDataBind exists before initViews
        // reads playerView and imageView.
        mDataBind = DataBindingUtil.setContentView(this, getLayoutId())
        mDataBind.lifecycleOwner = this
        initViews()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_play
    }

    override fun initViews() {
        val videoPath = intent.getStringExtra("video_path")
        // The !! requires the extra here; unlike onNewIntent, there is no branch for a null path.
        playVideo(videoPath!!)
        mDataBind.imageView.setOnClickListener {
            onCloseClick(it)
        }
    }

    private fun playVideo(videoPath: String) {
        if (player == null) {
            val loadControlBuilder = DefaultLoadControl.Builder().apply {
                // Buffer-duration thresholds take priority over byte-size thresholds when the
                // player decides whether to keep loading.
                setPrioritizeTimeOverSizeThresholds(true)
            }

            player = SimpleExoPlayer.Builder(applicationContext)
                .setLoadControl(loadControlBuilder.build())
                .build().apply {
                    mDataBind.playerView.player = this
                    addListener(playerListener)
                    addVideoListener(videoSizeListener)
                    setMediaItem(MediaItem.fromUri(videoPath))
                    // playWhenReady is set before prepare, so playback starts as soon as enough is
                    // buffered.
                    playWhenReady = true
                    prepare()
                }
        } else {
            player!!.apply {
                // With a player already built, the new video is queued after the current item
                // instead of replacing it.
                addMediaItem(MediaItem.fromUri(videoPath))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before super.onCreate so it is in place when the base class's creation
        // code runs.
        isMvvmMode = true
        super.onCreate(savedInstanceState)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Both listeners are detached before release; the player field is not cleared afterwards.
        player?.removeListener(playerListener)
        player?.removeVideoListener(videoSizeListener)
        player?.release()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra("video_path")?.let {
            playVideo(it)
        }
    }

    override fun onPause() {
        super.onPause()
        UMPostUtils.onActivityPause(this)
        mDataBind.playerView.onPause()
        // The player is paused only if it is playing. onResume restores the view but does not
        // restart playback.
        if (player?.isPlaying == true) {
            player?.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        UMPostUtils.onActivityResume(this)
        mDataBind.playerView.onResume()
    }
}
