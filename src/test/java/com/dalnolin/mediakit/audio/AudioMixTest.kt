/*
 * Runs the audio pipeline, meaning AudioPlayer, TrackMixer, AudioDecoder and AudioBufferUtils, on
 * Robolectric's media shadows. pcmFile() registers raw 16-bit mono 44.1 kHz data as an extractor
 * track with duration and has-audio metadata. Each test adds a decoder whose codec copies input to
 * output, so decoded samples equal the registered ones. EndingMediaExtractor makes the shadow
 * extractor report the end of data and seek by time. Bytes written to AudioTrack are gathered
 * through a ShadowAudioTrack listener, and FakeSink lets a test act from inside the mixer's
 * thread.
 */
package com.dalnolin.mediakit.audio

import android.app.Application
import android.media.MediaCodec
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
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Like a real extractor, reports no track (-1) once the samples are used up. */
@Implements(MediaExtractor::class)
class EndingMediaExtractor : ShadowMediaExtractor() {
    /**
     * Probes by reading one byte into a throwaway buffer; a negative count means no sample is
     * left.
     */
    @Implementation
    override fun getSampleTrackIndex(): Int =
        if (readSampleData(ByteBuffer.allocate(1), 0) < 0) -1 else super.getSampleTrackIndex()

    /** Seeks within the 16-bit mono 44.1 kHz samples that [AudioMixTest.pcmFile] registers. */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        // Reaches the shadow's private per-track byte read positions by reflection.
        val positions = ShadowMediaExtractor::class.java.getDeclaredField("trackSampleReadPositions")
            .apply { isAccessible = true }.get(this) as IntArray
        // Converts time to a byte offset at 44100 samples per second and 2 bytes each: 20000 us
        // gives 882 samples, which is byte 1764. The mode is ignored.
        positions[super.getSampleTrackIndex()] = (timeUs * 44100 / 1_000_000).toInt() * 2
    }
}

/** Runs [onFirstWrite] inside the mixer's first write and counts down [finished] on finish. */
private class FakeSink(val onFirstWrite: () -> Unit) : TrackMixer.OutputSink {
    val finished = CountDownLatch(1)
    /**
     * Volatile because the test thread polls it while the mix thread sets it.
     */
    @Volatile var mixThread: Thread? = null
    override fun write(buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo): Int {
        if (mixThread == null) {
            mixThread = Thread.currentThread()
            onFirstWrite()
        }
        // Reports 2 bytes consumed, whatever the buffer holds.
        return 2
    }
    /**
     * Counted down once finish() is called; the tests wait on it with a 5 s limit.
     */
    override fun finish() = finished.countDown()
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
        // Duration in whole ms by integer division: 4410 samples give 100, 2205 give 50, and 44100
        // give 1000.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "${samples * 1000L / 44100}")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        return uri
    }

    @Test
    fun primaryAndMusicTracksAreMixedIntoTheAudioTrack() {
        ShadowMediaCodec.addDecoder("audio/raw",
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // 100 ms of video at 1000 and 200 ms of music at 2000, so the music outlasts the primary
        // track.
        val video = pcmFile("video.mp4", 1000, 4410)
        val music = pcmFile("music.mp3", 2000, 8820)
        val written = java.io.ByteArrayOutputStream()
        // Collects the written bytes under a lock that the test thread shares when it resets or
        // reads them.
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

        // The output length follows the primary track's 4410 samples, not the music's 8820.
        // 2000000 / 32767 truncates to 61, so each mixed sample is 2939.
        val shorts = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // The mixer ends with the primary track: its 4410 samples, each mixed with the music.
        assertEquals(4410, shorts.remaining())
        // 1000 + 2000 - 1000 * 2000 / 32767
        assertTrue((0 until shorts.remaining()).all { shorts.get(it) == 2939.toShort() })
    }

    @Test
    fun seekingBackAfterTheEndPlaysFromThereWithTheFinishedMusicAgain() {
        ShadowMediaCodec.addDecoder("audio/raw",
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // 200 ms of video and only 50 ms of music, so the music runs out first.
        val video = pcmFile("video.mp4", 1000, 8820)
        val music = pcmFile("music.mp3", 2000, 2205)
        val written = java.io.ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written.write(data) } }
        ShadowAudioTrack.addAudioDataListener(listener)
        val tracks = listOf(
            AudioClipSource.Builder().setUri(video).setVolume(1f).setPrimary(true)
                .setTrimStartUs(0).setTrimEndUs(-1).build(),
            AudioClipSource.Builder().setUri(music).setVolume(1f).setLoop(false).setPrimary(false)
                .setTrimStartUs(0).setTrimEndUs(-1).setStartPositionUs(0).setEndPositionUs(-1).build())
        val player = AudioPlayer()
        player.setTracks(RuntimeEnvironment.getApplication(), tracks)
        fun playToEnd() {
            player.play()
            val deadline = System.currentTimeMillis() + 5000
            while (player.state != 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        }
        playToEnd()
        // Drops the first pass's output so that only the replay after the seek is checked.
        synchronized(written) { written.reset() }
        // 8820 - 882 and 2205 - 882 give the 7938 and 1323 checked below: the music, though it had
        // finished, resumes from the same 20 ms.
        player.seekTo(20)
        playToEnd()
        player.release()
        ShadowAudioTrack.removeAudioDataListener(listener)

        val shorts = ByteBuffer.wrap(written.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // From 20 ms (882 samples) on: the video's last 7938 samples, the first 1323 of them mixed
        // with the rest of the 50 ms of music.
        assertEquals(7938, shorts.remaining())
        assertTrue((0 until 1323).all { shorts.get(it) == 2939.toShort() })
        // Past the music's end, the video sample 1000 passes through unmixed.
        assertTrue((1323 until 7938).all { shorts.get(it) == 1000.toShort() })
    }

    @Test
    fun theMixLoopEndsWhenStoppedWhilePausedAndWhenReleased() {
        ShadowMediaCodec.addDecoder("audio/raw",
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val video = pcmFile("video.mp4", 1000, 4410)
        val tracks = listOf(AudioClipSource.Builder().setUri(video).setVolume(1f).setPrimary(true)
            .setTrimStartUs(0).setTrimEndUs(-1).build())

        // The sink pauses the mixer from inside its first write. Once the mix thread is WAITING,
        // stop() must still wake it so that finish() runs.
        val paused = TrackMixer()
        val pausedSink = FakeSink { paused.pause() }
        paused.setSink(pausedSink)
        paused.load(RuntimeEnvironment.getApplication(), tracks)
        paused.start()
        val deadline = System.currentTimeMillis() + 5000
        // If the thread never waits, stop() is called anyway after 5 s.
        while (pausedSink.mixThread?.state != Thread.State.WAITING && System.currentTimeMillis() < deadline) Thread.sleep(10)
        paused.stop()
        assertTrue(pausedSink.finished.await(5, TimeUnit.SECONDS))

        val released = TrackMixer()
        // Here release() is called from inside the first write, and finish() must still be
        // reached.
        val releasedSink = FakeSink { released.release() }
        released.setSink(releasedSink)
        released.load(RuntimeEnvironment.getApplication(), tracks)
        released.start()
        assertTrue(releasedSink.finished.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun silentChunksAreStampedAtTheirStartTime() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // One second of zero samples, played at volume 0.
        val uri = pcmFile("silent.mp4", 0, 44100)
        val clip = AudioClipSource.Builder().setUri(uri).setVolume(0f).setPrimary(true)
            .setTrimStartUs(0).setTrimEndUs(-1).build()
        val times = ArrayList<Long>()
        // Drives the decoder by hand, without a mixer, to read its buffer timestamps.
        val decoder = AudioDecoder(RuntimeEnvironment.getApplication(), clip)
        decoder.setListener(object : AudioDecoder.DecoderListener {
            override fun onBuffer(track: AudioClipSource, decoder: AudioDecoder, buffer: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
                times += bufferInfo.presentationTimeUs
            }
            override fun onEnd(track: AudioClipSource, decoder: AudioDecoder) {}
        })
        decoder.prepareExtractor()
        decoder.prepareDecoder()
        // Timestamps come from the sample count, not from adding the truncated step: 2048 samples
        // are 46439.9 us, giving 46439, not 2 x 23219 = 46438.
        repeat(3) { decoder.decodeOutput(0) }
        // Each chunk holds 1024 samples, 23219.95 us at 44.1 kHz mono.
        assertEquals(listOf(0L, 23219L, 46439L), times)
    }

    @Test
    fun eightBitSamplesKeepTheirSignAndScaledBuffersKeepTheirBytes() {
        // Byte 0 is the lowest 8-bit sample.
        assertEquals(Short.MIN_VALUE, AudioBufferUtils.fromPcm8(0))
        // 0x80 is silence; 0xC0 is 16513 in 16 bits, 8256 at half volume, 0xA0 again in 8 bits.
        val scaled = AudioBufferUtils.scaleVolume(ByteBuffer.wrap(byteArrayOf(0x80.toByte(), 0xC0.toByte())), 1, 0.5f)
        // The result keeps 2 bytes, one per sample, so the data stays 8-bit after scaling.
        assertEquals(2, scaled.remaining())
        // Silence at 0x80 is unchanged by scaling.
        assertEquals(0x80.toByte(), scaled.get(0))
        assertEquals(0xA0.toByte(), scaled.get(1))
    }
}
