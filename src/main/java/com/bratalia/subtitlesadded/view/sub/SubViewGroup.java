/*
 * Keeps the selected child in selectedView and marks it with setSelected, which BubbleView reads
 * to show its controls. Children report touches through onOperationViewTouched, which selects and
 * notifies the listener; the group's own onTouchEvent drags the selection.
 */
package com.bratalia.subtitlesadded.view.sub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * The layer over the video holding one view per subtitle, with one selected at a time.
 */
public class SubViewGroup extends FrameLayout {

    /**
     * oldPos is -1 when nothing was selected before.
     */
    public interface OnItemClickListener {
        void onItemSelected(SubView view, int oldPos, int newPos);
    }

    private OnItemClickListener onItemClickListener;
    /**
     * On by default: selecting clears every other child's selected state.
     */
    private boolean singleSelectEnabled = true;
    private boolean dragEnabled = true;
    @Nullable
    private SubView selectedView;
    private float lastX, lastY;

    public SubViewGroup(Context context) {
        super(context);
    }

    public SubViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setSingleSelectEnabled(boolean singleSelectEnabled) {
        this.singleSelectEnabled = singleSelectEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void addOperationView(SubView view) {
        // Full size, so each child's centre is in this group's coordinates.
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A newly added view is selected without calling the listener.
        select(view);
    }

    public void removeOperationView(SubView view) {
        // Dropped so the selection does not name the removed child; nothing is selected
        // afterwards.
        if (view == selectedView) {
            selectedView = null;
        }
        removeView(view);
    }

    public void selectOperationView(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < getChildCount()) {
            select(getOperationView(position));
        }
    }

    public int getSelectedViewIndex() {
        return selectedView == null ? -1 : indexOfChild(selectedView);
    }

    @Nullable
    public SubView getSelectedLayerOperationView() {
        return selectedView;
    }

    public SubView getOperationView(int position) {
        // Casts, so a child that is not a SubView fails here.
        return (SubView) getChildAt(position);
    }

    /** A touch landed on one of the views: select it and report the change. */
    void onOperationViewTouched(SubView view) {
        // Read before select changes it.
        int oldPos = getSelectedViewIndex();
        select(view);
        if (onItemClickListener != null) {
            onItemClickListener.onItemSelected(view, oldPos, indexOfChild(view));
        }
    }

    private void select(SubView view) {
        // When off, earlier selections stay marked; the new view joins them and becomes
        // selectedView.
        if (singleSelectEnabled) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(false);
            }
        }
        view.setSelected(true);
        selectedView = view;
    }

    /** Touches no view took: with drag enabled they move the selected view. */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled || selectedView == null) {
            return super.onTouchEvent(event);
        }
        // DOWN only records the point; each MOVE shifts the view by the delta.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            selectedView.setCenterX(selectedView.getCenterX() + event.getX() - lastX);
            selectedView.setCenterY(selectedView.getCenterY() + event.getY() - lastY);
        }
        lastX = event.getX();
        lastY = event.getY();
        // Claiming the gesture keeps its later events coming here.
        return true;
    }
}
