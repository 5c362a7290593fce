/*
 * Decodes the video track of one ClipSource into a GL texture and hands each frame to a
 * FrameListener. The calls must come in order: open() sets up the extractor, track, format,
 * duration and size; prepare() builds the renderers and a codec that outputs to the
 * SurfaceRenderer's surface; then the listener is set and runLoop() is called. runLoop() repeats
 * step(), which drains output and then feeds input, until output ends or cancel() is called. Codec
 * and extractor work is done under this object's monitor, so seek() from another thread only
 * records a target in pendingSeekUs, and the next feedInput applies it.
 */
package com.dalnolin.mediakit.decode;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.export.VideoRenderer;
import com.dalnolin.mediakit.render.SurfaceRenderer;
import com.dalnolin.mediakit.util2.CodecUtil;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

public class ClipDecoder {
    // results of drainOutput/feedInput: nothing done, call again at once, a buffer was handled
    private static final int STATUS_IDLE = 0;
    private static final int STATUS_RETRY = 1;
    private static final int STATUS_DONE = 2;

    public final Context context;
    public final ClipSource source;
    /**
     * Set by open() from the clip's duration, converted from milliseconds to microseconds; seek()
     * uses it as the upper clamp.
     */
    public long durationUs;
    public VideoRenderer glRenderer;
    public SurfaceRenderer frameRenderer;
    public FrameListener listener;
    public MediaCodec codec;
    public MediaFormat format;
    public MediaExtractor extractor;
    public Size size;
    public boolean inputEnded;
    public boolean outputEnded;
    /**
     * The video track chosen in open(); feedInput will not read samples that belong to any other
     * track.
     */
    public int trackIndex;
    /**
     * Written by cancel() from another thread and read by runLoop() between steps.
     */
    public volatile boolean stopped;
    /** A seek target not yet taken by the decode thread; -1 when none. */
    public final AtomicLong pendingSeekUs = new AtomicLong(-1L);
    /**
     * Reused by every drainOutput call and guarded by the monitor.
     */
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();


    public ClipDecoder(@NonNull Context context, @NonNull ClipSource source) {
        this.context = context;
        this.source = source;
    }

    /**
     * Returns STATUS_RETRY for buffer or format changes, so step() drains again at once. It
     * returns STATUS_IDLE when there is no output yet or output has already ended, and STATUS_DONE
     * when it handled a buffer.
     */
    public int drainOutput(long timeoutUs) {
        synchronized (this) {
            if (outputEnded) return STATUS_IDLE;
            int result = CodecUtil.dequeueOutputBuffer(codec, bufferInfo, timeoutUs);
            if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) return STATUS_RETRY;
            else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) return STATUS_RETRY;
            else if (result == MediaCodec.INFO_TRY_AGAIN_LATER) return STATUS_IDLE;
            else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                bufferInfo.size = 0;
                outputEnded = true;
                // onEnd runs before the buffer is released and while the monitor is held.
                if (listener != null) listener.onEnd(source, this);
                CodecUtil.releaseOutputBuffer(codec, result, false);
            } else {
                // Every buffer is released; one with data is rendered first, so its frame reaches
                // the surface texture, and only frames that reached it are passed on.
                boolean render = bufferInfo.size > 0 && listener != null;
                CodecUtil.releaseOutputBuffer(codec, result, render);
                // onFrame runs inside the monitor, so a listener that blocks keeps this decoder's
                // feedInput and release() waiting until it returns.
                if (render && frameRenderer.awaitDefaultFrame())
                    listener.onFrame(source, this, frameRenderer.drawOutput(), bufferInfo.presentationTimeUs);
            }
            return STATUS_DONE;
        }
    }

    public void cancel() {
        stopped = true;
    }

    /**
     * Needs open() first, because format and size come from it; the codec is created, configured
     * to the texture surface and started here.
     */
    public void prepare(EGLContext sharedContext, Size outSize) {
        synchronized (this) {
            glRenderer = new VideoRenderer(sharedContext, outSize.getWidth(), outSize.getHeight());
            glRenderer.start();
            frameRenderer = new SurfaceRenderer(context.getResources());
            frameRenderer.createTexture();
            frameRenderer.setInputSize(size);
            frameRenderer.setOutputSize(outSize);
            frameRenderer.applyMatrix(source.getMatrix());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                    codec.configure(format, frameRenderer.getSurface(), null, 0);
                } catch (IOException e) {
                    // The IOException is rethrown as a RuntimeException, which MergeManager's
                    // decoder runners catch.
                    throw new IllegalStateException(e);
                }
            } else codec = MediaUtils.createDecoder(format, frameRenderer.getSurface());
            codec.start();
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Each seek request is consumed once by getAndSet. If several seeks arrive between calls, only
     * the latest is applied.
     */
    public int feedInput(long timeoutUs) {
        synchronized (this) {
            long seekUs = pendingSeekUs.getAndSet(-1L);
            if (seekUs >= 0L) {
                // Flushing drops the queued input and pending output that belong to the old
                // position.
                codec.flush();
                extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            if (inputEnded) return STATUS_IDLE;
            int trackIndex = extractor.getSampleTrackIndex();
            // A sample from a different track is left unread, and the call reports STATUS_IDLE.
            if (trackIndex >= 0 && trackIndex != this.trackIndex) return STATUS_IDLE;
            int result = CodecUtil.dequeueInputBuffer(codec, timeoutUs);
            if (result < 0) return STATUS_IDLE;
            // A negative track index means the extractor has no more samples, so an empty buffer
            // flagged END_OF_STREAM is queued instead of data.
            if (trackIndex < 0) {
                extractor.unselectTrack(this.trackIndex);
                inputEnded = true;
                CodecUtil.queueInputBuffer(codec, result, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return STATUS_IDLE;
            }
            ByteBuffer inputBuffer = CodecUtil.getInputBuffer(codec, result);
            int sampleSize = extractor.readSampleData(inputBuffer, 0);
            int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            CodecUtil.queueInputBuffer(codec, result, 0, sampleSize, extractor.getSampleTime(), flags);
            extractor.advance();
        }
        // STATUS_DONE makes step() call again at once, until no input buffer is free within the
        // timeout.
        return STATUS_DONE;
    }

    public boolean isOutputEnded() {
        return outputEnded;
    }

    /**
     * Each resource is released only if present and then nulled, so a second call does nothing.
     */
    public void release() {
        synchronized (this) {
            if (glRenderer != null) {
                glRenderer.release();
                glRenderer = null;
            }
            if (frameRenderer != null) {
                frameRenderer.release();
                frameRenderer = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                codec.release();
                codec = null;
            }
        }
    }

    /**
     * The codec is flushed before the extractor moves, so buffers from the old position are
     * discarded; the target is clamped to 0..durationUs. Both happen on the decode thread at its
     * next feedInput, never alongside its codec and extractor calls.
     */
    public void seek(long timeUs) {
        // Clamping examples: -5 becomes 0, and durationUs + 1 becomes durationUs. Nothing is
        // recorded before open() or after release().
        if (extractor != null) pendingSeekUs.set(Math.min(Math.max(0L, timeUs), durationUs));
    }

    /**
     * Runs on the caller's thread, and step() uses zero timeouts, so the loop polls without
     * blocking in the codec.
     */
    public void runLoop() {
        while (!stopped && !isOutputEnded()) step();
    }

    public void open() throws IOException {
        synchronized (this) {
            extractor = new MediaExtractor();
            extractor.setDataSource(context, source.getUri(), null);
            trackIndex = MediaUtils.selectVideoTrack(extractor);
            format = extractor.getTrackFormat(trackIndex);
            extractor.selectTrack(trackIndex);
            // Decoding starts at the sync sample at or before the clip's trim start.
            extractor.seekTo(source.getStartTimeUs(), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            durationUs = MediaUtils.getDurationMs(context, source.getUri()) * 1000L;
            size = MediaUtils.getVideoSize(context, source.getUri());
            // Resetting the end flags and stopped lets the decoder start a fresh pass.
            inputEnded = false;
            outputEnded = false;
            stopped = false;
        }
    }

    /**
     * Draining repeats while it returns STATUS_RETRY, then feeding repeats until STATUS_IDLE.
     * Example: drain gives RETRY then DONE, and feed gives DONE, DONE, IDLE; the result is true.
     */
    public boolean step() {
        boolean advanced = false;
        int status;
        do {
            status = drainOutput(0);
            if (status != STATUS_IDLE) advanced = true;
        } while (status == STATUS_RETRY);
        while (feedInput(0) != STATUS_IDLE) advanced = true;
        return advanced;
    }

    /**
     * onFrame receives the texture drawn by the SurfaceRenderer and the buffer's presentation
     * time; onEnd is called once output reaches end of stream.
     */
    public interface FrameListener {
        void onFrame(ClipSource source, ClipDecoder decoder, int texture, long presentationTimeUs);

        void onEnd(ClipSource source, ClipDecoder decoder);
    }
}
