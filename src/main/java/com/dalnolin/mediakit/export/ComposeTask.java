package com.dalnolin.mediakit.export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.EncodeMode;
import com.dalnolin.mediakit.render.SurfaceRenderer;
import com.dalnolin.mediakit.util2.GlUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * One export job run by MediaComposer. Every job method blocks until the output is written or
 * the task is canceled; a job only implements the method its MediaComposer call uses. The
 * helpers below are the encode side the jobs share: a surface encoder drawn through EGL, and a
 * MediaMuxer fed by the encoder and by copied audio samples.
 */
public abstract class ComposeTask {
    /**
     * How long one dequeue waits, and how many empty dequeues in a row count as a codec that
     * gives no output (about 5 s).
     */
    protected static final long TIMEOUT_US = 10_000;
    /**
     * 500 tries of 10,000 µs each make the 5 s limit.
     */
    protected static final int MAX_EMPTY_TRIES = 500;

    /**
     * How long a rendered decoder frame may take to reach the SurfaceTexture.
     */
    protected static final long FRAME_WAIT_MS = 500;

    public interface ProgressListener {
        void onProgress(double progress);
    }

    /**
     * Gets each decoded frame as a 2D texture of the renderer's output size.
     */
    protected interface FrameSink {
        void onFrame(int texture, long ptsUs);
    }

    /**
     * Volatile so that a cancel() from another thread is seen by the loops that poll this flag.
     */
    protected volatile boolean canceled;
    protected ProgressListener progressListener;

    protected MediaMuxer muxer;
    /**
     * drainEncoder skips writing samples until this is true.
     */
    protected boolean muxerStarted;
    /**
     * Stays -1 until drainEncoder adds the tracks on the encoder's format change.
     */
    protected int videoTrack = -1;
    protected int audioTrack = -1;
    /**
     * Audio format added to the muxer together with the encoder's video format; null for none.
     */
    protected MediaFormat audioFormat;
    /**
     * Output length copySamples measures its progress against; 0 for no progress.
     */
    protected long progressTotalUs;

    protected MediaCodec encoder;
    protected Surface inputSurface;
    protected EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    protected EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    protected EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    protected final MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
    /**
     * 0 until drawQuad first builds the program on the current EGL context; releaseEncoder deletes
     * it.
     */
    protected int quadProgram;

    private static final String QUAD_VERTEX = "attribute vec2 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "  vTex = aTex;\n"
            + "}\n";
    private static final String QUAD_FRAGMENT = "precision mediump float;\n"
            + "uniform sampler2D uTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTex, vTex);\n"
            + "}\n";

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }

    protected void reportProgress(double progress) {
        if (progressListener != null) {
            // Clamped to 0..1, so listeners never see values past the ends from timestamps beyond
            // the total.
            progressListener.onProgress(Math.min(Math.max(progress, 0), 1));
        }
    }

    public void mergeTo(String outputPath) throws IOException {
        throw new UnsupportedOperationException("mergeTo");
    }

    public void encode(FileDescriptor fd, String outputPath, EncodeMode encodeMode, Size size, int bitrate) throws IOException {
        throw new UnsupportedOperationException("encode");
    }

    public void trim(FileDescriptor fd, String outputPath, EncodeMode encodeMode, long durationUs) throws IOException {
        throw new UnsupportedOperationException("trim");
    }

    public void composeTracks(List<ExportTrack> tracks, FileDescriptor fd, String outputPath, EncodeMode encodeMode,
                              Size size, int bitrate, EGLContext sharedContext) throws IOException {
        throw new UnsupportedOperationException("composeTracks");
    }

    public void transform(FileDescriptor fd, String outputPath) throws IOException {
        throw new UnsupportedOperationException("transform");
    }

    /**
     * An MP4 muxer on the descriptor when there is one, else on the path.
     */
    protected static MediaMuxer openMuxer(FileDescriptor fd, String outputPath) throws IOException {
        if (fd != null) {
            return new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Index of the first track whose mime starts with prefix ("video/", "audio/"), or -1.
     */
    protected static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the selected track's samples with times in [startUs, endUs) into the muxer track,
     * shifted by offsetUs - startUs. endUs < 0 means to the end. Returns the last written time.
     */
    protected long copySamples(MediaExtractor extractor, int muxerTrack, long startUs, long endUs, long offsetUs) {
        // One 1 MiB buffer is reused for every sample, so each sample must fit in it.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long lastUs = offsetUs;
        // No seek is made at 0, so the extractor must already be at the start of the track.
        if (startUs > 0) {
            // The previous sync frame can lie before startUs. Those earlier samples are read but
            // skipped below.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        while (!canceled) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            long timeUs = extractor.getSampleTime();
            // A negative size marks the end of the track.
            if (size < 0 || (endUs >= 0 && timeUs >= endUs)) {
                break;
            }
            if (timeUs >= startUs) {
                // Times are shifted so that startUs lands on offsetUs. With startUs 2,000,000 and
                // offsetUs 500,000, a sample at 2,040,000 is written at 540,000. The extractor's
                // sync flag becomes the codec key-frame flag.
                info.set(0, size, timeUs - startUs + offsetUs,
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(muxerTrack, buffer, info);
                lastUs = info.presentationTimeUs;
                if (progressTotalUs > 0) {
                    // Progress is reported only when a total is set.
                    reportProgress(lastUs * 1.0 / progressTotalUs);
                }
            }
            if (!extractor.advance()) {
                break;
            }
        }
        // If no sample was written, this is offsetUs itself.
        return lastUs;
    }

    /**
     * Decodes the selected video track of extractor from startUs (from the sync frame before it)
     * to endUs (< 0: to the end) through the started decoder, whose output surface is the
     * renderer's, and hands every frame in the range to sink. Ends the decoder's stream, so the
     * decoder must be flushed before it is used again. Fails when the decoder stops giving output.
     */
    protected void decodeRange(MediaExtractor extractor, MediaCodec decoder, SurfaceRenderer renderer,
                               long startUs, long endUs, FrameSink sink) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Unlike copySamples, this always seeks, even when startUs is 0.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        boolean inputDone = false;
        int emptyTries = 0;
        while (!canceled) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    emptyTries = 0;
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    long timeUs = extractor.getSampleTime();
                    if (size < 0 || (endUs >= 0 && timeUs >= endUs)) {
                        // The empty end-of-stream buffer is queued once. After that, only output
                        // is drained until the flagged buffer comes back.
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, timeUs, 0);
                        // A false return from advance shows up as a negative size on the next
                        // read.
                        extractor.advance();
                    }
                }
            }
            // Only consecutive empty output dequeues count toward the limit. Any buffer resets the
            // count, and format changes neither count nor reset it.
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out >= 0) {
                emptyTries = 0;
                // Frames decoded from the sync frame before startUs are dropped without rendering.
                // Buffers of size 0 carry no picture.
                boolean render = info.size > 0 && info.presentationTimeUs >= startUs
                        && (endUs < 0 || info.presentationTimeUs < endUs);
                // Releasing with render set sends the frame to the renderer's surface. It arrives
                // asynchronously, so the code waits before drawing.
                decoder.releaseOutputBuffer(out, render);
                if (render) {
                    if (!renderer.awaitFrame(FRAME_WAIT_MS)) {
                        throw new IllegalStateException("The decoder frame never reached the surface");
                    }
                    sink.onFrame(renderer.drawOutput(), info.presentationTimeUs);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (out == MediaCodec.INFO_TRY_AGAIN_LATER && ++emptyTries >= MAX_EMPTY_TRIES) {
                throw new IllegalStateException("The decoder gave no output");
            }
        }
    }

    /**
     * Starts a surface encoder and makes an EGL context current on its input surface (shared with
     * sharedContext), so GL drawing on this thread becomes encoder input.
     */
    protected void startEncoder(EncodeMode encodeMode, Size size, int bitrate, EGLContext sharedContext) throws IOException {
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, size.getWidth(), size.getHeight());
        // COLOR_FormatSurface makes the encoder take its input from createInputSurface rather than
        // from byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // 30 fps and a key frame every 1 s are rate-control hints. The actual timing comes from
        // the presentation times set in swapFrame.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(mime);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        inputSurface = encoder.createInputSurface();

        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to index 0 and the minor version to index 1.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new IllegalStateException("unable to initialize EGL14");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0)) {
            throw new IllegalStateException("unable to find a recordable EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Sharing lets textures created in sharedContext be drawn in this context.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0],
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglSurface == null || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        // Started only after EGL is current. If anything above throws, the encoder is configured
        // but not started, and releaseEncoder still frees it.
        encoder.start();
    }

    /**
     * Draws a 2D texture, alpha blended, into the rectangle left..right, bottom..top (GL clip
     * coordinates) of the bound framebuffer. flipY is for textures loaded from bitmaps, whose
     * first row is the top.
     */
    protected void drawTexture(int texture, float left, float bottom, float right, float top, boolean flipY) {
        // The triangle-strip order bottom-left, bottom-right, top-left, top-right covers the
        // rectangle with two triangles.
        drawQuad(texture, new float[]{left, bottom, right, bottom, left, top, right, top}, flipY);
    }

    /**
     * Same, into the quad with corners bottom-left, bottom-right, top-left, top-right (x, y pairs).
     */
    protected void drawQuad(int texture, float[] corners, boolean flipY) {
        if (quadProgram == 0) {
            quadProgram = GlUtil.createProgram(GlUtil.loadShader(QUAD_VERTEX, GLES20.GL_VERTEX_SHADER),
                    GlUtil.loadShader(QUAD_FRAGMENT, GLES20.GL_FRAGMENT_SHADER));
        }
        // Texture t normally runs from 0 at the bottom to 1 at the top. Flipping swaps the two, so
        // a bitmap's first row lands at the top.
        float b = flipY ? 1f : 0f;
        float t = flipY ? 0f : 1f;
        FloatBuffer position = GlUtil.toFloatBuffer(corners);
        FloatBuffer coords = GlUtil.toFloatBuffer(new float[]{0f, b, 1f, b, 0f, t, 1f, t});
        GLES20.glUseProgram(quadProgram);
        int aPos = GLES20.glGetAttribLocation(quadProgram, "aPos");
        int aTex = GLES20.glGetAttribLocation(quadProgram, "aTex");
        GLES20.glEnableVertexAttribArray(aPos);
        GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, position);
        GLES20.glEnableVertexAttribArray(aTex);
        GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(quadProgram, "uTex"), 0);
        // Blending is on only for this draw and is switched off again afterwards.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(aPos);
        GLES20.glDisableVertexAttribArray(aTex);
    }

    /**
     * Binds the encoder surface as the target and clears it to black.
     */
    protected void beginFrame(Size size) {
        // Framebuffer 0 is the current EGL window surface, here the encoder's input.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        // Alpha is 1, so blended textures are composited over opaque black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Hands the frame drawn on the encoder surface to the encoder at ptsUs and drains what it made.
     */
    protected void swapFrame(long ptsUs) {
        // EGL takes nanoseconds, so 33,333 µs becomes 33,333,000 ns.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsUs * 1000L);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        // Mid-stream draining returns as soon as no output is ready, so drawing is not held up.
        drainEncoder(false);
    }

    /**
     * Moves encoded output into the muxer. At the end of stream it waits for the encoder's last
     * buffer, failing after MAX_EMPTY_TRIES empty dequeues in a row instead of waiting forever.
     */
    protected void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            // Signalled before draining, so the encoder flushes and finally returns a buffer
            // flagged END_OF_STREAM.
            encoder.signalEndOfInputStream();
        }
        int emptyTries = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(encodeInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Mid-stream, an empty dequeue only means no output is ready yet.
                if (!endOfStream) {
                    return;
                }
                if (++emptyTries >= MAX_EMPTY_TRIES) {
                    throw new IllegalStateException("The encoder gave no output");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // MediaMuxer accepts no tracks after start(), so a second format cannot be
                // handled.
                if (muxerStarted) {
                    throw new IllegalStateException("Encoder format changed twice");
                }
                videoTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) {
                    // The audio track must be added here, before start(), for the same reason.
                    audioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                emptyTries = 0;
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is already part of the format passed to addTrack, so it is
                    // not written as a sample.
                    encodeInfo.size = 0;
                }
                if (encodeInfo.size > 0 && muxerStarted && data != null) {
                    muxer.writeSampleData(videoTrack, data, encodeInfo);
                }
                // Released even when it was not written, or the encoder would run out of output
                // buffers.
                encoder.releaseOutputBuffer(index, false);
                if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Releases the encoder, its EGL surface and context, and stops the muxer if it was started.
     */
    protected void releaseEncoder() {
        if (quadProgram != 0) {
            GLES20.glDeleteProgram(quadProgram);
            quadProgram = 0;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first, so the surface and context are actually freed rather than kept alive
            // as current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        releaseMuxer();
    }

    protected void releaseMuxer() {
        if (muxer != null) {
            // stop() is valid only on a started muxer and throws otherwise.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }
}
