package com.dalnolin.mediakit.export;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.EncodeMode;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.SurfaceRenderer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-encodes a video back to front. The video is decoded one group of pictures at a time, from
 * the last sync frame backwards; each group's frames are kept as textures and encoded in reverse
 * order. The audio is not kept.
 */
public class VideoComposer extends ComposeTask {
    private static final String TAG = "VideoComposer";
    private final Context context;
    private final Uri uri;
    private final Logger logger;

    public VideoComposer(Context context, Uri uri, Logger logger) {
        this.context = context;
        this.uri = uri;
        this.logger = logger;
    }

    @Override
    public void encode(FileDescriptor fd, String outputPath, EncodeMode encodeMode, Size size, int bitrate) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        SurfaceRenderer renderer = null;
        try {
            extractor.setDataSource(context, uri, null);
            int track = findTrack(extractor, "video/");
            if (track < 0) {
                throw new IOException("No video track in " + uri);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            List<Long> syncTimes = new ArrayList<>();
            // The track is scanned from its first sample; the scan leaves the extractor at the end
            // of the track.
            do {
                if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    syncTimes.add(extractor.getSampleTime());
                }
            } while (extractor.advance());
            // Without a sync frame no group can be decoded.
            if (syncTimes.isEmpty()) {
                throw new IOException("No sync frame in " + uri);
            }
            logger.debug(TAG, syncTimes.size() + " groups of pictures");

            muxer = openMuxer(fd, outputPath);
            // The turn stays metadata: the decoder draws the stored frame, the muxer keeps the hint.
            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                format.setInteger(MediaFormat.KEY_ROTATION, 0);
            }
            startEncoder(encodeMode, size, bitrate, EGL14.EGL_NO_CONTEXT);
            renderer = new SurfaceRenderer(context.getResources());
            renderer.setInputSize(new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)));
            renderer.setOutputSize(size);
            renderer.createTexture();
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, renderer.getSurface(), null, 0);
            decoder.start();

            // The presentation time of the video's last frame, taken from the first frame encoded;
            // output times count down from it.
            long lastPtsUs = -1;
            for (int k = syncTimes.size() - 1; k >= 0 && !canceled; k--) {
                List<int[]> frames = new ArrayList<>();
                List<Long> times = new ArrayList<>();
                // Each group starts at a sync frame, so decoder state left by the previous group
                // is flushed.
                decoder.flush();
                decodeRange(extractor, decoder, renderer, syncTimes.get(k),
                        k + 1 < syncTimes.size() ? syncTimes.get(k + 1) : -1,
                        (texture, ptsUs) -> {
                            // Each frame is copied into its own texture because the renderer's
                            // texture is overwritten by the next frame; a whole group is held in
                            // memory at once.
                            frames.add(copyTexture(texture, size));
                            times.add(ptsUs);
                        });
                for (int i = frames.size() - 1; i >= 0 && !canceled; i--) {
                    if (lastPtsUs < 0) {
                        lastPtsUs = times.get(i);
                    }
                    beginFrame(size);
                    drawTexture(frames.get(i)[1], -1f, -1f, 1f, 1f, false);
                    // Output time is lastPtsUs minus the frame's time; with the last frame at
                    // 10,000,000 us it becomes 0, a frame at 9,966,667 us becomes 33,333.
                    swapFrame(lastPtsUs - times.get(i));
                }
                // Freed per group, so only one group's copies are alive at a time.
                for (int[] frame : frames) {
                    GLES20.glDeleteFramebuffers(1, frame, 0);
                    GLES20.glDeleteTextures(1, frame, 1);
                }
                // Progress is the share of the video before this group's start; a group at 4 s of
                // a 10 s video gives 0.6. Math.max keeps the divisor at least 1 when lastPtsUs is
                // 0 or still -1.
                reportProgress(1.0 - syncTimes.get(k) * 1.0 / Math.max(1, lastPtsUs));
            }
            if (!canceled) {
                drainEncoder(true);
            }
        } finally {
            // The decoder goes first because it draws into the renderer's surface.
            if (decoder != null) {
                decoder.release();
            }
            if (renderer != null) {
                renderer.release();
            }
            extractor.release();
            releaseEncoder();
        }
    }

    /**
     * Draws texture into a new framebuffer texture of size; returns {framebuffer, texture}.
     */
    private int[] copyTexture(int texture, Size size) {
        int[] ids = new int[2];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glGenTextures(1, ids, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[1]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, size.getWidth(), size.getHeight(), 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, ids[1], 0);
        GLES20.glViewport(0, 0, size.getWidth(), size.getHeight());
        drawTexture(texture, -1f, -1f, 1f, 1f, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids;
    }
}
