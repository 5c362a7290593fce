/*
 * Describes one media source for rendering: its volume, trim window, placement on the timeline,
 * looping and a five-value transform. The Builder collects the values and build() freezes them
 * into the item, which itself has only getters. The end fields use -1 to mean no limit, while the
 * start fields default to 0.
 */
package com.dalnolin.mediakit.render.models;

import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

public class MediaItem {

    private final Uri uri;
    private final float volume;
    private final long trimStartMs;
    private final long trimEndMs;
    private final long startPositionMs;
    private final long endPositionMs;
    private final boolean loop;
    private final float[] transform;

    /**
     * Private, so items are only made through Builder.build().
     */
    private MediaItem(@NonNull Uri uri, float volume, long trimStartMs, long trimEndMs, long startPositionMs, long endPositionMs, boolean loop, @NonNull float[] transform) {
        this.uri = uri;
        this.volume = volume;
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
        this.loop = loop;
        this.transform = transform;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    /**
     * Values are ordered translateX, translateY, rotateZ, scaleX, scaleY, as set in
     * Builder.setTransform.
     */
    public float[] getTransform() {
        return transform;
    }

    public long getTrimEndMs() {
        return trimEndMs;
    }

    public long getTrimStartMs() {
        return trimStartMs;
    }

    public Uri getUri() {
        return uri;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isLoop() {
        return loop;
    }

    public static class Builder {

        private Uri uri;
        /**
         * Defaults to 1.0; setVolume is annotated for 0 to 2.
         */
        private float volume = 1.0f;
        private long trimStartMs = 0L;
        private long trimEndMs = -1L;//-1表示不开启
        private long startPositionMs = 0L;
        private long endPositionMs = -1L;//-1表示不开启
        private boolean loop = false;
        /**
         * build() hands this field over directly. Until setTransform is called, every item built
         * from this builder therefore receives this same array instance.
         */
        private float[] transform = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

        public MediaItem build() {
            // Passes the fields as they are, with no range checks; the FloatRange annotations only
            // guide lint. uri stays null if setUri was never called.
            return new MediaItem(uri, volume, trimStartMs, trimEndMs, startPositionMs, endPositionMs, loop, transform);
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setTransform(@FloatRange(from=-1,to=1) float translateX,
                                    @FloatRange(from=-1,to=1) float translateY,
                                    @FloatRange(from=-360,to=360) float rotateZ,
                                    @FloatRange(from=-1,to=1) float scaleX,
                                    @FloatRange(from=-1,to=1) float scaleY) {
            // Creates a new array on each call, so items built earlier keep their own transform.
            this.transform = new float[]{translateX,translateY,rotateZ,scaleX,scaleY};
            return this;
        }

        public Builder setTrimEndMs(long trimEndMs) {
            this.trimEndMs = trimEndMs;
            return this;
        }

        public Builder setTrimStartMs(long trimStartMs) {
            this.trimStartMs = trimStartMs;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setVolume(@FloatRange(from=0,to=2) float volume) {
            this.volume = volume;
            return this;
        }

    }
}
