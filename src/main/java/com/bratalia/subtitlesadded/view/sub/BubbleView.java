/*
 * Draws a bitmap rendered from BubbleViewParams around SubView's centre, with SubView's rotation
 * and scale, and handles touches on it. On ACTION_DOWN hitTest maps the touch into the bubble's
 * unrotated frame and picks a mode; ACTION_MOVE then drags, or rotates and scales about the
 * centre; ACTION_UP reports delete or edit only if the finger lifts over the control it went down
 * on. A touch that starts on the bubble also asks a SubViewGroup parent to select it.
 */
package com.bratalia.subtitlesadded.view.sub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

import com.dalnolin.mediakit.bubble.BubbleViewParams;
import com.dalnolin.mediakit.bubble.IOperationViewClickListener;
import com.dalnolin.mediakit.subtitle.render.SubtitleBitmapRenderer;
import com.dalnolin.mediakit.subtitle.render.SubtitleItem;
import com.dalnolin.mediakit.util.DisplayUtil;

/**
 * The subtitle bubble: its text drawn in the SubConfigure style, moved by dragging, scaled and
 * rotated by the lower-right control, deleted and edited by the upper controls when selected.
 */
public class BubbleView extends SubView {
    /**
     * MODE_NONE means the touch missed and is declined.
     */
    private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_ROTATE = 2, MODE_DELETE = 3, MODE_EDIT = 4;

    @Nullable
    private BubbleViewParams bubbleParams;
    @Nullable
    private Bitmap bitmap;
    private IOperationViewClickListener operationListener;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint controlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Half the side of the square hit box around each control; the drawn marks use half of it.
     */
    private final float controlRadius;
    private int mode = MODE_NONE;
    /**
     * Previous touch point, updated after every event, so moves apply as deltas.
     */
    private float lastX, lastY;
    /**
     * Reused by toLocal, so each call overwrites the last result.
     */
    private final float[] local = new float[2];

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        controlRadius = DisplayUtil.INSTANCE.dpToPx(context, 12f);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(DisplayUtil.INSTANCE.dpToPx(context, 1f));
        controlPaint.setColor(Color.WHITE);
        controlPaint.setStrokeWidth(DisplayUtil.INSTANCE.dpToPx(context, 2f));
    }

    @Nullable
    public BubbleViewParams getBubbleParams() {
        return bubbleParams;
    }

    /** Redraws the text bitmap from the params' style. */
    public void setBubbleParams(BubbleViewParams params) {
        this.bubbleParams = params;
        // Only the style is handed to the renderer; params must not be null, as its configure is
        // read at once.
        SubtitleItem item = new SubtitleItem();
        item.config = params.configure;
        SubtitleBitmapRenderer renderer = new SubtitleBitmapRenderer();
        renderer.bind(item);
        bitmap = renderer.render();
        invalidate();
    }

    @Nullable
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getImageWidth() {
        // Shown size: a 400 px bitmap at the default scale 0.5 gives 200.
        return bitmap == null ? 0 : (int) (bitmap.getWidth() * getImageScale());
    }

    public int getImageHeight() {
        return bitmap == null ? 0 : (int) (bitmap.getHeight() * getImageScale());
    }

    public void setIOperationViewClickListener(IOperationViewClickListener listener) {
        this.operationListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // Scaled half sizes, for the frame and controls drawn on the unscaled canvas.
        float halfW = getImageWidth() / 2f, halfH = getImageHeight() / 2f;
        canvas.save();
        canvas.translate(getCenterX(), getCenterY());
        canvas.rotate(getImageRotate());
        // Inner save so the scale touches only the bitmap; frame lines keep their stroke width.
        canvas.save();
        canvas.scale(getImageScale(), getImageScale());
        // Unscaled size here, since the canvas itself is scaled.
        canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
        canvas.restore();
        if (isSelected() && isEditable()) {
            canvas.drawRect(-halfW, -halfH, halfW, halfH, framePaint);
            // Marks reach half a control radius either side of each corner.
            float r = controlRadius / 2;
            // delete: a cross, edit: a bar, rotate/scale: a diagonal arrow line
            canvas.drawLine(-halfW - r, -halfH - r, -halfW + r, -halfH + r, controlPaint);
            canvas.drawLine(-halfW - r, -halfH + r, -halfW + r, -halfH - r, controlPaint);
            canvas.drawLine(halfW - r, -halfH + r, halfW + r, -halfH - r, controlPaint);
            // Bottom-right rotate control; the dot sits at the outer end of this line.
            canvas.drawLine(halfW - r, halfH - r, halfW + r, halfH + r, controlPaint);
            canvas.drawCircle(halfW + r, halfH + r, r / 2, controlPaint);
        }
        canvas.restore();
    }

    /** Maps a point of this view into the bubble's unrotated frame around its centre. */
    private float[] toLocal(float x, float y) {
        // Negated to undo the rotation. Example at 90 degrees: a point 10 px below the centre maps
        // to local (10, 0), the bubble's right.
        double a = Math.toRadians(-getImageRotate());
        float dx = x - getCenterX(), dy = y - getCenterY();
        local[0] = (float) (dx * Math.cos(a) - dy * Math.sin(a));
        local[1] = (float) (dx * Math.sin(a) + dy * Math.cos(a));
        return local;
    }

    private boolean near(float[] p, float x, float y) {
        // A square test, not a circle.
        return Math.abs(p[0] - x) <= controlRadius && Math.abs(p[1] - y) <= controlRadius;
    }

    private int hitTest(float x, float y) {
        float[] p = toLocal(x, y);
        float halfW = getImageWidth() / 2f, halfH = getImageHeight() / 2f;
        // Controls are tested before the body, so a corner touch does not start a move.
        if (isSelected() && isEditable()) {
            if (near(p, -halfW, -halfH)) return MODE_DELETE;
            if (near(p, halfW, -halfH)) return MODE_EDIT;
            if (near(p, halfW, halfH)) return MODE_ROTATE;
        }
        // Uses the scaled bounds, so the body hit area follows the shown size.
        if (Math.abs(p[0]) <= halfW && Math.abs(p[1]) <= halfH) return MODE_MOVE;
        return MODE_NONE;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Declining DOWN passes this gesture to views below or to the parent.
                if (bitmap == null || getVisibility() != VISIBLE) return false;
                mode = hitTest(x, y);
                if (mode == MODE_NONE) return false;
                if (getParent() instanceof SubViewGroup) {
                    ((SubViewGroup) getParent()).onOperationViewTouched(this);
                }
                // Rotate reports on touch down, not on lift.
                if (mode == MODE_ROTATE && operationListener != null) operationListener.onRotateClick();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_MOVE) {
                    setCenterX(getCenterX() + x - lastX);
                    setCenterY(getCenterY() + y - lastY);
                } else if (mode == MODE_ROTATE) {
                    // Angle change about the centre turns the bubble; the distance ratio scales
                    // it. Example: moving from 100 px to 150 px away multiplies the scale by 1.5.
                    double lastAngle = Math.atan2(lastY - getCenterY(), lastX - getCenterX());
                    double angle = Math.atan2(y - getCenterY(), x - getCenterX());
                    double lastDist = Math.hypot(lastX - getCenterX(), lastY - getCenterY());
                    double dist = Math.hypot(x - getCenterX(), y - getCenterY());
                    setImageRotate(getImageRotate() + (float) Math.toDegrees(angle - lastAngle));
                    // Guards the division when the last point was the centre.
                    if (lastDist > 0) setImageScale((float) (getImageScale() * dist / lastDist));
                }
                break;
            case MotionEvent.ACTION_UP:
                // Lifting away from the control cancels the click.
                if (operationListener != null && mode == hitTest(x, y)) {
                    if (mode == MODE_DELETE) operationListener.onDeleteClick();
                    else if (mode == MODE_EDIT) operationListener.onEditClick();
                }
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel clears the mode without reporting anything.
                mode = MODE_NONE;
                break;
        }
        // Also set on DOWN, so the first MOVE's delta starts there.
        lastX = x;
        lastY = y;
        return true;
    }
}
