/*
 * Describes one mosaic effect: a filter type, the list of Path shapes it covers and the time span
 * it applies to. The Builder collects the values and build() passes them to the private
 * constructor; the item then exposes them through getters.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Path;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.List;

public class MosaicItem {

    private final GlFilterType type;
    /**
     * Holds the same list reference given to setPaths, so later changes the caller makes to that
     * list show through getPaths.
     */
    private final List<Path> paths;
    private final long startPositionMs;
    private final long endPositionMs;

    private MosaicItem(@NonNull GlFilterType type, @NonNull List<Path> paths, long startPositionMs, long endPositionMs) {
        this.type = type;
        this.paths = paths;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public List<Path> getPaths() {
        return paths;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public GlFilterType getType() {
        return type;
    }

    public static class Builder {

        private GlFilterType type;
        private List<Path> paths;
        private long startPositionMs = 0L;
        /**
         * -1 follows the same no-end convention that the other timeline items in this package use
         * for their end position.
         */
        private long endPositionMs = -1L;

        public MosaicItem build() {
            // type and paths have no defaults and stay null unless their setters are called.
            return new MosaicItem(type, paths, startPositionMs, endPositionMs);
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setPaths(List<Path> paths) {
            this.paths = paths;
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setType(GlFilterType type) {
            this.type = type;
            return this;
        }

    }
}
