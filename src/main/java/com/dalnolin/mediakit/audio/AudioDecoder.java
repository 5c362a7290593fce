/*
 * Decodes the audio track of one AudioClipSource with MediaExtractor and MediaCodec and hands each
 * decoded chunk, after convertBuffer handles channels, rate, trim and volume, to a
 * DecoderListener, then calls onEnd when the end is reached. Callers must run prepareExtractor(),
 * then prepareDecoder() (which reads the extractor, track index and duration), then start(), then
 * drive decode() or repeated decodeStep(), and finally release(). Each step first drains codec
 * output and then feeds extractor samples. A clip whose volume is zero or less never opens an
 * extractor and instead emits zero-filled buffers until the file's duration is covered.
 */
package com.dalnolin.mediakit.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.util2.CodecUtil;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;


/**
 * Wrapper for MediaExtractor + MediaCodec to decode a single track (usually audio) from a
 * video or audio file into a ByteBuffer.
 */
public class AudioDecoder {
    public final Context context;
    public final AudioClipSource clip;

    /**
     * samplesPerSecond counts interleaved samples, sample rate times channel count; totalSamples
     * and samplesWritten only drive the silent path.
     */
    public    int                    samplesPerSecond = 0;
    public    long                   totalSamples     = 0, samplesWritten = 0;
    public    long                   durationUs;
    public    MediaExtractor         extractor;
    public    MediaFormat            format;
    public    boolean                extractorEnded;
    public    MediaCodec             codec;
    public    boolean                endOfStream;
    public    int                    trackIndex;
    /**
     * One BufferInfo is reused and handed to the listener for every chunk, so values needed later
     * must be copied out in onBuffer.
     */
    public    BufferInfo             bufferInfo = new MediaCodec.BufferInfo();
    public    DecoderListener        listener;
    /**
     * Volatile so that cancel() called from another thread stops the decode loop.
     */
    public volatile boolean cancelled;

    public AudioDecoder(@NonNull Context context, @NonNull AudioClipSource clip) {
        this.context = context;
        this.clip = clip;
    }

    /**
     * Requires prepareExtractor(), prepareDecoder() and start(). Returns once end of stream is
     * reached or cancel() is called.
     */
    public void decode() {
        while (!cancelled && !isEnded()) {
            decodeStep();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Loops while decodeOutput returns 1 (format or buffer set changed), so at most one real
     * output buffer is handled per step, then queues extractor samples until no input buffer is
     * free or input has ended. Both use a zero timeout, so a step never waits; it returns true if
     * either side did anything.
     */
    public boolean decodeStep() {
        int result;
        boolean anyWork = false;
        do {
            result = decodeOutput(0);
            if (result != 0) {
                anyWork = true;
            }
        } while (result == 1);
        while (feedExtractor(0) != 0) {
            anyWork = true;
        }
        return anyWork;
    }

    public void prepareDecoder() {
        // Audible clips decode with the track's own format; silent clips use the default format
        // and size totalSamples from durationUs, set earlier by prepareExtractor. Example: at
        // 44100 Hz and 2 channels, samplesPerSecond is 88200 and a 2 s clip gives 176400 samples.
        if (clip.getVolume() > 0) {
            format = extractor.getTrackFormat(trackIndex);
            samplesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            totalSamples = 0;
        } else {
            format = MediaUtils.getDefaultAudioFormat();
            samplesPerSecond = format.getInteger(MediaFormat.KEY_SAMPLE_RATE) * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            totalSamples = durationUs * samplesPerSecond / 1_000_000;
            samplesWritten = 0;
        }

        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void start() {
        codec.start();
    }

    public void prepareExtractor() throws IOException {
        // The extractor is opened only for audible clips, so seekTo() does nothing for silent ones.
        if (clip.getVolume() > 0) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, clip.getUri(), null);
            trackIndex = MediaUtils.findAudioTrack(extractor);
            extractor.selectTrack(trackIndex);

            // Seeking to the previous sync sample can start decoding before the trim start;
            // convertBuffer mutes those early chunks.
            extractor.seekTo(clip.getClipStartUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        // Duration is read for every clip: the silent path sizes its output from it and seekTo
        // clamps against it.
        durationUs = MediaUtils.getDurationMs(context, clip.getUri()) * 1_000L;
        extractorEnded = false;
        endOfStream = false;
        cancelled = false;
    }

    public boolean isEnded() {
        return endOfStream;
    }

    /**
     * Returns 0 when nothing was available or the stream already ended, 1 when the codec reported
     * a format or buffer change and should be polled again, and 2 when one output buffer was
     * consumed.
     */
    public final int decodeOutput(long timeoutUs) {
        if (endOfStream) {
            return 0;
        }
        if (clip.getVolume() <= 0) {
            return feedSilence();
        }


        int outputBufferId = CodecUtil.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);
        switch (outputBufferId) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                return 1;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                return 1;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return 0;
            default:
                // The end-of-stream buffer is not passed to onBuffer; its size is zeroed and onEnd
                // fires instead.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    bufferInfo.size = 0;
                    endOfStream = true;
                    if (listener != null) {
                        listener.onEnd(clip, this);
                    }
                } else if (bufferInfo.size > 0) {
                    if (listener != null) {
                        Pair<ByteBuffer, BufferInfo> result =
                                convertBuffer(CodecUtil.getOutputBuffer(codec, outputBufferId), bufferInfo);
                        listener.onBuffer(clip, this, result.first, result.second);
                    }
                }
                // When convertBuffer returns the codec's own buffer unchanged, it goes back to the
                // codec here, so the listener must finish with it before onBuffer returns.
                CodecUtil.releaseOutputBuffer(codec, outputBufferId, false);
                return 2;
        }
    }

    /**
     * Each call before the quota emits 1024 samples as a zero-filled 2048-byte buffer timed from
     * the samples already written; with samplesPerSecond 88200 the second buffer starts at 1024 *
     * 1000000 / 88200 = 11609 us. The call after the quota sets endOfStream and fires onEnd.
     */
    public int feedSilence() {
        if (endOfStream) {
            return 0;
        }

        if (samplesWritten >= totalSamples) {
            endOfStream = true;
            if (listener != null) {
                listener.onEnd(clip, this);
            }
        } else {
            samplesWritten += 1024;
            if (listener != null) {
                ByteBuffer buffer = ByteBuffer.allocate(2 * 1024);
                bufferInfo.set(0, buffer.remaining(), (samplesWritten - 1024) * 1_000_000 / samplesPerSecond, 0);
                Pair<ByteBuffer, BufferInfo> result =
                        convertBuffer(buffer, bufferInfo);
                listener.onBuffer(clip, this, result.first, result.second);
            }
        }
        return 2;
    }

    public final int feedExtractor(long timeoutUs) {
        if (extractorEnded || clip.getVolume() <= 0) {
            return 0;
        }

        int trackIndex = extractor.getSampleTrackIndex();

        if (trackIndex >= 0 && trackIndex != this.trackIndex) {
            return 0;
        }

        int inputBufferId = CodecUtil.dequeueInputBuffer(codec, timeoutUs);
        if (inputBufferId < 0) {
            return 0;
        }

        // A negative track index means the extractor has no more samples; an empty buffer flagged
        // end-of-stream lets the codec later emit its own end-of-stream output.
        if (trackIndex < 0) {
            extractor.unselectTrack(this.trackIndex);
            extractorEnded = true;

            CodecUtil.queueInputBuffer(codec, inputBufferId,
                    0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }

        int sampleSize =
                extractor.readSampleData(CodecUtil.getInputBuffer(codec, inputBufferId), 0);
        boolean isKeyFrame = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
        CodecUtil.queueInputBuffer(codec, inputBufferId,
                0, sampleSize, extractor.getSampleTime(), isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);

        extractor.advance();

        return 2;
    }

    public void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * Clamps to the range 0 to durationUs, so -500 becomes 0, then seeks to the nearest sync
     * sample; silent clips have no extractor and ignore it.
     */
    public void seekTo(long clipRelativeUs) {
        if (extractor != null) {
            extractor.seekTo(Math.min(Math.max(0, clipRelativeUs), durationUs), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }
    }

    // Converts the buffer to one channel at 44100 Hz and applies the clip's volume; updates the info in place.
    public final Pair<ByteBuffer, BufferInfo> convertBuffer(ByteBuffer input, BufferInfo inputInfo) {

        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // outputInfo is the caller's own BufferInfo, so every set() below changes the object the
        // listener receives.
        BufferInfo outputInfo = inputInfo;
        ByteBuffer firstOutput = null;
        if (channelCount > 1) {
            firstOutput = AudioBufferUtils.takeRightChannel(input);
            outputInfo.set(
                    0,
                    input.remaining() / 2,
                    outputInfo.presentationTimeUs,
                    inputInfo.flags);
        }

        ByteBuffer secondOutput = null;
        if (sampleRate != 44100) {
            secondOutput =
                    AudioBufferUtils.resample(
                            firstOutput != null ? firstOutput : input,
                            sampleRate, 44100);

            outputInfo.set(
                    0,
                    secondOutput.remaining(),
                    outputInfo.presentationTimeUs,
                    inputInfo.flags);
        }
        final ByteBuffer base;
        // Chunks timed before clipStartUs, or after clipEndUs when it is not -1, are scaled to
        // zero volume rather than dropped, so they still occupy time; with clipStartUs 1000000, a
        // pre-roll chunk at 900000 us comes out silent.
        if (outputInfo.presentationTimeUs < clip.getClipStartUs() || (outputInfo.presentationTimeUs > clip.getClipEndUs() && clip.getClipEndUs() != -1)) {
            base = AudioBufferUtils.scaleVolume(
                    secondOutput != null
                            ? secondOutput
                            : (firstOutput != null ? firstOutput : input),
                    2, 0f);
        } else if (clip.getVolume() != 1) {
            base = AudioBufferUtils.scaleVolume(
                    secondOutput != null
                            ? secondOutput
                            : (firstOutput != null ? firstOutput : input),
                    2, clip.getVolume());
        } else {
            base = null;
        }

        return Pair.create(base != null ? base : (secondOutput != null ? secondOutput : (firstOutput != null ? firstOutput : input)), outputInfo);
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }


    public interface DecoderListener {
        void onBuffer(AudioClipSource track, AudioDecoder decoder,
                                       ByteBuffer buffer, BufferInfo bufferInfo);

        void onEnd(AudioClipSource track, AudioDecoder decoder);
    }
}
