/*
 * An immutable description of one cell: the constructor sets every field, and the accessors only
 * return them, so a cell's values cannot change after it is created.
 */
package com.dalnolin.mediakit.timeline;

/**
 * One thumbnail cell of the timeline's frame strip.
 */
public class VideoFrameData {
    /**
     * Held by reference, not copied; VideoData is itself immutable.
     */
    private final VideoData videoData;
    private final long frameTimeMs;
    private final int itemWidth;
    private final int offsetX;
    private final boolean firstItem;
    private final boolean lastItem;
    private final boolean hasSpacing;

    public VideoFrameData(VideoData videoData, long frameTimeMs, int itemWidth, int offsetX,
                          boolean firstItem, boolean lastItem, boolean hasSpacing) {
        this.videoData = videoData;
        this.frameTimeMs = frameTimeMs;
        this.itemWidth = itemWidth;
        this.offsetX = offsetX;
        this.firstItem = firstItem;
        this.lastItem = lastItem;
        this.hasSpacing = hasSpacing;
    }

    public VideoData videoData() {
        return videoData;
    }

    public long frameTimeMs() {
        return frameTimeMs;
    }

    public int itemWidth() {
        return itemWidth;
    }

    public int offsetX() {
        return offsetX;
    }

    public boolean isFirstItem() {
        return firstItem;
    }

    public boolean isLastItem() {
        return lastItem;
    }

    public boolean hasSpacing() {
        return hasSpacing;
    }
}
