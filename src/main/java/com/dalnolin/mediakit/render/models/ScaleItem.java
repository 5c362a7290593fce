/*
 * Describes a playback speed change over a time span: a time scale factor with start and end
 * positions in milliseconds. The Builder starts at normal speed (1.0), from position 0 with no
 * end, and build() freezes its values into the item.
 */
package com.dalnolin.mediakit.render.models;

import androidx.annotation.FloatRange;

public class ScaleItem {

    /**
     * 时间缩放因子，比如1表示正常，0.5表示放慢一倍，2表示加速一倍
     */
    private final float timeScale;

    /**
     * 开始位置，单位毫秒
     */
    private final long startPositionMs;

    /**
     * 结束位置，单位毫秒，-1表示不开启
     */
    private final long endPositionMs;

    private ScaleItem(float timeScale, long startPositionMs, long endPositionMs) {
        this.timeScale = timeScale;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
    }

    public long getEndPositionMs() {
        return endPositionMs;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public float getTimeScale() {
        return timeScale;
    }

    public static class Builder {

        private float timeScale = 1.0f;
        private long startPositionMs = 0L;
        private long endPositionMs = -1L;//-1表示不开启

        public ScaleItem build() {
            return new ScaleItem(timeScale, startPositionMs, endPositionMs);
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        /**
         * The annotation marks 0.125 to 8.0, that is, from one eighth of normal speed up to eight
         * times faster; the value is stored without a check.
         */
        public Builder setTimeScale(@FloatRange(from=0.125, to=8.0) float timeScale) {
            this.timeScale = timeScale;
            return this;
        }

    }
}
