/*
 * Renders a text clip as one fixed texture on a timeline. open() resets the timing from the track,
 * and prepare() creates the GL renderer and uploads the bitmap from drawText(). runLoop() then
 * emits that single texture with rising timestamps until the duration is used up, so prepare()
 * must run before it; until then texture is -1. Setup and teardown hold the object's lock.
 * positionUs is volatile, so a seek written on another thread is seen by the loop.
 */
package com.dalnolin.mediakit.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.EGLContext;
import android.util.Size;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.decode.ClipDecoder;
import com.dalnolin.mediakit.decode.ClipSource;
import com.dalnolin.mediakit.export.VideoRenderer;
import com.dalnolin.mediakit.util2.GlUtil;

/**
 * Stands in for a video decoder for a TextTrack: draws the track's text once into a texture of
 * the output size and hands that texture to the listener as a 30 fps frame stream until the
 * track's duration has passed.
 */
public class TextDecoder extends ClipDecoder {
    /**
     * This is 33,333 µs, because integer division drops the remainder; 30 frames therefore span
     * 999,990 µs rather than a full second.
     */
    private static final long FRAME_US = 1_000_000L / 30;

    private final TextTrack track;
    /**
     * -1 means no texture is uploaded; release() deletes a texture only when one is set.
     */
    private int texture = -1;
    /**
     * Timestamp of the next frame, on the same scale as the track's start time, where open()
     * places it.
     */
    private volatile long positionUs;

    public TextDecoder(@NonNull Context context, @NonNull ClipSource source) {
        super(context, source);
        track = (TextTrack) source;
    }

    @Override
    public void open() {
        synchronized (this) {
            // getDurationMs() gives Long.MAX_VALUE / 1000 when no end is set; multiplying by 1000
            // stays just under Long.MAX_VALUE, so the end test never overflows.
            durationUs = track.getDurationMs() * 1000L;
            positionUs = track.getStartTimeUs();
            inputEnded = false;
            outputEnded = false;
            stopped = false;
        }
    }

    @Override
    public void prepare(EGLContext sharedContext, Size outSize) {
        synchronized (this) {
            glRenderer = new VideoRenderer(sharedContext, outSize.getWidth(), outSize.getHeight());
            glRenderer.start();
            size = outSize;
            texture = GlUtil.loadTexture(drawText(outSize), -1, true);
        }
    }

    /**
     * The text centred on the frame, then moved, scaled and rotated by the track's transform;
     * drawn upside down so the texture rows run bottom-up like the decoded frames'. A text size
     * set relative to the screen is taken at a 720 px wide frame.
     */
    public Bitmap drawText(Size outSize) {
        int width = outSize.getWidth(), height = outSize.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f, -1f, width / 2f, height / 2f);
        float[] m = track.getMatrix();
        // m[3] and m[4] move the centre by that fraction of half the frame. For example, at width
        // 720 with m[3] = 0.5, the x centre is 360 + 180 = 540; y is subtracted rather than added.
        canvas.translate(width / 2f + m[3] * width / 2f, height / 2f - m[4] * height / 2f);
        canvas.rotate(m[2]);
        // A zero scale factor is read as 1, so a transform whose scale entries are zero draws the
        // text at its natural size.
        canvas.scale(m[0] != 0f ? m[0] : 1f, m[1] != 0f ? m[1] : 1f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // For example, size 20 on a 1080 px wide frame with ratioToScreen gives 20 * 1080 / 720 =
        // 30 px.
        paint.setTextSize(track.ratioToScreen ? track.size * width / 720f : track.size);
        paint.setTypeface(track.typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // Null text gives no lines, so only the background box, if any, is drawn.
        String[] lines = track.text != null ? track.text.split("\n") : new String[0];
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // Top of the text block relative to the centre, which centres the block vertically; for
        // example, 3 lines of 40 px give top = -60.
        float top = -lineHeight * lines.length / 2f;
        if (track.hasBgColor) {
            float maxWidth = 0;
            for (String line : lines) maxWidth = Math.max(maxWidth, paint.measureText(line));
            Paint bg = new Paint();
            bg.setColor(track.bgColor);
            float pad = track.spacePadding;
            // The box is as wide as the widest line and runs from top to -top, with spacePadding
            // added on every side.
            canvas.drawRect(new RectF(-maxWidth / 2f - pad, top - pad, maxWidth / 2f + pad, -top + pad), bg);
        }
        for (int i = 0; i < lines.length; i++) {
            // Baseline of line i. ascent is negative, so subtracting it moves from the line's top
            // down to its baseline.
            float y = top + i * lineHeight - metrics.ascent;
            // The stroke is drawn before the fill, so the fill covers the inner half of the
            // outline.
            if (track.hasStroke) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(track.strokeWidth);
                paint.setColor(track.strokeColor);
                canvas.drawText(lines[i], 0, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(track.color);
            if (track.hasShadow) paint.setShadowLayer(track.shadowRadius, 0, 0, track.shadowColor);
            canvas.drawText(lines[i], 0, y, paint);
            // Cleared so that one line's shadow is not applied to the next line's stroke.
            paint.clearShadowLayer();
        }
        return bitmap;
    }

    @Override
    public void runLoop() {
        // The loop does not sleep; each pass emits either a frame or the end at once.
        while (!stopped && !outputEnded) {
            // Elapsed time is counted from the track start, where open() puts positionUs. For
            // example, with durationUs 1,000,000, frames go out at offsets 0, 33,333, …, 999,990,
            // which is 31 frames, and then the end follows.
            if (positionUs - track.getStartTimeUs() >= durationUs) {
                outputEnded = true;
                if (listener != null) listener.onEnd(source, this);
            } else {
                // The timestamp is read before the advance, so the first frame carries the start
                // time itself.
                long pts = positionUs;
                positionUs += FRAME_US;
                if (listener != null) listener.onFrame(source, this, texture, pts);
            }
        }
    }

    public void seekTo(long timeUs) {
        // Written without the lock; because the field is volatile, runLoop() sees the new value
        // and emits its next frame from this time.
        positionUs = timeUs;
    }

    @Override
    public void seek(long timeUs) {
        seekTo(timeUs);
    }

    @Override
    public void release() {
        synchronized (this) {
            // Deletes the texture only if prepare() made one; resetting it to -1 makes a second
            // release() leave the texture alone.
            if (texture != -1) GlUtil.deleteTextures(new int[]{texture});
            texture = -1;
            if (glRenderer != null) {
                glRenderer.release();
                glRenderer = null;
            }
        }
    }
}
