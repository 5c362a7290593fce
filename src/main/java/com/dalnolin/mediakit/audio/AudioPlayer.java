package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.os.Build;

import com.dalnolin.mediakit.export.TimeStretcher;
import com.dalnolin.mediakit.render.models.ScaleItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.List;

/**
 * An audio player which would process multiple {@link AudioClipSource} into speaker in real-time.
 */
public class AudioPlayer implements TrackMixer.OutputSink {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 1;
    private static final long BUFFER_SIZE_IN_US = 750000L;
    /**
     * Must match the value TrackMixer's write retry loop waits for.
     */
    private static final int SINK_WRITTEN = 2;

    private static final int STATE_UNINITIALIZED = -1;
    private static final int STATE_SETUP = 0;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_STOPPED = 3;

    public TrackMixer mixer;
    public Object lock = new Object();
    public int state = STATE_UNINITIALIZED;
    public AudioTrack track = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(channelMask(CHANNELS))
                            .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(bufferSize(SAMPLE_RATE, CHANNELS))
                    .build() :
            new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    channelMask(CHANNELS), AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize(SAMPLE_RATE, CHANNELS), AudioTrack.MODE_STREAM);
    public List<ScaleItem> timeScales;

    public AudioPlayer() {
        mixer = new TrackMixer();
        mixer.setSink(this);
    }

    @Override
    public int write(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer pcmData = processBuffer(buffer.asShortBuffer(), bufferInfo);
        track.write(pcmData, pcmData.remaining(), AudioTrack.WRITE_BLOCKING);
        // WRITE_BLOCKING waits until the data is queued, so this always reports the write as done.
        return SINK_WRITTEN;
    }

    @Override
    public void finish() {
        // Called by the mixer once mixing has ended.
        synchronized (lock) {
            // A released player's track is left alone, as stop() would throw on it.
            if (state != STATE_STOPPED && state != STATE_UNINITIALIZED) {
                track.flush();
                track.stop();
                state = STATE_STOPPED;
            }
        }
    }

    public final int channelMask(int channels) {
        switch (channels) {
            case 1:
                return AudioFormat.CHANNEL_OUT_MONO;
            case 2:
                return AudioFormat.CHANNEL_OUT_STEREO;
            case 3:
                return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 4:
                return AudioFormat.CHANNEL_OUT_QUAD;
            case 5:
                return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
            case 6:
                return AudioFormat.CHANNEL_OUT_5POINT1;
            case 7:
                return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
            case 8:
                // Before API level 23 the older 7.1 mask constant is used.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? AudioFormat.CHANNEL_OUT_7POINT1_SURROUND : AudioFormat.CHANNEL_OUT_7POINT1;
            default:
                throw new IllegalArgumentException("Unsupported channel count: " + channels);
        }
    }

    public final int bufferSize(int sampleRate, int channels) {
        int defaultSize = AudioTrack.getMinBufferSize(sampleRate,
                channelMask(channels), AudioFormat.ENCODING_PCM_16BIT);
        // Size of 750 ms of 16-bit PCM.
        int bufferSize = (int) (sampleRate *
                BUFFER_SIZE_IN_US * channels * 2 / 1000000);
        // Uses four times the platform minimum when that fits within 750 ms of audio, else the 750
        // ms size. For example, at 44.1 kHz mono this is 66150 bytes.
        return defaultSize * 4 <= Math.max(defaultSize, bufferSize) ?
                defaultSize * 4 : bufferSize;
    }

    /**
     * Add tracks to the player's mixer.
     *
     * @param context The context to prepare the player.
     * @param tracks  List of {@link AudioClipSource} which are required by the player.
     * @throws IOException It's thrown if a track's decoder cannot be created.
     */
    public void addTracks(Context context, List<AudioClipSource> tracks) throws IOException {
        mixer.prepare(context, tracks);
    }

    /**
     * Load tracks into the player.
     *
     * @param context The context used to load the player.
     * @param tracks  List of {@link AudioClipSource} which would be loaded into the player.
     * @throws IOException It's thrown if a track's decoder cannot be created.
     */
    public void setTracks(Context context, List<AudioClipSource> tracks) throws IOException {
        mixer.load(context, tracks);
        state = STATE_SETUP;
    }

    /**
     * Play the loaded audio tracks or resume the paused ones.
     */
    public void play() {
        synchronized (lock) {
            // Starting flushes the mixer first: a flush after the start would drop what the
            // decoders have already given.
            if (state == STATE_SETUP || state == STATE_STOPPED) {
                mixer.flush();
                mixer.start();
                track.play();
                state = STATE_PLAYING;
            }
            if (state == STATE_PAUSED) {
                // flush() also wakes a mix loop waiting after pause().
                mixer.flush();
                track.play();
                state = STATE_PLAYING;
            }
        }
    }

    /**
     * Pause current playing tracks.
     */
    public void pause() {
        synchronized (lock) {
            if (state == STATE_PLAYING) {
                mixer.pause();
                // Queued audio is discarded, so resuming does not play stale samples. A playing
                // track ignores flush(), so it is paused first.
                track.pause();
                track.flush();
                state = STATE_PAUSED;
            }
        }
    }

    /**
     * Seek to the specified time position.
     *
     * @param timeMs The position in milliseconds.
     */
    public void seekTo(long timeMs) {
        synchronized (lock) {
            if (state != STATE_UNINITIALIZED) {
                // The player uses milliseconds and the mixer uses microseconds.
                mixer.seekTo(timeMs * 1000);
                // A playing track ignores flush(), so it is paused around it.
                if (state == STATE_PLAYING) {
                    track.pause();
                }
                track.flush();
                if (state == STATE_PLAYING) {
                    track.play();
                }
            }
        }
    }

    public void setScaleItems(List<ScaleItem> timeScales) {
        this.timeScales = timeScales;
    }

    public float getTimeScaleAt(long timeUs) {
        if (timeScales != null) {
            for (ScaleItem timeScale : timeScales) {
                if (timeUs >= timeScale.getStartPositionMs() * 1000L &&
                        (timeUs < timeScale.getEndPositionMs() * 1000L ||
                                timeScale.getEndPositionMs() < 0)) {
                    return timeScale.getTimeScale();
                }
            }
        }
        return 1.0f;
    }

    public ByteBuffer processBuffer(ShortBuffer inBuffer, MediaCodec.BufferInfo bufferInfo) {
        // A new stretcher is created for every buffer, so no samples carry over between calls. The
        // speed is taken from the buffer's start time.
        TimeStretcher stretcher = new TimeStretcher(SAMPLE_RATE, CHANNELS);
        stretcher.setSpeed(getTimeScaleAt(bufferInfo.presentationTimeUs));
        // Capacity is used because the mixer passes a fresh buffer read from position 0.
        int inLength = inBuffer.capacity();
        short[] inArray = new short[inLength];
        inBuffer.get(inArray);
        stretcher.writeSamples(inArray, inLength);
        stretcher.flush();
        int outLength = stretcher.samplesAvailable();
        short[] outArray = new short[outLength];
        stretcher.readSamples(outArray, stretcher.samplesAvailable());
        ByteBuffer outBuffer = ByteBuffer.allocateDirect(outLength * 2);
        ShortBuffer outShorts = outBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        outShorts.put(outArray);
        outShorts.rewind();
        return outBuffer;
    }

    /**
     * Release the used resources in this player.
     */
    public void release() {
        synchronized (lock) {
            // Keyed on the track, so a player whose load never ran or threw is released as well.
            if (track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                mixer.release();
                track.flush();
                track.release();
            }
            state = STATE_UNINITIALIZED;
        }
    }
}
