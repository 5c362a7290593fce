package com.dalnolin.mediakit.timeline;

import com.bratalia.subtitlesadded.view.timeline.RangeSliderViewContainer;

/**
 * Maps timeline times (ms) to pixels for the range sliders and lets them seek.
 */
public interface TimeConverter {
    /**
     * Margin in pixels that places the container's start view on the timeline.
     */
    int startMarginFor(RangeSliderViewContainer container);

    int timeToPixels(long timeMs);

    long pixelsToTime(float pixels);

    void setDragging(boolean dragging);

    void seekTo(long timeMs);
}
