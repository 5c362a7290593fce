package com.dalnolin.mediakit.render.filter;

import android.graphics.Bitmap;

import com.dalnolin.mediakit.filter.FilterConfigs;
import com.dalnolin.mediakit.render.models.TextItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The edits of one media item, keyed by type in the order they were set. FilterChain builds its
 * stages in this order.
 */
public class GlFilterConfig {

    /**
     * A LinkedHashMap: setting a type again replaces its value but keeps its first position in the
     * order.
     */
    private final Map<GlFilterType, FilterConfigs> configs;

    private GlFilterConfig(Map<GlFilterType, FilterConfigs> configs) {
        this.configs = configs;
    }

    /**
     * The live map: removing from it changes this config.
     */
    public Map<GlFilterType, FilterConfigs> getConfigs() {
        return configs;
    }

    public static class Builder {

        private final Map<GlFilterType, FilterConfigs> configs;

        public Builder() {
            this.configs = new LinkedHashMap<>();
        }

        public Builder(Map<GlFilterType, FilterConfigs> configs) {
            // Copied, so the builder's edits leave the given map unchanged.
            this.configs = new LinkedHashMap<>(configs);
        }

        public GlFilterConfig build() {
            // Copied again, so calls on the builder after build() do not change the built config.
            return new GlFilterConfig(new LinkedHashMap<>(configs));
        }

        public Builder setClipRange(long startMs, long endMs) {
            configs.put(GlFilterType.EDITOR_CLIP, new FilterConfigs.ClipRange(startMs, endMs));
            return this;
        }

        public Builder setCropRect(int left, int top, int width, int height) {
            configs.put(GlFilterType.EDITOR_CROP, new FilterConfigs.CanvasCrop(left, top, width, height));
            return this;
        }

        /**
         * A magic filter type; the filter needs no value.
         */
        public Builder setMagic(GlFilterType type) {
            // The value is null, so callers must use containsKey to see that this type is set; get
            // cannot tell it apart from an absent type.
            configs.put(type, null);
            return this;
        }

        /**
         * A transition type; the filter needs no value.
         */
        public Builder setTransition(GlFilterType type) {
            configs.put(type, null);
            return this;
        }

        /**
         * Degrees, 90, 180 or 270.
         */
        public Builder setRotation(int rotation) {
            // Stored as a float; no check limits the value to the three angles.
            configs.put(GlFilterType.EDITOR_ROTATE, new FilterConfigs.FloatValue(rotation));
            return this;
        }

        /**
         * Width over height of the output canvas.
         */
        public Builder setCanvas(float aspect) {
            configs.put(GlFilterType.EDITOR_CANVAS, new FilterConfigs.FloatValue(aspect));
            return this;
        }

        /**
         * The blurred video itself as the canvas background.
         */
        public Builder setLiveground(int blur) {
            // A null bitmap marks the live background; this and setBackground share one key, so
            // the later call wins.
            configs.put(GlFilterType.EDITOR_BACKGROUND, new FilterConfigs.Background(null, blur));
            return this;
        }

        public Builder setBackground(Bitmap bitmap, int blur) {
            configs.put(GlFilterType.EDITOR_BACKGROUND, new FilterConfigs.Background(bitmap, blur));
            return this;
        }

        public Builder setFlipHorizontal(boolean flip) {
            configs.put(GlFilterType.EDITOR_FLIP_HORIZONTAL, new FilterConfigs.FloatValue(flip));
            return this;
        }

        public Builder setFlipVertical(boolean flip) {
            configs.put(GlFilterType.EDITOR_FLIP_VERTICAL, new FilterConfigs.FloatValue(flip));
            return this;
        }

        public Builder addText(List<TextItem> items) {
            configs.put(GlFilterType.EDITOR_TEXT, new FilterConfigs.TextConfig(items));
            return this;
        }
    }
}
