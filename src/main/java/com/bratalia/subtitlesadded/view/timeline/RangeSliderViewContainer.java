/*
 * Shows a draggable time range on a timeline: a start handle, an end handle and a middle text view
 * whose width stands for the selected duration. The constructors inflate the layout and wrap each
 * handle in a PositionHandler; setRange must run next, since it stores the TimeConverter and
 * attaches the drag listeners that use it. Start drags move startTimeMs and the duration in
 * opposite directions so the end stays fixed, while end drags move endTimeMs and the duration
 * together. When a drag ends, the converter seeks to the moved edge and the DurationChangeListener
 * gets the new start and end.
 */
package com.bratalia.subtitlesadded.view.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnolin.mediakit.timeline.PositionHandler;
import com.dalnolin.mediakit.timeline.TimeConverter;
import com.bratalia.subtitlesadded.R;

/**
 * 时间范围选择容器，包含起止拖动手柄和中间文本
 */
public class RangeSliderViewContainer extends LinearLayout {
    /**
     * Kept by initViews and read by setRange to look up the middle colour resource.
     */
    public Context context;

    // container
    public View container;

    // container start handle
    public View startView;
    public PositionHandler startHandler;

    // container end handle
    public View endView;
    public PositionHandler endHandler;

    // container middle view
    public TextView middleView;
    /**
     * Pixel width set only by setRange; later drags resize the middle view's layout params without
     * updating this field.
     */
    public int middleWidth;

    // middle view tip
    public String middleText;

    // time converter
    public TimeConverter converter;

    /**
     * The drag handlers keep endTimeMs equal to startTimeMs + duration: a start drag adds to the
     * start what it takes from the duration, and an end drag adds the same amount to both.
     */
    public long startTimeMs;
    public long endTimeMs;
    public long duration;
    /**
     * Upper bound for endTimeMs, enforced only while the end handle is dragged; setRange does not
     * check it.
     */
    public long totalDurationMs;

    // on duration change listener
    public DurationChangeListener durationChangeListener;

    /**
     * Called once per finished drag of either handle, with the range as it stands after the drag.
     */
    public interface DurationChangeListener {
        void onDurationChanged(long startTimeMs, long endTimeMs);
    }

    public RangeSliderViewContainer(Context context) {
        super(context);
        initViews(context);
    }

    public RangeSliderViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public RangeSliderViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @NonNull
    public ViewGroup getContainer() {
        // The cast holds because container is this LinearLayout itself (see initViews).
        return (ViewGroup) container;
    }

    public long getDuration() {
        return duration;
    }

    public View getEndView() {
        return endView;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public View getStartView() {
        return startView;
    }

    public void syncStartViewMargin() {
        // Uses converter, so this is valid only after setRange; the margin comes from the
        // converter given this container, so callers update startTimeMs first, as the start drag
        // handler does.
        ViewGroup.MarginLayoutParams params = ((MarginLayoutParams) startView.getLayoutParams());
        params.leftMargin = converter.startMarginFor(this);
        startView.setLayoutParams(params);
    }

    /**
     * Recomputes the end time and the middle width from the given start and duration. For example,
     * a start of 2000 ms with a duration of 3000 ms gives an end of 5000 ms.
     * Listeners are attached again on every call.
     */
    public void setRange(@NonNull TimeConverter converter, long startTimeMs, long duration, long totalDurationMs, final String middleText) {
        this.middleText = middleText;
        this.converter = converter;
        this.startTimeMs = startTimeMs;
        this.duration = duration;
        this.totalDurationMs = totalDurationMs;
        this.endTimeMs = startTimeMs + duration;
        this.middleWidth = converter.timeToPixels(duration);

        ViewGroup.LayoutParams params = middleView.getLayoutParams();
        params.width = middleWidth;
        middleView.setText(middleText);
        middleView.setLayoutParams(params);
        // Resets the middle colour on every call, replacing any colour set earlier through
        // setMiddleRangeColor.
        setMiddleRangeColor(context.getResources().getColor(R.color.color_B0000000));

        setupListeners();
    }

    public final void initViews(Context context) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the layout to this view and returns this, so the
        // children below are found inside it.
        container = inflater.inflate(R.layout.range_slider_view_container, this);

        startView = container.findViewById(R.id.range_slider_start);
        endView = container.findViewById(R.id.range_slider_end);
        middleView = container.findViewById(R.id.range_slider_middle);

        // The handlers get their listeners only in setupListeners, which setRange calls.
        startHandler = new PositionHandler(startView);
        endHandler = new PositionHandler(endView);
    }

    public void hideHandles() {
        startView.setVisibility(View.INVISIBLE);
        endView.setVisibility(View.INVISIBLE);
    }

    public final void setupListeners() {
        startHandler.setOnPositionChangedListener(new PositionHandler.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(float distanceX) {
                long timeMs = converter.pixelsToTime(distanceX);
                // Clamp so the start can reach the end but not pass it, and cannot go below 0. For
                // example, with a duration of 3000 ms a move of +4000 ms becomes +3000 ms, and
                // with a start of 500 ms a move of -800 ms becomes -500 ms.
                if (timeMs > 0 && duration - timeMs < 0)
                    timeMs = duration;
                else if (timeMs < 0 && startTimeMs + timeMs < 0)
                    timeMs = -startTimeMs;
                // Stops early when the drag maps to no time or the edge already sits at its limit.
                if (timeMs == 0l)
                    return;

                duration -= timeMs;
                startTimeMs += timeMs;
                ViewGroup.MarginLayoutParams startParams = (MarginLayoutParams) startView.getLayoutParams();
                // The old margin is read before syncStartViewMargin writes the new one into this
                // same params object, so the delta can be taken from it afterwards.
                int oldStartMargin = startParams.leftMargin;
                syncStartViewMargin();
                // Narrow the middle by however far the start handle moved so its right edge stays
                // put; a margin going from 100 to 130 px narrows the middle by 30 px.
                int marginDelta = startParams.leftMargin - oldStartMargin;
                ((MarginLayoutParams) middleView.getLayoutParams()).width -= marginDelta;
            }

            @Override
            public void onPositionChangeEnd() {
                // Runs once the drag is over: flags the converter as dragging, seeks it to the new
                // start, then reports the range.
                converter.setDragging(true);
                converter.seekTo(startTimeMs);
                if (durationChangeListener != null)
                    durationChangeListener.onDurationChanged(startTimeMs, endTimeMs);
            }
        });
        endHandler.setOnPositionChangedListener(new PositionHandler.OnPositionChangedListener() {
            @Override
            public void onPositionChanged(float distanceX) {
                long timeMs = converter.pixelsToTime(distanceX);
                Log.e("ssssss", distanceX + "----" + timeMs + "-----" + duration);
                // The end is kept between the start and the total duration. For example, with a
                // start of 1000 ms, an end of 1500 ms and a move of -800 ms, the
                // move is clamped to -500 ms.
                if (timeMs < 0 && endTimeMs + timeMs - startTimeMs < 0)
                    timeMs = startTimeMs - endTimeMs;
                else if (timeMs > 0 && endTimeMs + timeMs > totalDurationMs)
                    timeMs = totalDurationMs - endTimeMs;
                if (timeMs == 0l)
                    return;

                // Duration and end grow by the same amount, leaving startTimeMs unchanged.
                duration += timeMs;

                ViewGroup.LayoutParams params = middleView.getLayoutParams();
                // The width is recomputed from the whole duration here, not adjusted by a margin
                // delta as the start handler does.
                params.width = converter.timeToPixels(duration);

                endTimeMs += timeMs;
                middleView.setLayoutParams(params);
            }

            @Override
            public void onPositionChangeEnd() {
                converter.setDragging(true);
                // Seeks to the new end rather than the start.
                converter.seekTo(endTimeMs);
                if (durationChangeListener != null)
                    durationChangeListener.onDurationChanged(startTimeMs, endTimeMs);
            }
        });
    }

    public void setDurationChangeListener(DurationChangeListener durationChangeListener) {
        this.durationChangeListener = durationChangeListener;
    }

    public void setMiddleRangeColor(int color) {
        middleView.setBackgroundColor(color);
    }

    /**
     * Changes only the text; the width and the times stay as they are.
     */
    public void setMiddleText(String middleText) {
        this.middleText = middleText;
        middleView.setText(middleText);
    }

    public void showHandles() {
        startView.setVisibility(View.VISIBLE);
        endView.setVisibility(View.VISIBLE);
    }
}
