package com.dalnolin.mediakit.filter;

import android.graphics.Bitmap;

import com.dalnolin.mediakit.render.models.MediaItem;
import com.dalnolin.mediakit.render.models.MosaicItem;
import com.dalnolin.mediakit.render.models.ScaleItem;
import com.dalnolin.mediakit.render.models.TextItem;

import java.util.List;

/**
 * A value stored in a GlFilterConfig under its GlFilterType.
 */
public class FilterConfigs {

    /** EDITOR_CLIP: the part of the source to use, in milliseconds. */
    public static class ClipRange extends FilterConfigs {
        /**
         * Stored as given, in milliseconds; the constructor checks neither bound.
         */
        private final long startMs;
        private final long endMs;

        public ClipRange(long startMs, long endMs) {
            this.startMs = startMs;
            this.endMs = endMs;
        }

        public long getStartMs() {
            return startMs;
        }

        public long getEndMs() {
            return endMs;
        }

        @Override
        public String toString() {
            // Example output: ClipRange{1000, 5000}.
            return "ClipRange{" + startMs + ", " + endMs + "}";
        }
    }

    /** EDITOR_CROP: the kept rectangle of the frame, in source pixels. */
    public static class CanvasCrop extends FilterConfigs {
        /**
         * Fields hold the origin and size; the right and bottom edges are worked out from them
         * rather than stored.
         */
        private final int left;
        private final int top;
        private final int width;
        private final int height;

        public CanvasCrop(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        /**
         * The edge one past the last kept column: left 100 with width 300 gives 400.
         */
        public int getRight() {
            return left + width;
        }

        /**
         * Likewise for rows: top 50 with height 200 gives 250.
         */
        public int getBottom() {
            return top + height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // Example output: CanvasCrop{0, 40, 720x1280}.
            return "CanvasCrop{" + left + ", " + top + ", " + width + "x" + height + "}";
        }
    }

    /** EDITOR_COMPRESS: the output size and bitrate. */
    public static class CropSize extends FilterConfigs {
        private final int width;
        private final int height;
        private final int bitrate;

        /**
         * All three values are stored exactly as passed; nothing is scaled or checked.
         */
        public CropSize(int width, int height, int bitrate) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getBitrate() {
            return bitrate;
        }
    }

    /**
     * One value: an Integer for EDITOR_ROTATE, a Float for EDITOR_CANVAS, a Boolean for the flips,
     * EDITOR_MUTE and EDITOR_PITCH_CHANGE.
     */
    public static class FloatValue extends FilterConfigs {
        /**
         * The runtime type depends on the GlFilterType key, so readers must cast to the type their
         * key uses. A wrong cast throws ClassCastException where the value is read.
         */
        private final Object value;

        public FloatValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            // A null value prints as "null" rather than throwing.
            return String.valueOf(value);
        }
    }

    /**
     * EDITOR_BACKGROUND: the picture behind the frame (null for the live background made from the
     * video itself) and its blur.
     */
    public static class Background extends FilterConfigs {
        /**
         * A null bitmap selects the background made from the video itself; value is the blur
         * applied to it.
         */
        private final Bitmap bitmap;
        private final int value;

        public Background(Bitmap bitmap, int value) {
            this.bitmap = bitmap;
            this.value = value;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Background{" + bitmap + ", " + value + "}";
        }
    }

    /** EDITOR_DECORATION: a frame picture drawn over the video. */
    public static class Decoration extends FilterConfigs {
        /**
         * The bitmap is kept by reference, not copied.
         */
        private final Bitmap value;

        public Decoration(Bitmap value) {
            this.value = value;
        }

        public Bitmap getValue() {
            return value;
        }
    }

    /** EDITOR_COLOR: colour adjustments, 0 meaning unchanged. */
    public static class ColorConfig extends FilterConfigs {
        /**
         * Each value's neutral point is 0, so a config of all zeros leaves the frame's colours as
         * they are.
         */
        private final float brightness;
        private final float contrast;
        private final float saturation;
        private final float exposure;
        private final float highlights;
        private final float shadows;
        private final float temperature;
        private final float tint;
        private final float sharpness;

        public ColorConfig(float brightness, float contrast, float saturation, float exposure, float highlights,
                           float shadows, float temperature, float tint, float sharpness) {
            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.exposure = exposure;
            this.highlights = highlights;
            this.shadows = shadows;
            this.temperature = temperature;
            this.tint = tint;
            this.sharpness = sharpness;
        }

        public float getBrightness() {
            return brightness;
        }

        public float getContrast() {
            return contrast;
        }

        public float getSaturation() {
            return saturation;
        }

        public float getExposure() {
            return exposure;
        }

        public float getHighlights() {
            return highlights;
        }

        public float getShadows() {
            return shadows;
        }

        public float getTemperature() {
            return temperature;
        }

        public float getTint() {
            return tint;
        }

        public float getSharpness() {
            return sharpness;
        }
    }

    /** EDITOR_TRANSFORM: position, scale and rotation of the frame. */
    public static class TransformConfig extends FilterConfigs {
        private final float translateX;
        private final float translateY;
        /**
         * The two scales are independent, so unequal values stretch the frame.
         */
        private final float scaleX;
        private final float scaleY;
        private final float rotation;

        public TransformConfig(float translateX, float translateY, float scaleX, float scaleY, float rotation) {
            this.translateX = translateX;
            this.translateY = translateY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.rotation = rotation;
        }

        public float getTranslateX() {
            return translateX;
        }

        public float getTranslateY() {
            return translateY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getRotation() {
            return rotation;
        }
    }

    /** EDITOR_MUSIC / EDITOR_VIDEO: the item's own volume and the added media. */
    public static class MusicConfig extends FilterConfigs {
        private final float volume;
        /**
         * The list is kept as given, not copied, so the caller's later changes show through
         * getItems. The same holds for the lists in TextConfig, MosaicConfig and TimeScaleConfig.
         */
        private final List<MediaItem> items;

        public MusicConfig(float volume, List<MediaItem> items) {
            this.volume = volume;
            this.items = items;
        }

        public float getVolume() {
            return volume;
        }

        public List<MediaItem> getItems() {
            return items;
        }
    }

    /** EDITOR_TEXT: the text layers. */
    public static class TextConfig extends FilterConfigs {
        private final List<TextItem> items;

        public TextConfig(List<TextItem> items) {
            this.items = items;
        }

        public List<TextItem> getItems() {
            return items;
        }

        @Override
        public String toString() {
            // Appends the list's own toString, for example TextConfig[item1, item2].
            return "TextConfig" + items;
        }
    }

    /** EDITOR_MOSAIC: the mosaic areas. */
    public static class MosaicConfig extends FilterConfigs {
        private final List<MosaicItem> items;

        public MosaicConfig(List<MosaicItem> items) {
            this.items = items;
        }

        public List<MosaicItem> getItems() {
            return items;
        }
    }

    /** EDITOR_TIMESCALE: the speed changes. */
    public static class TimeScaleConfig extends FilterConfigs {
        private final List<ScaleItem> items;

        public TimeScaleConfig(List<ScaleItem> items) {
            this.items = items;
        }

        public List<ScaleItem> getItems() {
            return items;
        }
    }
}
