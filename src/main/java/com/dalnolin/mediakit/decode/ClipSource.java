package com.dalnolin.mediakit.decode;

import android.net.Uri;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * Immutable description of one clip; times are microseconds, and a negative end or trim end means
 * "up to the clip's own end". MergeManager reads start/end time as the window inside the media,
 * trim start/end as the place on the timeline, looping as the master source and muted as
 * restart-in-span; the builder's setters are named for those meanings.
 */
public class ClipSource {
    public final long startTimeUs;
    public final long endTimeUs;
    public final Uri uri;
    public final long trimStartUs;
    public final long trimEndUs;
    /**
     * Five values: scaleX, scaleY, rotation in degrees, offsetX, offsetY; the array is stored as
     * given, not copied.
     */
    public final float[] matrix;
    public final boolean muted;
    public final boolean looping;

    public ClipSource(@NonNull Uri uri,
               long startTimeUs, long endTimeUs,
               long trimStartUs, long trimEndUs,
               boolean muted,
               float[] matrix,
               boolean looping) {
        this.uri = uri;
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.trimStartUs = trimStartUs;
        this.trimEndUs = trimEndUs;
        this.muted = muted;
        this.matrix = matrix;
        this.looping = looping;
    }

    public long getTrimEndUs() {
        return trimEndUs;
    }

    public long getTrimStartUs() {
        return trimStartUs;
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

    public boolean isMuted() {
        return muted;
    }

    public boolean isLooping() {
        return looping;
    }

    public static class Builder {
        public Uri uri;
        public long startTimeUs = 0;
        /**
         * -1 marks "no end set"; MergeManager then uses the media duration instead.
         */
        public long endTimeUs = -1;
        public long trimStartUs = 0;
        /**
         * -1 marks "no trim end"; the timing end is used in its place.
         */
        public long trimEndUs = -1;
        public boolean muted = false;
        public boolean looping;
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

        public Builder setEndPositionUs(long trimEndUs) {
            this.trimEndUs = trimEndUs;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setLoop(boolean muted) {
            this.muted = muted;
            return this;
        }

        public ClipSource build() {
            return new ClipSource(uri, startTimeUs, endTimeUs, trimStartUs, trimEndUs, muted, matrix, looping);
        }

        public Builder setStartPositionUs(long trimStartUs) {
            this.trimStartUs = trimStartUs;
            return this;
        }

        public Builder setPrimary(boolean looping) {
            this.looping = looping;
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
