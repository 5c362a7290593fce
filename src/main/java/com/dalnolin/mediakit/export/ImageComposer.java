/*
 * The composer first walks the tracks to sum their durations and take the audio format of the
 * first non-muted track that has audio. It then opens the muxer and encoder inherited from
 * ComposeTask and encodes each track's video at a running timeline offset. After a final drain it
 * copies each track's audio at the same offsets. Each track gets its own SurfaceRenderer and
 * decoder. The frame placement from frameCorners is computed once per track, while text overlays
 * are built per frame by textFrame, renderText and drawText. The finally block releases the
 * encoder and the tracks' extractors whether the job finishes, is canceled or throws.
 */
package com.dalnolin.mediakit.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Size;

import com.dalnolin.mediakit.EncodeMode;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.render.SurfaceRenderer;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;
import com.dalnolin.mediakit.text.TextTrack;
import com.dalnolin.mediakit.util2.GlUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encodes the export tracks one after another into one MP4: each track's clip range is decoded,
 * drawn through its FilterChain (turned, mirrored and fitted to the output) with its texts on top
 * into the encoder's input surface, and its audio samples in the same range are copied after the
 * video.
 */
public class ImageComposer extends ComposeTask {
    private static final String TAG = "ImageComposer";
    private final Context context;
    private final Logger logger;
    /**
     * The plan of the running job, kept as given.
     */
    public List<ExportTrack> tracks;
    public Size outputSize;

    public ImageComposer(Context context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public void composeTracks(List<ExportTrack> tracks, FileDescriptor fd, String outputPath, EncodeMode encodeMode,
                              Size size, int bitrate, EGLContext sharedContext) throws IOException {
        this.tracks = tracks;
        this.outputSize = size;
        // Sum of every track's duration, used only as the progress denominator.
        long totalUs = 0;
        for (ExportTrack track : tracks) {
            totalUs += track.getDurationUs();
            // Only the first non-muted track whose audio extractor holds an audio track sets
            // audioFormat; later tracks are not compared with it.
            if (audioFormat == null && !track.isMute()) {
                int audio = findTrack(track.getAudioExtractor(), "audio/");
                if (audio >= 0) {
                    audioFormat = track.getAudioExtractor().getTrackFormat(audio);
                }
            }
        }
        try {
            // The muxer is opened before the encoder is started, and both exist before any track
            // is encoded.
            muxer = openMuxer(fd, outputPath);
            startEncoder(encodeMode, size, bitrate, sharedContext);
            long offsetUs = 0;
            for (ExportTrack track : tracks) {
                // Cancellation is checked here only between tracks, so a track already started is
                // encoded to its end.
                if (canceled) {
                    break;
                }
                encodeTrack(track, size, offsetUs, totalUs);
                offsetUs += track.getDurationUs();
            }
            // A canceled job skips the final drain and the audio copy; the finally block still
            // releases everything.
            if (canceled) {
                return;
            }
            // All video frames are submitted before this drain, and audio is written only after
            // it.
            drainEncoder(true);
            // The audio offsets restart at zero so that each track's samples land at the same
            // timeline position as its video.
            offsetUs = 0;
            for (ExportTrack track : tracks) {
                int audio = findTrack(track.getAudioExtractor(), "audio/");
                // A muted or audio-less track copies nothing, but its duration still advances the
                // offset, leaving silence in its slot.
                if (audioTrack >= 0 && audio >= 0 && !track.isMute()) {
                    track.getAudioExtractor().selectTrack(audio);
                    copySamples(track.getAudioExtractor(), audioTrack, track.getClipStartUs(), track.getClipEndUs(), offsetUs);
                }
                offsetUs += track.getDurationUs();
            }
            // Full progress is reported only after the audio copy, since the per-frame reports
            // stop at the end of the video.
            reportProgress(1.0);
        } finally {
            releaseEncoder();
            // Extractors are released for every track, including any that cancellation skipped.
            for (ExportTrack track : tracks) {
                track.getVideoExtractor().release();
                track.getAudioExtractor().release();
            }
        }
    }

    /**
     * Decodes one track's clip range and draws each decoded frame into the encoder surface at
     * offsetUs plus its time within the clip; offsetUs and totalUs come from composeTracks.
     */
    private void encodeTrack(ExportTrack track, Size size, long offsetUs, long totalUs) throws IOException {
        MediaExtractor extractor = track.getVideoExtractor();
        int video = findTrack(extractor, "video/");
        // A track without a video stream stops the whole job, and the finally block in
        // composeTracks still releases resources.
        if (video < 0) {
            throw new IOException("No video track in " + track.uri);
        }
        extractor.selectTrack(video);
        MediaFormat format = extractor.getTrackFormat(video);
        logger.debug(TAG, "Track " + track.mediaId + ": " + track.getClipStartUs() + " - " + track.getClipEndUs() + " us");
        SurfaceRenderer renderer = new SurfaceRenderer(context.getResources(), track.getFilterChain());
        MediaCodec decoder = null;
        // Cache of still text textures for this track, keyed by TextTrack, each holding {texture
        // id, bitmap width, bitmap height}; animating texts are never stored here.
        Map<TextTrack, int[]> texts = new HashMap<>();
        try {
            // The input and output sizes are set before createTexture, and the renderer's surface
            // is read only after it to configure the decoder.
            renderer.setInputSize(track.getResolution());
            renderer.setOutputSize(size);
            renderer.createTexture();
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, renderer.getSurface(), null, 0);
            decoder.start();
            long startUs = track.getClipStartUs();
            // Clamped to at least 1 µs so the filter progress below never divides by zero.
            long lengthUs = Math.max(1, track.getDurationUs());
            float[] corners = frameCorners(track, size);
            decodeRange(extractor, decoder, renderer, startUs, track.getClipEndUs(), (texture, ptsUs) -> {
                // Filter progress is the fraction of the clip elapsed: with a start of 2,000,000
                // µs, a length of 4,000,000 and a pts of 3,000,000, it is 0.25.
                int filtered = renderer.drawFrame(texture, (ptsUs - startUs) * 1f / lengthUs);
                beginFrame(size);
                drawQuad(filtered, corners, false);
                for (TextTrack text : track.getTextTracks()) {
                    // Primary texts are skipped, and a text shows on the half-open interval
                    // [start, end) of its positions, compared against the source pts.
                    if (!text.isPrimary() && ptsUs >= text.getStartPositionUs() && ptsUs < text.getEndPositionUs()) {
                        drawText(text, texts, size, ptsUs);
                    }
                }
                // The output time is the track offset plus time into the clip: an offset of
                // 5,000,000, a pts of 3,000,000 and a start of 2,000,000 give 6,000,000 µs.
                swapFrame(offsetUs + ptsUs - startUs);
                reportProgress((offsetUs + ptsUs - startUs) * 1.0 / Math.max(1, totalUs));
            });
        } finally {
            // Only cached still-text textures remain at this point; drawText deletes the per-frame
            // ones itself.
            for (int[] text : texts.values()) {
                GlUtil.deleteTextures(new int[]{text[0]});
            }
            if (decoder != null) {
                decoder.release();
            }
            renderer.release();
        }
    }

    /**
     * Where the frame goes on the output: turned clockwise by the track's rotation, mirrored by
     * its flips, and fitted inside the output with its aspect kept (GL clip coordinates).
     */
    private static float[] frameCorners(ExportTrack track, Size size) {
        // Worked example: a 1920x1080 source turned 90 into a 1080x1920 output shows as 1080x1920,
        // so the scale is 1 and the half sizes are 960 and 540. The corner (-960,-540) rotates to
        // (-540,960), which normalises to (-1,1): bottom-left becomes top-left, a clockwise turn.
        Size source = track.getResolution();
        boolean turned = track.rotation == 90 || track.rotation == 270;
        float shownW = turned ? source.getHeight() : source.getWidth();
        float shownH = turned ? source.getWidth() : source.getHeight();
        // The smaller ratio makes the whole turned frame fit; the other axis is letterboxed.
        float scale = Math.min(size.getWidth() / shownW, size.getHeight() / shownH);
        float halfW = source.getWidth() * scale / 2f;
        float halfH = source.getHeight() * scale / 2f;
        // A negative angle under this rotation formula, with y pointing up, turns the corners
        // clockwise.
        double angle = Math.toRadians(-track.rotation);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // The corners are pixel offsets from the centre, in the order bottom-left, bottom-right,
        // top-left, top-right; the flips and the division by the half output size turn them into
        // clip coordinates.
        float[] corners = {-halfW, -halfH, halfW, -halfH, -halfW, halfH, halfW, halfH};
        for (int i = 0; i < corners.length; i += 2) {
            float x = corners[i] * cos - corners[i + 1] * sin;
            float y = corners[i] * sin + corners[i + 1] * cos;
            corners[i] = (track.flipHorizontal ? -x : x) / size.getWidth() * 2f;
            corners[i + 1] = (track.flipVertical ? -y : y) / size.getHeight() * 2f;
        }
        return corners;
    }

    /**
     * A text's entry animation on one frame. progress runs from 0 to 1 over the first
     * animationDurationMs from the text's start and then stays 1, where the text stands still as
     * placed; a text with no animation is always at 1.
     */
    static final class TextFrame {
        float progress = 1f;
        float alpha = 1f;
        /** Move as parts of the output's width and height (up positive), turn in degrees, scale. */
        float dx, dy, rotate, scale = 1f;
        /** The part of the text shown: left, top, right, bottom as parts of its bitmap. */
        final float[] clip = {0f, 0f, 1f, 1f};
        /** A circle around the text's centre that shows it, as a part of its half diagonal. */
        float radius = 1f;
        /** How many characters are shown, from the first. */
        int chars = Integer.MAX_VALUE;
    }

    static TextFrame textFrame(TextTrack text, long ptsUs) {
        TextFrame f = new TextFrame();
        // The animation length is given in milliseconds and converted to µs for comparison with
        // pts values.
        long durationUs = text.animationDurationMs * 1000L;
        if (text.animation == GlTextAnimationType.NONE || durationUs <= 0) {
            return f;
        }
        // p is clamped to [0,1], so a pts before the text's start gives 0. With a 500 ms
        // animation, a pts 250,000 µs after the start gives p = 0.5 and q = 0.5.
        float p = Math.min(1f, Math.max(0f, (ptsUs - text.getStartPositionUs()) * 1f / durationUs));
        float q = 1f - p;
        // on toggles every eighth of the animation: p in [0.125, 0.25) gives 1, which is odd, so
        // the twinkle is shown.
        boolean on = (int) (p * 8) % 2 == 1;
        f.progress = p;
        // Once the animation is over, only progress is set and every other field keeps its
        // identity value, which lets drawText treat the text as still.
        if (p >= 1f) {
            return f;
        }
        switch (text.animation) {
            case FADE_IN_I:
            case FADE_IN_II:
                f.alpha = p;
                break;
            case WIPE_LEFT_IN:
                f.clip[2] = p;
                break;
            case WIPE_RIGHT_IN:
                f.clip[0] = q;
                break;
            case WIPE_UP_IN:
                f.clip[3] = p;
                break;
            case WIPE_DOWN_IN:
                f.clip[1] = q;
                break;
            case TYPER_I:
            case TYPER_II:
                // Counts include the newline characters between lines, as renderText spends one
                // per line break: a 10-character text at p = 0.35 shows 3.
                f.chars = (int) (p * text.getText().length());
                break;
            case SLIDE_LEFT_IN:
                f.dx = -q;
                break;
            case SLIDE_RIGHT_IN:
                f.dx = q;
                break;
            case SLIDE_UP_IN:
                f.dy = q;
                break;
            case SLIDE_DOWN_IN:
                f.dy = -q;
                break;
            case ENLARGE_IN:
                f.scale = p;
                break;
            case SHRINK_IN:
                // The text shrinks from twice its size to its own size.
                f.scale = 1f + q;
                break;
            case OPEN_IN:
                f.clip[0] = q / 2f;
                // The visible band opens from the centre outwards: at q = 1 both edges sit at 0.5,
                // and at q = 0 the full width shows.
                f.clip[2] = 1f - q / 2f;
                break;
            case ROTATE:
                f.rotate = q * 360f;
                break;
            case SPIRAL_IN:
                f.rotate = q * 360f;
                f.scale = p;
                break;
            case SPIN_FLY_IN:
                f.rotate = q * 720f;
                // The scale falls from 3 to 1 while the text turns two full times.
                f.scale = 1f + 2f * q;
                break;
            case CHARACTER_SPIRAL_IN:
                f.chars = (int) (p * text.getText().length());
                f.rotate = q * 180f;
                break;
            case TWINKLE:
                f.alpha = on ? 1f : 0f;
                break;
            case FAULT_TWINKLE:
                f.alpha = on ? 1f : 0.5f;
                f.dx = on ? 0f : 0.01f;
                break;
            case CHARACTER_SHAKING:
                // The jitter makes 20 cycles over the animation, with an amplitude of 1% of the
                // frame that dies away as q reaches 0.
                f.dx = 0.01f * q * (float) Math.sin(p * 40 * Math.PI);
                f.dy = 0.01f * q * (float) Math.cos(p * 40 * Math.PI);
                break;
            case CIRCLE_SCAN_IN:
                f.radius = p;
                break;
            // Other animation types draw the text unchanged, yet because progress stays below 1
            // they are still re-rendered on every frame until the animation ends.
            default:
                break;
        }
        return f;
    }

    /**
     * Draws the text's bitmap centred at its translate (GL clip coordinates, up positive), as wide
     * as its scaleX part of the frame, turned by its rotation in degrees, in its entry animation's
     * state at ptsUs. A still text's bitmap is made once; an animating one's on every frame.
     */
    private void drawText(TextTrack text, Map<TextTrack, int[]> texts, Size size, long ptsUs) {
        // The bitmap is rebuilt and uploaded on every frame while the animation runs, and taken
        // from or added to the per-track cache once it is still.
        TextFrame frame = textFrame(text, ptsUs);
        boolean still = frame.progress >= 1f;
        int[] texture = still ? texts.get(text) : null;
        if (texture == null) {
            Bitmap bitmap = renderText(text, frame);
            // Texture id together with the bitmap size; the size gives the aspect used below after
            // the bitmap is recycled.
            texture = new int[]{GlUtil.loadTexture(bitmap, -1, false), bitmap.getWidth(), bitmap.getHeight()};
            bitmap.recycle();
            if (still) {
                texts.put(text, texture);
            }
        }
        float[] transform = text.getTransform();
        // transform[3] sets the width as a part of the output: 0.5 on a 1080-wide output gives
        // halfW = 270. A 400x100 bitmap then gives halfH = 67.5.
        float halfW = transform[3] * frame.scale * size.getWidth() / 2f;
        float halfH = halfW * texture[2] / texture[1];
        // Translate is in clip units and dx in output widths, hence the factor 2: SLIDE_LEFT_IN at
        // q = 1 with transform[0] = 0 puts cx at -540 on a 1080 output, a full width left of
        // centre.
        float cx = (transform[0] + 1f + 2f * frame.dx) * size.getWidth() / 2f;
        float cy = (transform[1] + 1f + 2f * frame.dy) * size.getHeight() / 2f;
        // With y up, a positive angle turns counter-clockwise; the animation's turn is added to
        // the text's own rotation.
        double angle = Math.toRadians(transform[2] + frame.rotate);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[] corners = {-halfW, -halfH, halfW, -halfH, -halfW, halfH, halfW, halfH};
        for (int i = 0; i < corners.length; i += 2) {
            float x = corners[i] * cos - corners[i + 1] * sin + cx;
            float y = corners[i] * sin + corners[i + 1] * cos + cy;
            // Pixel positions are mapped back into clip coordinates in [-1,1] for drawQuad.
            corners[i] = x / size.getWidth() * 2f - 1f;
            corners[i + 1] = y / size.getHeight() * 2f - 1f;
        }
        drawQuad(texture[0], corners, true);
        if (!still) {
            // A per-frame texture is deleted right after use so that animating texts do not pile
            // up textures.
            GlUtil.deleteTextures(new int[]{texture[0]});
        }
    }

    /**
     * The text's lines in its typeface, colour, stroke and shadow, on its background colour, as
     * much of it as the frame shows.
     */
    private static Bitmap renderText(TextTrack text, TextFrame frame) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The drawn width comes from the transform in drawText, so this size sets the bitmap's
        // pixel detail and how large the fixed padding looks next to the glyphs; it is at least
        // 64.
        paint.setTextSize(Math.max(text.getSize(), 64f));
        if (text.getTypeface() != null) {
            paint.setTypeface(text.getTypeface());
        }
        String[] lines = text.getText().split("\n");
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        // The padding makes room for the space padding, the stroke and any shadow blur on every
        // side.
        float pad = text.getSpacePadding() + text.getStrokeWidth() + (text.isHasShadow() ? text.getShadowRadius() : 0);
        // Starting at 1 keeps an empty text from producing a zero-width bitmap.
        float width = 1;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width + 2 * pad), (int) Math.ceil(lineHeight * lines.length + 2 * pad), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The bitmap keeps its full size during wipes, so the visible part stays in place rather
        // than being stretched.
        canvas.clipRect(frame.clip[0] * w, frame.clip[1] * h, frame.clip[2] * w, frame.clip[3] * h);
        Path circle = new Path();
        // A radius of 1 is half the diagonal, so the circle covers the whole bitmap when no scan
        // is running.
        circle.addCircle(w / 2f, h / 2f, frame.radius * (float) Math.hypot(w, h) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        // The alpha layer fades the background colour together with the glyphs; restore at the end
        // composites the layer.
        canvas.saveLayerAlpha(null, Math.round(frame.alpha * 255));
        if (text.isHasBgColor()) {
            canvas.drawColor(text.getBgColor());
        }
        if (text.isHasShadow()) {
            paint.setShadowLayer(text.getShadowRadius(), 0, 0, text.getShadowColor());
        }
        int shown = frame.chars;
        for (int i = 0; i < lines.length; i++) {
            // Each line is centred using its full measured width, so a partly typed line grows
            // from its final position rather than being re-centred.
            float x = pad + (width - paint.measureText(lines[i])) / 2f;
            // The ascent is negative, so subtracting it moves the baseline down to make room for
            // the tallest glyphs.
            float y = pad + lineHeight * i - metrics.ascent;
            String line = lines[i].substring(0, Math.max(0, Math.min(lines[i].length(), shown)));
            // The count spends the line's length plus one for its newline. With lines "ab" and
            // "cd" and chars = 4, the first line shows "ab" and the second "c".
            shown -= lines[i].length() + 1;
            // The stroke is drawn before the fill so that the fill covers the stroke's inner half;
            // any shadow layer applies to both draws.
            if (text.isHasStroke()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(text.getStrokeWidth());
                paint.setColor(text.getStrokeColor());
                canvas.drawText(line, x, y, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(text.getColor());
            canvas.drawText(line, x, y, paint);
        }
        canvas.restore();
        return bitmap;
    }
}
