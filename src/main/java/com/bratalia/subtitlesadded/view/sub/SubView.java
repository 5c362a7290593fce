/*
 * Keeps the timing and placement state that subclasses draw and hit-test with; each placement
 * setter redraws, while setStartToEndTime only stores. onSizeChanged gives an unplaced view a
 * centre in the middle of its size.
 */
package com.bratalia.subtitlesadded.view.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A layer over the video shown from startTime to endTime (ms), placed by its centre, rotation and
 * scale.
 */
public class SubView extends View {
    private long startTime;
    private long endTime;
    private float centerX;
    private float centerY;
    /**
     * Degrees, as BubbleView rotates the canvas by it.
     */
    private float imageRotate;
    /**
     * Starts at half size until a setter changes it.
     */
    private float imageScale = 0.5f;
    /**
     * False by default; BubbleView shows and uses its controls only while this and selection are
     * both true.
     */
    private boolean editable;

    public SubView(Context context) {
        super(context);
    }

    public SubView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setStartToEndTime(long startTime, long endTime) {
        // No redraw: timing does not change the drawing here.
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
        invalidate();
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
        invalidate();
    }

    public float getImageRotate() {
        return imageRotate;
    }

    public void setImageRotate(float imageRotate) {
        this.imageRotate = imageRotate;
        invalidate();
    }

    public float getImageScale() {
        return imageScale;
    }

    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
        invalidate();
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // No stored place yet: start in the middle of the video.
        if (centerX == 0 && centerY == 0) {
            // Example: a 1080 by 600 view puts the centre at (540, 300). A view moved to exactly
            // (0, 0) also counts as unplaced.
            centerX = w / 2f;
            centerY = h / 2f;
        }
    }
}
