package com.dalnolin.mediakit.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.EGL14;
import android.util.Size;

import com.dalnolin.mediakit.EncodeMode;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util2.GlUtil;
import com.dalnolin.mediakit.util2.MediaUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a still image into a video of the given length (30 frames a second).
 */
public class TrimComposer extends ComposeTask {
    private static final String TAG = "TrimComposer";
    /**
     * Integer division gives 33333 us, so 30 frames span 999990 us rather than a full second.
     */
    private static final long FRAME_US = 1_000_000L / 30;
    private final Context context;
    private final Uri uri;
    private final Logger logger;

    public TrimComposer(Context context, Uri uri, Logger logger) {
        this.context = context;
        this.uri = uri;
        this.logger = logger;
    }

    @Override
    public void trim(FileDescriptor fd, String outputPath, EncodeMode encodeMode, long durationUs) throws IOException {
        Bitmap bitmap;
        // A URI with no scheme is opened as a file path; any other goes through the content
        // resolver.
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("Unable to decode the image " + uri);
        }
        Size size = MediaUtils.getEncodeSize(encodeMode.getValue(), bitmap.getWidth(), bitmap.getHeight());
        logger.debug(TAG, "Image " + bitmap.getWidth() + " x " + bitmap.getHeight() + " -> " + size.getWidth() + " x " + size.getHeight());
        try {
            muxer = openMuxer(fd, outputPath);
            startEncoder(encodeMode, size, MediaUtils.getBitrate(size.getWidth(), size.getHeight()), EGL14.EGL_NO_CONTEXT);
            int texture = GlUtil.loadTexture(bitmap, -1, true);
            // Frames fall at 0, 33333, 66666 ... below durationUs; 1,000,000 us gives 31 frames.
            // With durationUs 0 no frame is drawn, so the progress division below never runs with
            // a zero divisor.
            for (long ptsUs = 0; ptsUs < durationUs && !canceled; ptsUs += FRAME_US) {
                beginFrame(size);
                drawTexture(texture, -1f, -1f, 1f, 1f, true);
                swapFrame(ptsUs);
                reportProgress(ptsUs * 1.0 / durationUs);
            }
            GlUtil.deleteTextures(new int[]{texture});
            // A canceled export skips the final drain of the encoder.
            if (!canceled) {
                drainEncoder(true);
            }
        } finally {
            releaseEncoder();
        }
    }
}
