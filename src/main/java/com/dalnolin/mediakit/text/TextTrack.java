/*
 * Holds one text overlay's timing, placement, text and style as final fields copied from its
 * Builder. The constructor passes timing, loop, matrix and primary to ClipSource and keeps the
 * rest for drawing; TextDecoder reads these public fields directly. transform keeps the five raw
 * values given to setTransform(), while ClipSource receives the same values through
 * super.setTransform().
 */
package com.dalnolin.mediakit.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;

import com.dalnolin.mediakit.decode.ClipSource;
import com.dalnolin.mediakit.render.text.GlTextAnimationType;

/**
 * A text layer on the merge timeline. MergeManager keeps it with the other clip sources and
 * draws the non-primary ones with a TextDecoder; the primary one (the item's own video) is
 * decoded like any clip. The builder setters keep ClipSource.Builder's meanings.
 */
public class TextTrack extends ClipSource {
    /**
     * When true, TextDecoder treats size as relative to a 720 px wide frame; when false, size is
     * in pixels.
     */
    public final boolean ratioToScreen;
    public final float size;
    public final int color;
    public final Typeface typeface;
    public final String typefaceName;
    public final String text;
    /**
     * Gates shadowColor and shadowRadius; when false, those two values are not used in drawing.
     */
    public final boolean hasShadow;
    public final int shadowColor;
    public final float shadowRadius;
    public final GlTextAnimationType animation;
    public final long animationDurationMs;
    /**
     * Gates strokeColor and strokeWidth; TextDecoder draws the outline before the fill only when
     * this is true.
     */
    public final boolean hasStroke;
    public final int strokeColor;
    public final float strokeWidth;
    /**
     * Gates bgColor and spacePadding; when false, no box is drawn behind the text.
     */
    public final boolean hasBgColor;
    public final int bgColor;
    /**
     * Padding in pixels added on every side of the background box.
     */
    public final float spacePadding;
    /**
     * As given to the builder: translate x, translate y, rotation, scale x, scale y.
     */
    public final float[] transform;
    /**
     * A copy of b.primary, which is also passed to ClipSource; isPrimary() returns this copy.
     */
    public final boolean primary;

    private TextTrack(Builder b) {
        // A text track may have no uri; Uri.EMPTY is passed in that case, so the superclass never
        // receives null here.
        super(b.uri != null ? b.uri : Uri.EMPTY, b.startTimeUs, b.endTimeUs, b.startPositionUs, b.endPositionUs, b.loop, b.matrix, b.primary);
        ratioToScreen = b.ratioToScreen;
        size = b.size;
        color = b.color;
        typeface = b.typeface;
        typefaceName = b.typefaceName;
        text = b.text;
        hasShadow = b.hasShadow;
        shadowColor = b.shadowColor;
        shadowRadius = b.shadowRadius;
        animation = b.animation;
        animationDurationMs = b.animationDurationMs;
        hasStroke = b.hasStroke;
        strokeColor = b.strokeColor;
        strokeWidth = b.strokeWidth;
        hasBgColor = b.hasBgColor;
        bgColor = b.bgColor;
        spacePadding = b.spacePadding;
        // The array is shared with the builder, not copied. setTransform() replaces the builder's
        // array instead of editing it, so a later setTransform() call leaves this track's array as
        // it was.
        transform = b.transform;
        primary = b.primary;
    }

    /**
     * Length on the timeline, from the start position to the end position; unbounded (the whole
     * loop) when no end is set.
     */
    public long getDurationMs() {
        // For example, a start of 2,000,000 µs and an end of 5,500,000 µs give 3500 ms. Any
        // negative end counts as unset. Long.MAX_VALUE / 1000 keeps the later multiplication by
        // 1000 from overflowing.
        return endPositionUs < 0 ? Long.MAX_VALUE / 1000L : (endPositionUs - startPositionUs) / 1000L;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * Start on the output timeline.
     */
    public long getStartPositionUs() {
        return startPositionUs;
    }

    /**
     * Negative when no end is set, which getDurationMs() treats as unbounded.
     */
    public long getEndPositionUs() {
        return endPositionUs;
    }

    /**
     * Returns the stored array itself, so a caller's edits change this track.
     */
    public float[] getTransform() {
        return transform;
    }

    public float getSize() {
        return size;
    }

    public int getColor() {
        return color;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getText() {
        return text;
    }

    public boolean isHasShadow() {
        return hasShadow;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public boolean isHasStroke() {
        return hasStroke;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isHasBgColor() {
        return hasBgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    public float getSpacePadding() {
        return spacePadding;
    }

    public static class Builder extends ClipSource.Builder {
        /**
         * Defaults: size 20 scaled to the frame width, white text in the default typeface, and no
         * shadow, stroke or background.
         */
        public boolean ratioToScreen = true;
        public float size = 20f;
        public int color = Color.WHITE;
        public Typeface typeface = Typeface.DEFAULT;
        public String typefaceName = "";
        public String text = "";
        public boolean hasShadow = false;
        public int shadowColor = Color.BLACK;
        public float shadowRadius = 0f;
        public GlTextAnimationType animation = GlTextAnimationType.NONE;
        public long animationDurationMs = 0L;
        public boolean hasStroke = false;
        public int strokeColor = Color.BLACK;
        public float strokeWidth = 0f;
        public boolean hasBgColor = false;
        public int bgColor = Color.TRANSPARENT;
        public float spacePadding = 0f;
        /**
         * All zeros until setTransform() is called.
         */
        public float[] transform = {0f, 0f, 0f, 0f, 0f};

        public Builder setRatioToScreen(boolean ratioToScreen) {
            this.ratioToScreen = ratioToScreen;
            return this;
        }

        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setTypefaceName(String typefaceName) {
            this.typefaceName = typefaceName;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }

        public Builder setShadowColor(int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setAnimation(GlTextAnimationType animation) {
            this.animation = animation;
            return this;
        }

        public Builder setAnimationDurationMs(long animationDurationMs) {
            this.animationDurationMs = animationDurationMs;
            return this;
        }

        public Builder setHasStroke(boolean hasStroke) {
            this.hasStroke = hasStroke;
            return this;
        }

        public Builder setStrokeColor(int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setStrokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder setHasBgColor(boolean hasBgColor) {
            this.hasBgColor = hasBgColor;
            return this;
        }

        public Builder setBgColor(int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setSpacePadding(float spacePadding) {
            this.spacePadding = spacePadding;
            return this;
        }

        /**
         * These overrides only narrow the return type to Builder, so chained calls can still reach
         * the text setters.
         */
        @Override
        public Builder setUri(Uri uri) {
            super.setUri(uri);
            return this;
        }

        @Override
        public Builder setPrimary(boolean primary) {
            super.setPrimary(primary);
            return this;
        }

        @Override
        public Builder setLoop(boolean loop) {
            super.setLoop(loop);
            return this;
        }

        @Override
        public Builder setTrimStartUs(long us) {
            super.setTrimStartUs(us);
            return this;
        }

        @Override
        public Builder setTrimEndUs(long us) {
            super.setTrimEndUs(us);
            return this;
        }

        @Override
        public Builder setStartPositionUs(long us) {
            super.setStartPositionUs(us);
            return this;
        }

        @Override
        public Builder setEndPositionUs(long us) {
            super.setEndPositionUs(us);
            return this;
        }

        @Override
        public Builder setTransform(float offsetX, float offsetY, float rotateDegree, float scaleX, float scaleY) {
            super.setTransform(offsetX, offsetY, rotateDegree, scaleX, scaleY);
            // Stores the values in parameter order in a new array, so tracks built earlier keep
            // their own array.
            transform = new float[]{offsetX, offsetY, rotateDegree, scaleX, scaleY};
            return this;
        }

        @Override
        public TextTrack build() {
            // The builder can be reused; each build() reads the builder's current fields.
            return new TextTrack(this);
        }
    }
}
