/*
 * Draws a mask over the corners of its bounds so content underneath appears to have rounded
 * corners. buildMaskPath traces a rectangle with the chosen corners rounded, then subtracts it
 * from the full view rectangle, leaving only the small areas outside each rounded corner. onDraw
 * fills that path with the mask paint. The path is rebuilt on every size change and by setCorners,
 * and nothing is drawn unless at least one corner is flagged and the radius is positive.
 */
package com.bratalia.subtitlesadded.view.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * 绘制圆角Mask
 */
public class RoundRectMask extends View {

    /**
     * Read once by initPaint, so changing it afterwards does not change the paint.
     */
    @ColorInt
    public int maskColor = 0xff000000;

    public boolean roundTopLeft;
    public boolean roundTopRight;
    public boolean roundBottomLeft;
    public boolean roundBottomRight;

    public Paint paint;
    public Path path;
    public RectF rect;
    public float density;
    /**
     * Defaults to a 2 dp radius; the diameter is kept at twice the radius and sizes the square
     * each corner arc is drawn in.
     */
    public float cornerRadius;
    public float cornerDiameter;

    public RoundRectMask(Context context) {
        super(context);
        // rect must exist before onSizeChanged calls buildMaskPath.
        rect = new RectF();
        initPaint();
    }

    public RoundRectMask(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        rect = new RectF();
        initPaint();
    }

    public RoundRectMask(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rect = new RectF();
        initPaint();
    }

    public final boolean hasRoundCorners() {
        if (cornerRadius > 0
                && (roundTopLeft || roundTopRight || roundBottomLeft || roundBottomRight)) {
            return true;
        } else {
            return false;
        }
    }

    public void initPaint() {
        density = getResources().getDisplayMetrics().density;
        path = new Path();
        cornerRadius = 2f * density;
        cornerDiameter = 4f * density;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
    }

    public void buildMaskPath() {
        // The path is left untouched here, and onDraw checks the same condition, so a path left
        // from earlier flags is not drawn while no corner is rounded.
        if (!hasRoundCorners()) {
            return;
        }
        rect.left = 0;
        rect.right = getWidth();
        rect.top = 0;
        rect.bottom = getHeight();
        path.reset();

        // Corners are walked clockwise from the top-left; each rounded corner lines to where its
        // arc begins, then draws a 90-degree arc in a diameter-sized square at that corner, e.g.
        // the top-left arc sweeps from 180 degrees (left side) to 270 (top).
        if (roundTopLeft) {
            path.moveTo(rect.left, rect.top + cornerRadius);
            path.arcTo(new RectF(rect.left, rect.top,
                    rect.left + cornerDiameter, rect.top + cornerDiameter), 180f, 90f);
        } else {
            path.moveTo(rect.left, rect.top);
        }
        if (roundTopRight) {
            path.lineTo(rect.right - cornerRadius, rect.top);
            path.arcTo(new RectF(rect.right - cornerDiameter, rect.top,
                    rect.right, rect.top + cornerDiameter), 270f, 90f);
        } else {
            path.lineTo(rect.right, rect.top);
        }
        if (roundBottomRight) {
            path.lineTo(rect.right, rect.bottom - cornerRadius);
            path.arcTo(new RectF(rect.right - cornerDiameter, rect.bottom - cornerDiameter,
                    rect.right, rect.bottom), 0f, 90f);
        } else {
            path.lineTo(rect.right, rect.bottom);
        }
        if (roundBottomLeft) {
            path.lineTo(rect.left + cornerRadius, rect.bottom);
            path.arcTo(new RectF(rect.left, rect.bottom - cornerDiameter,
                    rect.left + cornerDiameter, rect.bottom), 90f, 90f);
        } else {
            path.lineTo(rect.left, rect.bottom);
        }
        path.close();

        // With no moveTo the path starts at the origin, so this outlines the full view rectangle.
        Path viewRectPath = new Path();
        viewRectPath.lineTo(getWidth(), 0);
        viewRectPath.lineTo(getWidth(), getHeight());
        viewRectPath.lineTo(0, getHeight());
        viewRectPath.close();
        // REVERSE_DIFFERENCE keeps the view rectangle minus the rounded shape, leaving just the
        // corner slivers to fill.
        path.op(viewRectPath,Path.Op.REVERSE_DIFFERENCE);
    }

    public void setCorners(boolean roundTopLeft, boolean roundTopRight, boolean roundBottomLeft,
                           boolean roundBottomRight) {
        this.roundTopLeft = roundTopLeft;
        this.roundTopRight = roundTopRight;
        this.roundBottomLeft = roundBottomLeft;
        this.roundBottomRight = roundBottomRight;
        // Rebuilding here, and not only in onSizeChanged, lets new flags show without a resize.
        buildMaskPath();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasRoundCorners()) {
            return;
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildMaskPath();
    }

    public void setCornerRadiusDp(float radius) {
        // Converts dp to pixels: 3 dp at density 2 gives a 6 px radius and a 12 px diameter. The
        // path is not rebuilt here, so the new radius shows after the next setCorners call or size
        // change.
        this.cornerRadius = radius * density;
        cornerDiameter = cornerRadius * 2f;
    }
}
