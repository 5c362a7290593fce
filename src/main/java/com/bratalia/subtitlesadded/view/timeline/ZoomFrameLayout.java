/*
 * The scale lives in a TimeLineValue shared with every frame strip found below this layout;
 * scaleTo sets it, clamps it through refreshScale and rebuilds the strips. With scaleEnable on,
 * multi-touch is intercepted and fed to the ScaleGestureDetector.
 */
package com.bratalia.subtitlesadded.view.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnolin.mediakit.timeline.TimeLineValue;

/**
 * Holds the timeline's zoom: scaleTo / pinch change the pixels per second and dispatchUpdate
 * rebuilds the frame strip with it.
 */
public class ZoomFrameLayout extends FrameLayout {
    /**
     * Scale is kept between a quarter and four times.
     */
    private static final float MIN_SCALE = 0.25f;
    private static final float MAX_SCALE = 4f;

    /**
     * Null until setTimeLineValue; scaleTo and refreshScale do nothing without it.
     */
    private TimeLineValue timeLineValue;
    private boolean scaleEnable;
    private final ScaleGestureDetector scaleDetector;

    public ZoomFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public ZoomFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Relative to the current scale. Example: at 3.6 a factor of 1.25 gives 4.5, which
                // refreshScale cuts to 4.
                scaleTo(timeLineValue.scale() * detector.getScaleFactor());
                return true;
            }
        });
    }

    public void setScaleEnable(boolean scaleEnable) {
        this.scaleEnable = scaleEnable;
    }

    public void setTimeLineValue(TimeLineValue timeLineValue) {
        this.timeLineValue = timeLineValue;
    }

    public void refreshScale() {
        if (timeLineValue == null) return;
        timeLineValue.setScale(Math.max(MIN_SCALE, Math.min(MAX_SCALE, timeLineValue.scale())));
    }

    public void dispatchUpdate() {
        dispatchUpdate(this);
    }

    private void dispatchUpdate(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof VideoFrameRecyclerView) {
                VideoFrameRecyclerView frames = (VideoFrameRecyclerView) child;
                // Each strip resets the shared value's per-second pixels to its own frame width,
                // so with several strips the last one visited wins.
                timeLineValue.setStandPxInSecond(frames.getFrameWidth());
                frames.setTimeLineValue(timeLineValue);
                frames.refreshFrames();
            } else if (child instanceof ViewGroup) {
                // Searches nested groups too.
                dispatchUpdate((ViewGroup) child);
            }
        }
    }

    public void scaleTo(float scale) {
        if (timeLineValue == null) return;
        timeLineValue.setScale(scale);
        // Clamp after storing, so out-of-range requests end at a bound.
        refreshScale();
        dispatchUpdate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With a second pointer down, the pinch goes to onTouchEvent instead of the children.
        if (scaleEnable && ev.getPointerCount() > 1) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleEnable) {
            scaleDetector.onTouchEvent(event);
            // Returning true keeps the gesture's later events here.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
