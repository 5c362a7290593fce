/*
 * Separates video frame items with a small right-hand gap and, when enabled, strokes a rounded
 * gradient border over the list. getItemOffsets asks each item's data entry whether it gets
 * spacing, while onDrawOver asks a VideoFrameRecyclerView parent for the border area. The parent
 * refills the shared frameRect, and the rect is then shrunk in place by half the stroke width and
 * drawn with a diagonal three-color gradient.
 */
package com.bratalia.subtitlesadded.view.timeline

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalnolin.mediakit.util.DisplayUtil
import com.bratalia.subtitlesadded.R

class VideoFrameItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val itemSpacing: Int = DisplayUtil.dpToPx(context, 2f)
    private val frameRect = RectF()

    // 配置参数define
    private val strokeWidth: Int = DisplayUtil.dpToPx(context, 2f)
    /**
     * Integer division, so an odd pixel stroke loses half a pixel. Example: a 6px stroke gives
     * inset 3, and with a 12px 4dp radius cornerRadius becomes 9.
     */
    private val inset = strokeWidth / 2
    /**
     * Half the stroke width is subtracted so the outer edge of the stroke keeps a 4dp corner after
     * the rect is inset by that half.
     */
    private val cornerRadius = DisplayUtil.dpToPx(context, 4f) - inset // 圆角半径

    // 定义渐变颜色和位置
    private val colorStart: Int = ContextCompat.getColor(context, R.color.frame_border_start)
    private val colorMiddle: Int = ContextCompat.getColor(context, R.color.frame_border_middle)
    private val colorEnd: Int = ContextCompat.getColor(context, R.color.frame_border_end)
    private val gradientColors = intArrayOf(colorStart, colorMiddle, colorEnd)
    /**
     * The middle color sits 39% of the way along the gradient line, with the end colors at its two
     * ends.
     */
    private val gradientPositions = floatArrayOf(0f, 0.39f, 1f)

    // 画笔
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = this@VideoFrameItemDecoration.strokeWidth.toFloat()
    }

    // 是否绘制选中边框
    var enabled = false

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        val position = parent.getChildAdapterPosition(view)
        // Any other adapter type makes this null, so no item gets spacing.
        val adapter = parent.adapter as? VideoFrameAdapter

        // Only the right edge gets spacing, and the last item never does. A view being removed or
        // animated has NO_POSITION (-1) and gets none.
        val shouldAddSpacing = adapter?.data?.let { data ->
            position >= 0 && position < data.size - 1 && data[position].hasSpacing()
        } ?: false

        if (shouldAddSpacing) {
            outRect.set(0, 0, itemSpacing, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(canvas, parent, state)
        if (!enabled) {
            return
        }

        val adapter = parent.adapter
        // With no items there is nothing to frame, so nothing is drawn.
        if (adapter == null || adapter.itemCount == 0) return
        
        // 获取需要绘制边框的区域
        if (parent is VideoFrameRecyclerView)
            parent.getFrameRect(frameRect)
        Log.d("SAM", "onDrawOver ${frameRect.toShortString()}")

        // 区域宽度为0时跳过
        if (frameRect.width() == 0f) {
            return
        } else {
            // A stroke is centered on its path, so insetting by half keeps it inside the area.
            // Example: a 0..100 rect with a 6px stroke becomes 3..97, and the stroke covers
            // 0..100.
            frameRect.left += inset
            frameRect.right -= inset
            frameRect.top += inset
            frameRect.bottom -= inset

            // 创建线性渐变着色器
            strokePaint.shader = LinearGradient(
                frameRect.left, frameRect.top,
                frameRect.right, frameRect.bottom,
                gradientColors, gradientPositions,
                Shader.TileMode.CLAMP
            )

            // 绘制圆角矩形边框
            canvas.drawRoundRect(frameRect, cornerRadius.toFloat(), cornerRadius.toFloat(), strokePaint)
        }
    }

}
