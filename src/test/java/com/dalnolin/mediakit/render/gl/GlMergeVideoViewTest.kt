/*
 * Tests GlMergeVideoView without a GL surface. Videos exist only as retriever metadata for /sdcard
 * uris, so measuring, clipping and speed math are checked without a player. Where playback
 * matters, a SimpleExoPlayer is put into the private player field by reflection, with the view's
 * renderer as its listener. The main looper is then idled so that posted work runs. The tests
 * cover clip clamping, time scaling, image sources, headers placed first, music that cannot be
 * read, and seeks that cross clips.
 */
package com.dalnolin.mediakit.render.gl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
import android.media.MediaMetadataRetriever.METADATA_KEY_MIMETYPE
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.util.Size
import com.dalnolin.mediakit.export.MergeSurface
import com.dalnolin.mediakit.filter.FilterConfigs
import com.dalnolin.mediakit.queue.TextureQueue
import com.dalnolin.mediakit.render.filter.GlFilterConfig
import com.dalnolin.mediakit.render.filter.GlFilterType
import com.dalnolin.mediakit.render.models.MediaItem
import com.dalnolin.mediakit.render.models.ScaleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

/** Like a real extractor given a file it cannot read. */
@Implements(MediaExtractor::class)
class UnreadableMediaExtractor : ShadowMediaExtractor() {
    /**
     * Throws for any uri, so in a test that installs this shadow every extractor fails to open its
     * source.
     */
    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        throw IOException("Cannot read $uri")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GlMergeVideoViewTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 1920x1080 video shot rotated by 90 degrees, 10 s long. */
    private fun video(name: String): Uri {
        // No file is written; only retriever metadata is registered, including a 90 degree
        // rotation.
        val uri = Uri.parse("file:///sdcard/$name")
        val source = DataSource.toDataSource(context, uri)
        mapOf(METADATA_KEY_MIMETYPE to "video/mp4", METADATA_KEY_DURATION to "10000", METADATA_KEY_VIDEO_WIDTH to "1920",
            METADATA_KEY_VIDEO_HEIGHT to "1080", METADATA_KEY_VIDEO_ROTATION to "90")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        return uri
    }

    /**
     * linkedMapOf keeps the configs in the order given.
     */
    private fun item(id: String, vararg configs: Pair<GlFilterType, FilterConfigs>) =
        GlMediaItem.Builder().setMediaId(id).setMediaUri(video("$id.mp4"))
            .setConfig(GlFilterConfig.Builder(linkedMapOf(*configs)).build()).build()

    @Test
    fun addedVideoIsMeasuredAndPlayedWithoutPlayer() {
        val view = GlMergeVideoView(context)
        view.addMediaSource(item("a"))

        // The 90 degree rotation swaps the reported sizes: width 1080, height 1920.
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
        // The count reads 0 with one source added; clearing the sources then drops the total
        // duration to 0.
        assertEquals(0, view.mediaItemCount)
        view.clearMediaSource()
        assertEquals(0L, view.getDuration())
    }

    @Test
    fun clipWindowIsClampedAndScaledBySpeed() {
        val view = GlMergeVideoView(context)
        // The clip start is floored at 0 and its end capped at the 10 s duration.
        view.addMediaSource(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(-500, 20000)))
        // -500..20000 is clamped to 0..10000, the whole 10 s.
        assertEquals(10000L, view.getDuration("a"))

        // Clip 1000..5000 with the first 2000 ms played at double speed: 1000 / 2 + 3000 = 3500.
        val fast = ScaleItem.Builder().setStartPositionMs(0).setEndPositionMs(2000).setTimeScale(2f).build()
        val slow = ScaleItem.Builder().setStartPositionMs(2000).setEndPositionMs(-1).setTimeScale(1f).build()
        view.addMediaSource(item("b", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(1000, 5000),
            GlFilterType.EDITOR_TIMESCALE to FilterConfigs.TimeScaleConfig(listOf(fast, slow))))
        // The whole of "a" plus "b": 10000 + 3500.
        assertEquals(3500L, view.getDuration("b"))
        assertEquals(13500L, view.getDuration())
        // 500 ms into the clip is 1500 ms in the media, 500 ms after the clip start at double speed.
        assertEquals(250L, view.scalePresentationTimeMs("b", 500))
        // Media time 1_500_000 us lies inside the 0..2000 ms fast item.
        assertEquals(2f, view.getSpeed("b", 1_500_000L))
    }

    @Test
    fun timeOutsideTheScaleItemsPlaysAtNormalSpeed() {
        val view = GlMergeVideoView(context)
        // Clip 1000..5000: the first item ends before the clip, the second doubles 2000..3000.
        val early = ScaleItem.Builder().setStartPositionMs(0).setEndPositionMs(500).setTimeScale(2f).build()
        // Media 2000..3000 is clip time 1000..2000, while the early item ends at 500, before the
        // clip start.
        val fast = ScaleItem.Builder().setStartPositionMs(2000).setEndPositionMs(3000).setTimeScale(2f).build()
        view.addMediaSource(item("c", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(1000, 5000),
            GlFilterType.EDITOR_TIMESCALE to FilterConfigs.TimeScaleConfig(listOf(early, fast))))
        // 1000 ms of the 4000 ms clip at double speed: 500 + 3000.
        assertEquals(3500L, view.getDuration("c"))
        // In the gap before the fast item, and after it: 2500 less the 500 ms saved.
        assertEquals(500L, view.scalePresentationTimeMs("c", 500))
        assertEquals(2000L, view.scalePresentationTimeMs("c", 2500))
    }

    @Test
    fun imageWhoseConversionFailsIsStillAdded() {
        val view = GlMergeVideoView(context)
        val image = File(context.cacheDir, "still.png")
        // A blank 64x48 bitmap written as PNG, then given the image/png mime in the retriever.
        FileOutputStream(image).use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.fromFile(image)
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), METADATA_KEY_MIMETYPE, "image/png")
        // The shadow encoder fails the conversion; the caller must not wait for it forever.
        val adding = thread(isDaemon = true) { view.addMediaSource(GlMediaItem.Builder().setMediaId("p").setMediaUri(uri).build()) }
        // Waits at most 60 s, so a hang fails the test instead of blocking the run.
        adding.join(60_000)
        assertFalse("addMediaSource never returned", adding.isAlive)
        // Even though the conversion failed, the image counts as 2000 ms.
        assertEquals(2000L, view.getDuration("p"))
    }

    @Test
    fun removingTheClipRestoresTheWholeItem() {
        val view = GlMergeVideoView(context)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        view.addMediaSource(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(1000, 3000)))
        assertEquals(2000L, view.getDuration("a"))
        // An empty config drops the clip, which brings back the full 10000 ms.
        view.setFilter("a", GlFilterConfig.Builder().build())
        assertEquals(10000L, view.getDuration("a"))
    }

    /**
     * Opens a private field of the view by name.
     */
    private fun field(name: String) = GlMergeVideoView::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** The GL surface never comes up here, so the player initializePlayer would build is put in place. */
    private fun withPlayer(view: GlMergeVideoView): SimpleExoPlayer {
        val player = SimpleExoPlayer.Builder(context).build()
        field("player").set(view, player)
        // With the view's renderer as its listener, item transitions and play state changes on
        // this player reach the view.
        player.addListener(field("renderer").get(view) as Player.EventListener)
        return player
    }

    @Test
    fun seekAndPauseOnAClippedItemStayInItsClip() {
        val view = GlMergeVideoView(context)
        val player = withPlayer(view)
        val stills = ArrayList<Long>()
        // Records the Long in each entry's inner pair, the media time of the still, instead of
        // queueing the entry.
        field("textureQueue").set(view, object : TextureQueue(context) {
            override fun enqueue(entry: android.util.Pair<GlMediaItem, android.util.Pair<Size, Long>>) {
                stills.add(entry.second.second)
            }
        })
        view.addMediaSource(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(1000, 3000)))

        // Past the 2000 ms clip: the player stops at its end, the still is of media time 3000.
        view.seekTo("a", 2500)
        // Idling the main looper runs the player's posted work before the position is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2000L, player.currentPosition)
        assertEquals(3000L, stills.last())
        // Back to 500 ms into the clip; stills from this seek are cleared, so only the pause's
        // still is left.
        view.seekTo("a", 500)
        shadowOf(Looper.getMainLooper()).idle()
        stills.clear()
        view.pause("a")
        // The clip start of 1000 ms plus 500 ms into the clip.
        assertEquals(listOf(1500L), stills)
        player.release()
    }

    @Test
    fun headerAddedLaterIsFirstForTheIndexes() {
        val view = GlMergeVideoView(context)
        val player = withPlayer(view)
        view.addMediaSource(item("a"))
        // The header is added after "a" but is expected at index 0.
        view.addMediaSource(GlMediaItem.Builder().setMediaId("h").setMediaUri(video("h.mp4"))
            .setMediaType(GlMediaItem.GlMediaType.TYPE_HEADER).build())
        assertEquals("h", player.getMediaItemAt(0).mediaId)

        // current switches the player to "a" once the looper runs.
        view.current("a")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a", player.currentMediaItem!!.mediaId)
        player.release()
    }

    @Test
    @Config(shadows = [UnreadableMediaExtractor::class])
    fun unreadableMusicLeavesTheItemsOwnSound() {
        val view = GlMergeVideoView(context)
        val player = withPlayer(view)
        // The view is given a MergeSurface built from the app resources.
        field("surface").set(view, MergeSurface(context.resources))
        val music = video("song.mp3")
        // The music reports audio, but UnreadableMediaExtractor throws when it is opened.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, music), METADATA_KEY_HAS_AUDIO, "yes")
        view.addMediaSource(item("a", GlFilterType.EDITOR_MUSIC to
            FilterConfigs.MusicConfig(1f, listOf(MediaItem.Builder().setUri(music).build()))))
        view.setVolume(1f)

        val renderer = field("renderer").get(view) as GlMergeVideoView.VideoDecoderRenderer
        // The renderer's callbacks are called directly, as the player would call them on moving to
        // the first item and starting to play.
        renderer.onMediaItemTransition(player.getMediaItemAt(0), Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
        renderer.onIsPlayingChanged(true)
        // No music player could be made, so the player is not muted for one.
        assertEquals(1f, player.volume)
        player.release()
    }

    @Test
    fun seekWalksTheClipsOnThePlayer() {
        val view = GlMergeVideoView(context)
        // The GL surface never comes up here, so the player initializePlayer would build is put in place.
        val player = SimpleExoPlayer.Builder(context).build()
        fun field(name: String) = GlMergeVideoView::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("player").set(view, player)
        player.addListener(field("renderer").get(view) as Player.EventListener)
        // "a", clipped to 0..3000 ms, and the full 10 s "b" are added in one call, in that order.
        view.addMediaSource(listOf(item("a", GlFilterType.EDITOR_CLIP to FilterConfigs.ClipRange(0, 3000)), item("b")))
        assertEquals(2, view.mediaItemCount)

        // 4000 ms is past the 3000 ms of "a", so it lands 1000 ms into "b".
        view.seekTo(4000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, player.currentWindowIndex)
        assertEquals(1000L, player.currentPosition)
        // The view's position adds the 3000 ms of "a" to the 1000 ms played into "b".
        assertEquals(4000L, view.currentPosition)
        player.release()
    }
}
