package com.dalnolin.mediakit.decode;

import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * Immutable description of one clip; times are microseconds, and a negative end time or end
 * position means "up to the clip's own end". MergeManager reads start/end time (set by the
 * builder's trim setters) as the window inside the media, start/end position as the place on the
 * timeline, primary as the master source and loop as restart-in-span.
 */
public class ClipSource {
    public final long startTimeUs;
    public final long endTimeUs;
    public final Uri uri;
    public final long startPositionUs;
    public final long endPositionUs;
    /**
     * Five values: scaleX, scaleY, rotation in degrees, offsetX, offsetY; the array is stored as
     * given, not copied.
     */
    public final float[] matrix;
    public final boolean loop;
    public final boolean primary;

    public ClipSource(@NonNull Uri uri,
               long startTimeUs, long endTimeUs,
               long startPositionUs, long endPositionUs,
               boolean loop,
               float[] matrix,
               boolean primary) {
        this.uri = uri;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.startPositionUs = startPositionUs;
        this.endPositionUs = endPositionUs;
        this.loop = loop;
        this.matrix = matrix;
        this.primary = primary;
    }

    public long getEndPositionUs() {
        return endPositionUs;
    }

    public long getStartPositionUs() {
        return startPositionUs;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public long getEndTimeUs() {
        return endTimeUs;
    }

    public long getStartTimeUs() {
        return startTimeUs;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isPrimary() {
        return primary;
    }

    public static class Builder {
        public Uri uri;
        public long startTimeUs = 0;
        /**
         * -1 marks "no end set"; MergeManager then uses the media duration instead.
         */
        public long endTimeUs = -1;
        public long startPositionUs = 0;
        /**
         * -1 marks "no end position"; the timing end is used in its place.
         */
        public long endPositionUs = -1;
        public boolean loop = false;
        public boolean primary;
        /**
         * Default is all zeros, including both scales, until setTransform is called.
         */
        public float[] matrix = {0f, 0f, 0f, 0f, 0f};

        public Builder() {
        }

        public Builder setTransform(@FloatRange(from = -1f, to = 1f) float offsetX,
                                    @FloatRange(from = -1f, to = 1f) float offsetY,
                                    @FloatRange(from = -360f, to = 360f) float rotateDegree,
                                    @FloatRange(from = -1f, to = 1f) float scaleX,
                                    @FloatRange(from = -1f, to = 1f) float scaleY) {
            matrix = new float[]{scaleX, scaleY, rotateDegree, offsetX, offsetY};
            return this;
        }

        public Builder setEndPositionUs(long endPositionUs) {
            this.endPositionUs = endPositionUs;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public ClipSource build() {
            return new ClipSource(uri, startTimeUs, endTimeUs, startPositionUs, endPositionUs, loop, matrix, primary);
        }

        public Builder setStartPositionUs(long startPositionUs) {
            this.startPositionUs = startPositionUs;
            return this;
        }

        public Builder setPrimary(boolean primary) {
            this.primary = primary;
            return this;
        }
        /** @noinspection UnusedReturnValue*/
        public Builder setTrimEndUs(long endTimeUs) {
            this.endTimeUs = endTimeUs;
            return this;
        }
        /** @noinspection UnusedReturnValue*/
        public Builder setTrimStartUs(long startTimeUs) {
            this.startTimeUs = startTimeUs;
            return this;
        }
    }
}
