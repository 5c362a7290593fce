package com.dalnolin.mediakit.render.gl

import android.app.Application
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import com.dalnolin.mediakit.filter.FilterConfigs
import com.dalnolin.mediakit.render.filter.GlFilterConfig
import com.dalnolin.mediakit.render.filter.GlFilterType
import com.dalnolin.mediakit.render.models.ScaleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import android.os.Looper
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlMergeVideoViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 1920x1080 video shot rotated by 90 degrees, 10 s long. */
    private fun video(name: String): Uri {
        val uri = Uri.parse("file:///sdcard/$name")
        val source = DataSource.toDataSource(context, uri)
        mapOf(METADATA_KEY_MIMETYPE to "video/mp4", METADATA_KEY_DURATION to "10000", METADATA_KEY_VIDEO_WIDTH to "1920",
            METADATA_KEY_VIDEO_HEIGHT to "1080", METADATA_KEY_VIDEO_ROTATION to "90")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        return uri
    }

    private fun item(id: String, vararg configs: Pair<GlFilterType, FilterConfigs>) =
        GlMediaItem.Builder().setMediaId(id).setMediaUri(video("$id.mp4"))
            .setConfig(GlFilterConfig.Builder(linkedMapOf(*configs)).build()).build()

    @Test
    fun addedVideoIsMeasuredAndPlayedWithoutPlayer() {
        val view = GlMergeVideoView(context)
        view.addMediaSource(item("a"))

        assertEquals(1080, view.getWidth("a"))
        assertEquals(1920, view.getHeight("a"))
        assertEquals(10000L, view.getDuration("a"))
        assertEquals(10000L, view.getDuration())
        // Without a GL surface there is no player yet: play state is kept, positions stay 0.
        view.start()
        assertTrue(view.isPlaying)
        assertEquals(0L, view.currentPosition)
        view.pause()
        assertFalse(view.isPlaying)
        assertEquals(0, view.mediaItemCount)
        view.clearMediaSource()
        assertEquals(0L, view.getDuration())
    }

    @Test
    fun clipWindowIsClampedAndScaledBySpeed() {
        val view = GlMergeVideoView(context)
        // The clip start is floored at 0 and its end capped at the 10 s duration.
        view.addMediaSource(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(-500, 20000)))
        assertEquals(10000L, view.getDuration("a"))

        // Clip 1000..5000 with the first 2000 ms played at double speed: 1000 / 2 + 3000 = 3500.
        val fast = ScaleItem.Builder().setStartPositionMs(0).setEndPositionMs(2000).setTimeScale(2f).build()
        val slow = ScaleItem.Builder().setStartPositionMs(2000).setEndPositionMs(-1).setTimeScale(1f).build()
        view.addMediaSource(item("b", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(1000, 5000),
            GlFilterType.EDITOR_TIMESCALE to FilterConfigs.TimeScaleConfig(listOf(fast, slow))))
        assertEquals(3500L, view.getDuration("b"))
        assertEquals(13500L, view.getDuration())
        // 500 ms into the clip is 1500 ms in the media, 500 ms after the clip start at double speed.
        assertEquals(250L, view.scalePresentationTimeMs("b", 500))
        assertEquals(2f, view.getSpeed("b", 1_500_000L))
    }

    @Test
    fun seekWalksTheClipsOnThePlayer() {
        val view = GlMergeVideoView(context)
        // The GL surface never comes up here, so the player initializePlayer would build is put in place.
        val player = SimpleExoPlayer.Builder(context).build()
        fun field(name: String) = GlMergeVideoView::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("player").set(view, player)
        player.addListener(field("renderer").get(view) as Player.EventListener)
        view.addMediaSource(listOf(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(0, 3000)), item("b")))
        assertEquals(2, view.mediaItemCount)

        // 4000 ms is past the 3000 ms of "a", so it lands 1000 ms into "b".
        view.seekTo(4000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, player.currentWindowIndex)
        assertEquals(1000L, player.currentPosition)
        assertEquals(4000L, view.currentPosition)
        player.release()
    }
}
