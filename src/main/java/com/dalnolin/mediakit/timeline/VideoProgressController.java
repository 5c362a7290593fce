/*
 * attach() listens to the frame strip's scrolling. Each scroll adds dx to scrollX and shifts every
 * range slider by -scrollX, so the sliders move with the strip. While the user drags, scrollX
 * becomes a time clamped to 0..durationMs and is reported through onSeekBegin; the move to idle
 * then reports onSeekCommit. setCurrentTimeMs() and seekTo() work the other way, scrolling the
 * strip by the pixel gap to the playhead. Conversions go through the attached view's TimeLineValue
 * and return 0 before attach().
 */
package com.dalnolin.mediakit.timeline;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bratalia.subtitlesadded.view.timeline.RangeSliderViewContainer;
import com.bratalia.subtitlesadded.view.timeline.TimeLineView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties the timeline's scroll position to the play time (the screen centre is the playhead) and
 * keeps the subtitle range sliders in line with the frame strip.
 */
public class VideoProgressController implements TimeConverter {

    public interface VideoProgressSeekListener {
        void onSeekBegin(long time);

        void onSeekCommit(long position);
    }

    /**
     * Total length in ms; it bounds the seek time and sets the range slider width.
     */
    private final long durationMs;
    private long currentTimeMs;
    private int screenWidth;
    /**
     * Sum of every scroll delta seen since attach(); scrolls before attach() are not counted.
     */
    private int scrollX;
    /**
     * Set by a finger drag on the strip or by setDragging() from a handle. While it is true,
     * setCurrentTimeMs() is ignored.
     */
    private boolean dragging;
    private TimeLineView timeLineView;
    private VideoProgressSeekListener seekListener;
    private final List<RangeSliderViewContainer> rangeSliderViews = new ArrayList<>();

    public VideoProgressController(long durationMs) {
        this.durationMs = durationMs;
    }

    public void attach(@NonNull TimeLineView view) {
        timeLineView = view;
        view.getVideoFrameRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Only a user drag sets this flag, so programmatic scrolls from
                    // scrollToCurrent() reach onScrolled without seeking.
                    dragging = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && dragging) {
                    dragging = false;
                    // A fling after the drag passes through the settling state, which keeps
                    // dragging true, so the commit waits until scrolling stops and reports the
                    // last time reached.
                    if (seekListener != null) seekListener.onSeekCommit(currentTimeMs);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                scrollX += dx;
                syncRangeSliders();
                if (dragging) {
                    // For example, at 150 px/s a scrollX of 300 gives 2000 ms; scrolling past the
                    // end is clamped to durationMs.
                    currentTimeMs = Math.max(0, Math.min(durationMs, pixelsToTime(scrollX)));
                    if (seekListener != null) seekListener.onSeekBegin(currentTimeMs);
                }
            }
        });
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setVideoProgressSeekListener(VideoProgressSeekListener listener) {
        this.seekListener = listener;
    }

    public long getCurrentTimeMs() {
        return currentTimeMs;
    }

    /** Moves the playhead without reporting a seek; ignored while the user drags. */
    public void setCurrentTimeMs(long timeMs) {
        if (dragging) return;
        currentTimeMs = timeMs;
        scrollToCurrent();
    }

    private void scrollToCurrent() {
        if (timeLineView == null) return;
        // Scrolls only by the gap, and the resulting onScrolled call updates scrollX and the
        // sliders. For example, at 150 px/s, a time of 2000 ms with scrollX 120 scrolls by 300 -
        // 120 = 180.
        timeLineView.getVideoFrameRecyclerView().scrollBy(timeToPixels(currentTimeMs) - scrollX, 0);
    }

    private void syncRangeSliders() {
        for (RangeSliderViewContainer view : rangeSliderViews) {
            // Moving the sliders by translation keeps them aligned with the strip without a
            // relayout.
            view.setTranslationX(-scrollX);
        }
    }

    public void addRangeSliderView(@NonNull RangeSliderViewContainer view) {
        rangeSliderViews.add(view);
        // The width is the timeline in pixels plus one screen width plus twice the start handle's
        // width. It uses the current zoom and screenWidth, so setScreenWidth() and attach() should
        // come first.
        view.setLayoutParams(new ViewGroup.LayoutParams(screenWidth + timeToPixels(durationMs)
                + 2 * view.getStartView().getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.syncStartViewMargin();
        view.setTranslationX(-scrollX);
        if (timeLineView != null) timeLineView.addRangeSliderView(view);
    }

    public void removeRangeSliderView(int index) {
        // Throws on an out-of-range index, unlike getRangeSliderView().
        RangeSliderViewContainer view = rangeSliderViews.remove(index);
        if (timeLineView != null) timeLineView.removeRangeSliderView(view);
    }

    public int indexOfRangeSliderView(RangeSliderViewContainer view) {
        return rangeSliderViews.indexOf(view);
    }

    @Nullable
    public RangeSliderViewContainer getRangeSliderView(int index) {
        if (index < 0 || index >= rangeSliderViews.size()) return null;
        return rangeSliderViews.get(index);
    }

    @Override
    public int startMarginFor(RangeSliderViewContainer container) {
        // For example, a 1080 px screen, a 40 px handle and a 2000 ms start at 150 px/s give 540 -
        // 40 + 300 = 800.
        return screenWidth / 2 - container.getStartView().getLayoutParams().width
                + timeToPixels(container.getStartTimeMs());
    }

    @Override
    public int timeToPixels(long timeMs) {
        return timeLineView == null ? 0 : timeLineView.getVideoFrameRecyclerView().getTimeLineValue().timeToPx(timeMs);
    }

    @Override
    public long pixelsToTime(float pixels) {
        return timeLineView == null ? 0 : timeLineView.getVideoFrameRecyclerView().getTimeLineValue().pxToTime(pixels);
    }

    @Override
    public void setDragging(boolean dragging) {
        // Lets a range handle drag hold off playhead updates; seekTo() clears the flag again.
        this.dragging = dragging;
    }

    /** A finished handle drag: moves the playhead there and reports the seek. */
    @Override
    public void seekTo(long timeMs) {
        // Cleared first, so the scroll below is not treated as a user drag and does not report
        // onSeekBegin.
        dragging = false;
        currentTimeMs = timeMs;
        scrollToCurrent();
        if (seekListener != null) seekListener.onSeekCommit(timeMs);
    }
}
