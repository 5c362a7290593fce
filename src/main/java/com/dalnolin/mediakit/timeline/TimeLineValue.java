/*
 * Holds the timeline's zoom and converts between milliseconds and pixels; pxInSecond() is the base
 * rate times scale. For example, a base of 100 px/s at scale 1.5 gives 150 px/s, so 2000 ms maps
 * to 300 px and 300 px maps back to 2000 ms.
 */
package com.dalnolin.mediakit.timeline;

/**
 * Timeline state: total duration, playhead and the zoom (pixels per second).
 */
public class TimeLineValue {
    private long duration;
    private long currentTime;
    private float standPxInSecond;
    private float scale = 1f;

    public long duration() {
        return duration;
    }

    public void updateDuration(long duration) {
        this.duration = duration;
    }

    public long currentTime() {
        return currentTime;
    }

    public void updateCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Leaves duration and the base rate unchanged.
     */
    public void reset() {
        currentTime = 0;
        scale = 1f;
    }

    public void refresh() {
        if (currentTime < 0) currentTime = 0;
    }

    public void setStandPxInSecond(float standPxInSecond) {
        this.standPxInSecond = standPxInSecond;
    }

    public float scale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float pxInSecond() {
        return standPxInSecond * scale;
    }

    public int timeToPx(long timeMs) {
        // Rounded to the nearest pixel, so a round trip through pxToTime() can be off by less than
        // one pixel's worth of time.
        return Math.round(timeMs * pxInSecond() / 1000f);
    }

    public long pxToTime(float px) {
        float pxInSecond = pxInSecond();
        // Returns 0 while no base rate is set instead of dividing by zero; the cast truncates
        // toward zero.
        return pxInSecond == 0 ? 0 : (long) (px * 1000f / pxInSecond);
    }
}
