package com.dalnolin.mediakit.audio

import android.app.Application
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Like a real extractor, reports no track (-1) once the samples are used up. */
@Implements(MediaExtractor::class)
class EndingMediaExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun getSampleTrackIndex(): Int =
        if (readSampleData(ByteBuffer.allocate(1), 0) < 0) -1 else super.getSampleTrackIndex()
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [EndingMediaExtractor::class])
class AudioMixTest {

    /** Registers a mono 44.1 kHz PCM file whose every sample is [value]. */
    private fun pcmFile(name: String, value: Short, samples: Int): Uri {
        val context = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("file:///sdcard/$name")
        val bytes = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { bytes.putShort(value) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, null),
            MediaFormat.createAudioFormat("audio/raw", 44100, 1), bytes.array())
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "${samples * 1000L / 44100}")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        return uri
    }

    @Test
    fun primaryAndMusicTracksAreMixedIntoTheAudioTrack() {
        ShadowMediaCodec.addDecoder("audio/raw",
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val video = pcmFile("video.mp4", 1000, 4410)
        val music = pcmFile("music.mp3", 2000, 8820)
        val written = java.io.ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)

        // Built as GlMergeVideoView.applyFilter builds them for a music config.
        val tracks = listOf(
            AudioClipSource.Builder().setUri(video).setVolume(1f).setPrimary(true)
                .setTrimStartUs(0).setTrimEndUs(100_000).build(),
            AudioClipSource.Builder().setUri(music).setVolume(1f).setLoop(false).setPrimary(false)
                .setTrimStartUs(0).setTrimEndUs(-1).setStartPositionUs(0).setEndPositionUs(-1).build())
        val player = AudioPlayer()
        player.setTracks(RuntimeEnvironment.getApplication(), tracks)
        player.play()
        val deadline = System.currentTimeMillis() + 5000
        while (player.state != 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        player.release()
        ShadowAudioTrack.removeAudioDataListener(listener)

        val shorts = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The mixer ends with the primary track: its 4410 samples, each mixed with the music.
        assertEquals(4410, shorts.remaining())
        // 1000 + 2000 - 1000 * 2000 / 32767
        assertTrue((0 until shorts.remaining()).all { shorts.get(it) == 2939.toShort() })
    }
}
