/*
 * Draws wrapped subtitle text onto a bitmap. bind takes a SubtitleItem and builds the Paint from
 * its configuration; when the item has no bitmap, it creates one wide enough for the text on one
 * line and two lines high, then sets the text area through layout. render lowers the text size
 * from maxTextSize until the wrapped lines fit, copies the source bitmap into a new ARGB_8888
 * bitmap, draws background, stroke, shadow and fill for each line, and recycles the source. The
 * Paint is shared state: the measuring methods change its text size.
 */
package com.dalnolin.mediakit.subtitle.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SubtitleBitmapRenderer {
    public SubtitleItem item;
    public String text;
    /**
     * Starting text size; fitTextSize only goes down from it.
     */
    public float maxTextSize = 100.0f;
    public Paint paint;
    @Nullable
    public Bitmap bitmap;

    public int paddingLeft, paddingRight;
    public int paddingTop, paddingBottom;

    public int textAreaHeight;
    public int maxLineWidth;
    /**
     * Vertical middle of the text area in pixels, the anchor layoutLines places lines around.
     */
    public int centerY;

    @Nullable
    public Bitmap render() {
        // The bitmap is null until bind and null again after a render, so each bind allows one
        // render.
        if (bitmap == null || bitmap.isRecycled()) return null;
        // 多行的矩形区域，考量出一个最适合文字大小。即：正好能避开多余空间。
        float textSize = fitTextSize(text); //字体大小自适应，直到合适
        // fitTextSize leaves the last size it tried on paint, so the chosen size must be set again
        // before drawing.
        paint.setTextSize(textSize); //通过布局计算出最适合的字体大小
        Bitmap bitmapText = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasText = new Canvas(bitmapText);
        canvasText.drawBitmap(bitmap, 0, 0, paint);
        drawText(canvasText, bitmap.getWidth(), bitmap.getHeight());
        //别导致内存泄露
        if (!bitmap.isRecycled()) {
            // bind took this same object from item.bitmap, so the item's bitmap is recycled too
            // and binding that item again returns early.
            bitmap.recycle();
            bitmap = null;
        }
        return bitmapText;
    }

    public final void drawText(@NonNull Canvas canvasText, int width, int height) {
        List<TextLine> lines = layoutLines();
        //文字背景
        if (item.config.getTextBgTransparent() > 0 && item.config.getTextBg() != null) {
            // Color.parseColor throws IllegalArgumentException for an unknown color string;
            // setColor also resets alpha, which is why alpha is set after it.
            paint.setColor(Color.parseColor(item.config.getTextBg()));
            paint.setAlpha(item.config.getTextBgTransparent()); //控制背景透明度  0 1 2 3 4 ... 254 255 ，越大颜色越明显
            float left = lines.get(0).x;
            float w = paint.getTextSize();
            // The box starts one text size left of the lines and runs to the bitmap's right and
            // bottom edges; with no padding and size 40, left is -40.
            RectF rect = new RectF(left - w, 0, width, height);
            canvasText.drawRect(rect, paint);
        }
        for (TextLine line : lines) {
            //文本描边
            if (item.config.getTextStrokeWidth() > 0 && item.config.getTextStrokeColor() != null) {
                paint.setColor(Color.parseColor(item.config.getTextStrokeColor()));
                paint.setStrokeWidth(item.config.getTextStrokeWidth());
                // Stroke is drawn before the fill so the fill covers the inner half of the
                // outline.
                paint.setStyle(Paint.Style.STROKE);
                // Fake bold is not reset, so the fill draws that follow are bold as well.
                paint.setFakeBoldText(true);
                canvasText.drawText(line.text, line.x, line.y, paint);
            }
            //文本本身
            paint.setStyle(Paint.Style.FILL);
            //文本阴影
            if (item.config.getTextShadowTransparent() > 0 && item.config.getTextShadowColor() != null) {
                // The shadow layer stays set on paint, so the final fill draw below also casts it.
                paint.setShadowLayer(5f, 3f, 3f, Color.parseColor(item.config.getTextShadowColor()));
                paint.setAlpha(item.config.getTextShadowTransparent());
                canvasText.drawText(line.text, line.x, line.y, paint);
            }
            paint.setColor(Color.parseColor(item.config.getTextColor()));
            // Example: textTransparent 55 gives alpha 200.
            paint.setAlpha(255 - item.config.getTextTransparent()); //控制字体透明度  0 1 2 3 4 ... 254 255 。越大颜色越明显
            canvasText.drawText(line.text, line.x, line.y, paint);
        }
    }

    public final float getLineHeight() {
        // The result depends on paint's current text size, which is why measureHeight sets the
        // size before calling this.
        Paint.FontMetrics fm = new Paint.FontMetrics();
        paint.getFontMetrics(fm);
        // With ascent -80 and descent 20, this gives 20 + 80 = 100.
        return fm.descent - fm.ascent;
    }

    public final void initPaint() {
        paint = new Paint();
        paint.setColor(Color.parseColor(item.config.getTextColor()));
        paint.setTextSize(maxTextSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        if (item.config.getPaneFontBean() != null) {
            paint.setTypeface(item.config.getPaneFontBean().getTypeface());
        }
    }

    /**
     * Arguments are fractions of the bitmap size: top 0.1 on a 200 px high bitmap gives paddingTop
     * 20.
     */
    public final void layout(float top, float left, float right, float bottom) {
        // 多行的矩形区域，考量出一个最适合文字大小。即：正好能避开多余空间
        // 上左右下 四个方位的 预留宽度。
        this.paddingTop = (int) (top * bitmap.getHeight());
        this.paddingBottom = (int) (bottom * bitmap.getHeight());

        this.paddingLeft = (int) (left * bitmap.getWidth());
        this.paddingRight = (int) (right * bitmap.getWidth());

        this.maxLineWidth = bitmap.getWidth() - paddingRight - paddingLeft;
        this.textAreaHeight = bitmap.getHeight() - paddingBottom - paddingTop;

        // Example: height 200 with no padding gives centerY 100.
        this.centerY = paddingTop + textAreaHeight / 2;
    }

    //重点
    // 重要算法，取树之最中间，开枝散，可避免挖空洞。
    @NonNull
    public final List<TextLine> layoutLines() {
        List<TextLine> list = new ArrayList<>();
        List<String> lines = wrapText();
        // With 4 lines, mid goes from 2 to 1, and lines[1]'s baseline sits at centerY, so lines[0]
        // is one line above and lines[2] and lines[3] one and two below; with 3 lines mid is 1 and
        // the anchor moves half a line down. The list comes out as middle, then upward, then
        // downward.
        int mid = lines.size() / 2;
        if (lines.size() % 2 == 0) {
            mid--;
        }
        float yStart = centerY;
        float x = paddingLeft;
        float deltaY = getLineHeight();
        if (lines.size() % 2 == 1) {
            yStart = centerY + deltaY / 2;
        }
        TextLine middleLine = new TextLine(lines.get(mid), paddingLeft, yStart);
        list.add(middleLine);
        int lineOffset = 0;
        //自中心向上计算
        for (int i = mid - 1; i >= 0; i--) {
            lineOffset++;
            TextLine textLine = new TextLine(lines.get(i), x, yStart - deltaY * lineOffset);
            list.add(textLine);
        }
        lineOffset = 0;
        //自中心向下计算
        for (int i = mid + 1; i < lines.size(); i++) {
            lineOffset++;
            TextLine textLine = new TextLine(lines.get(i), x, yStart + deltaY * lineOffset);
            list.add(textLine);
        }
        return list;
    }

    // 字号逐次减 1，直到再多一行的高度也能放进文字区域。
    // 因为字体大小的不确定，每一次的测量对于字符换行算法的影响。
    public final float fitTextSize(String text) {
        float textSize = maxTextSize;
        paint.setTextSize(textSize);
        // Text that already fits at maxTextSize keeps that size; the loop runs only on overflow.
        if (measureHeight(textSize, measureLineCount(textSize, text)) > textAreaHeight) {
            do {
                textSize = textSize - 1;
            } while (measureHeight(textSize, measureLineCount(textSize, text) + 1) > textAreaHeight);
        }
        return textSize;
    }

    public final double measureHeight(float fontSize, int lineCount) {
        paint.setTextSize(fontSize);
        return (double) lineCount * getLineHeight();
    }

    public final int measureLineCount(float fontSize, String text) {
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(text);
        // Example: text 900 px wide with maxLineWidth 400 gives ceil(2.25) = 3 lines; this counts
        // width only and ignores where wrapText breaks.
        return (int) Math.ceil(textWidth / maxLineWidth);
    }


    /**
     * Must run before render, since it sets item, paint and the layout fields that render and
     * drawText read.
     */
    public void bind(@NonNull SubtitleItem item) {
        this.item = item;
        this.bitmap = item.bitmap;
        this.text = item.config.getText();
        // A recycled bitmap stops here, leaving paint and layout from any earlier bind.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        // 创建画笔
        initPaint();
        if (bitmap == null) {
            // 计算出需要创建的宽度与高度
            int lineH = (int) (getLineHeight());
            //这里一定要注意measureText 带小数点的值，不转int,后面创建bitmap的时候特别容易出现宽度不够
            int w = (int) (paint.measureText(text)) + 1;
            // Two line heights at maxTextSize; fitTextSize later decides the size at which the
            // wrapped lines fit.
            int h = lineH * 2;
            //创建Bitmap
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        // 留白，使用比例
        layout(0, 0, 0, 0);
    }

    @NonNull
    public final List<String> wrapText() {
        List<String> result = new ArrayList<>();
        char[] chars = text.toCharArray();
        StringBuilder line = new StringBuilder();
        int lineWidth = 0; //int 数字随便拼随便加，不要float
        // Breaks on characters, not words: with maxLineWidth 100 and 30 px per character, sums of
        // 30, 60 and 90 stay on the line, and 120 starts a new line holding just that character at
        // width 30.
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            float charWidth = paint.measureText(chars, i, 1);
            // The compound assignment truncates the running sum to int after each add.
            lineWidth += charWidth;
            if (lineWidth < maxLineWidth) {
                line.append(ch);
            } else {
                result.add(line.toString());
                line = new StringBuilder();
                line.append(ch);
                lineWidth = (int) charWidth;
            }
            // The last line is added here because the else branch only emits a line once the next
            // character overflows it.
            if (i == chars.length - 1) {
                result.add(line.toString());
                break;
            }
        }
        return result;
    }

    /**
     * One wrapped line with its left edge and baseline y, as passed to Canvas.drawText.
     */
    public static class TextLine {
        public float x;
        public float y;
        public String text;

        public TextLine(String text, float x, float y) {
            this.x = x;
            this.y = y;
            this.text = text;
        }
    }
}
