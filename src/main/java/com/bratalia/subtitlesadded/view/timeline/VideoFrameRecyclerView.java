/*
 * refreshFrames cuts each clip into cells one frame width wide, converting with timeLineValue, and
 * hands the list to the adapter; ZoomFrameLayout swaps in its timeLineValue and calls it after a
 * zoom.
 */
package com.bratalia.subtitlesadded.view.timeline;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalnolin.mediakit.timeline.TimeLineValue;
import com.dalnolin.mediakit.timeline.VideoData;
import com.dalnolin.mediakit.timeline.VideoFrameData;
import com.dalnolin.mediakit.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of video thumbnails, one cell per second at scale 1.
 */
public class VideoFrameRecyclerView extends RecyclerView {
    private List<VideoData> videoDataList = new ArrayList<>();
    private TimeLineValue timeLineValue = new TimeLineValue();
    private final VideoFrameAdapter frameAdapter;
    private final int frameWidth;

    public VideoFrameRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public VideoFrameRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // 48 dp cell width, also given to timeLineValue as its standard pixels per second.
        frameWidth = DisplayUtil.INSTANCE.dpToPx(context, 48f);
        timeLineValue.setStandPxInSecond(frameWidth);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        frameAdapter = new VideoFrameAdapter(new ArrayList<>(), frameWidth);
        setAdapter(frameAdapter);
        addItemDecoration(new VideoFrameItemDecoration(context));
    }

    public void setVideoData(List<VideoData> videoDataList) {
        // Stored as given; refreshFrames must run before it shows.
        this.videoDataList = videoDataList;
    }

    public void setTimeLineValue(TimeLineValue timeLineValue) {
        this.timeLineValue = timeLineValue;
    }

    public TimeLineValue getTimeLineValue() {
        return timeLineValue;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void refreshFrames() {
        List<VideoFrameData> frames = new ArrayList<>();
        // Time one cell covers at the current scale, at least 1 ms so the division below never
        // divides by zero.
        long msPerFrame = Math.max(1, timeLineValue.pxToTime(frameWidth));
        for (int i = 0; i < videoDataList.size(); i++) {
            VideoData data = videoDataList.get(i);
            long duration = data.durationMs();
            // Ceiling division, at least one cell. Example: 10500 ms at 1000 ms per cell gives 11
            // cells; a zero duration still gives 1.
            int count = (int) Math.max(1, (duration + msPerFrame - 1) / msPerFrame);
            for (int j = 0; j < count; j++) {
                long time = j * msPerFrame;
                // Remaining time in pixels, clamped to 1 through frameWidth, so a tail shorter
                // than a cell gets a narrower cell.
                int width = Math.max(1, Math.min(frameWidth, timeLineValue.timeToPx(duration - time)));
                boolean last = j == count - 1;
                // Flags mark a clip's first cell, its last, and the last cell of every clip but
                // the final one.
                frames.add(new VideoFrameData(data, time, width, 0, j == 0, last,
                        last && i < videoDataList.size() - 1));
            }
        }
        frameAdapter.setList(frames);
    }

    /** The area covered by the laid-out thumbnails, in this view's coordinates. */
    public void getFrameRect(RectF rect) {
        // Starts empty; union takes the first non-empty child's bounds, so with no children it
        // stays empty. Only attached children count.
        rect.setEmpty();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            rect.union(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }
}
