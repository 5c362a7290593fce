/*
 * Turns touch events on one view into horizontal drag deltas. DOWN records the raw x, each MOVE
 * reports the change since the previous event, and UP or CANCEL ends the drag. Raw screen x is
 * used, so the delta stays right even while the handle view itself moves.
 */
package com.dalnolin.mediakit.timeline;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag listener on a range handle: reports each horizontal move and the end of the drag.
 */
public class PositionHandler implements View.OnTouchListener {

    public interface OnPositionChangedListener {
        void onPositionChanged(float distanceX);

        void onPositionChangeEnd();
    }

    private OnPositionChangedListener listener;
    private float lastX;

    @SuppressLint("ClickableViewAccessibility")
    public PositionHandler(View view) {
        // The constructor registers the handler itself, so creating it is enough to attach it to
        // the view.
        view.setOnTouchListener(this);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                // Stops the parent from taking over the gesture once the drag has started.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float distanceX = event.getRawX() - lastX;
                lastX = event.getRawX();
                // Zero deltas are dropped, so the listener sees only real moves.
                if (listener != null && distanceX != 0) listener.onPositionChanged(distanceX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onPositionChangeEnd();
                return true;
        }
        // Other actions, such as a second pointer going down, are not consumed.
        return false;
    }
}
