/*
 * Describes one text layer drawn over the video: the string and its font, colour and size, an
 * optional shadow, stroke and background, an animation type with a duration, a time span, looping
 * and a five-value transform. The Builder gathers all values, starting from white size-20 text
 * with every effect switched off. build() passes them in one call to the private constructor, so
 * an item never changes after it is made. Each effect is stored as a flag plus its own colour and
 * size values.
 */
package com.dalnolin.mediakit.render.models;

import android.graphics.Color;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.dalnolin.mediakit.render.text.GlTextAnimationType;

import java.util.Arrays;

public class TextItem {

    //一个TextItem相当于一个Text图层,不能修改属性

    //自适应屏幕
    private final boolean ratioToScreen;

    //字体大小
    private final float size;

    //字体颜色
    private final int color;

    //字体样式
    private final Typeface typeface;

    //字体样式字符串
    private final String typefaceName;

    //文字内容
    private final String text;

    //是否有字阴影
    private final boolean hasShadow;

    //字阴影颜色
    private final int shadowColor;

    //字阴影半径
    private final float shadowRadius;

    //动画
    private final GlTextAnimationType animation;

    //动画时长
    private final long animationDurationMs;

    //是否有描边
    private final boolean hasStroke;

    //描边颜色
    private final int strokeColor;

    //描边宽度
    //建议值0-9
    private final float strokeWidth;

    //是否有背景色
    private final boolean hasBgColor;

    //背景色
    private final int bgColor;

    //背景时文字间距
    private final float spacePadding;

    //开始时间
    private final long startPositionMs;

    //结束时间
    private final long endPositionMs;

    //是否循环
    private final boolean loop;

    //变换
    private final float[] transform;

    /**
     * Private, so items only come from Builder.build(). The argument order must match build()
     * exactly: many neighbouring parameters share a type, and swapping two would still compile.
     */
    private TextItem(boolean ratioToScreen, float size, int color, @NonNull Typeface typeface, @NonNull String typefaceName, @NonNull String text, boolean hasShadow, int shadowColor, float shadowRadius, @NonNull GlTextAnimationType animation, long animationDurationMs, boolean hasStroke, int strokeColor, float strokeWidth, boolean hasBgColor, int bgColor, float spacePadding, long startPositionMs, long endPositionMs, boolean loop, @NonNull float[] transform) {
        this.ratioToScreen = ratioToScreen;
        this.size = size;
        this.color = color;
        this.typeface = typeface;
        this.typefaceName = typefaceName;
        this.text = text;
        this.hasShadow = hasShadow;
        this.shadowColor = shadowColor;
        this.shadowRadius = shadowRadius;
        this.animation = animation;
        this.animationDurationMs = animationDurationMs;
        this.hasStroke = hasStroke;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.hasBgColor = hasBgColor;
        this.bgColor = bgColor;
        this.spacePadding = spacePadding;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
        this.loop = loop;
        this.transform = transform;
    }

    public GlTextAnimationType getAnimation() {
        return animation;
    }

    public long getAnimationDurationMs() {
        return animationDurationMs;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getColor() {
        return color;
    }

    /**
     * -1, the Builder default, means no end was set; check for it before using the value as a
     * time.
     */
    public long getEndPositionMs() {
        return endPositionMs;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public float getShadowRadius() {
        return shadowRadius;
    }

    public float getSize() {
        return size;
    }

    public float getSpacePadding() {
        return spacePadding;
    }

    public long getStartPositionMs() {
        return startPositionMs;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the held array itself. Index 2 (rotateZ) is annotated for -360 to 360, and the other
     * four indices for -1 to 1.
     */
    public float[] getTransform() {
        return transform;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getTypefaceName() {
        return typefaceName;
    }

    /**
     * Read this together with getBgColor. The colour is present even when the flag is false, and
     * is transparent by default.
     */
    public boolean isHasBgColor() {
        return hasBgColor;
    }

    public boolean isHasShadow() {
        return hasShadow;
    }

    public boolean isHasStroke() {
        return hasStroke;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isRatioToScreen() {
        return ratioToScreen;
    }

    @Override
    public String toString() {
        // The transform is printed through Arrays.toString so its values show rather than the
        // array's identity; the typeface prints via its own toString.
        return "TextItem{" +
                "ratioToScreen=" + ratioToScreen +
                ", size=" + size +
                ", color=" + color +
                ", typeface=" + typeface +
                ", typefaceName='" + typefaceName + '\'' +
                ", text='" + text + '\'' +
                ", hasShadow=" + hasShadow +
                ", shadowColor=" + shadowColor +
                ", shadowRadius=" + shadowRadius +
                ", animation=" + animation +
                ", animationDurationMs=" + animationDurationMs +
                ", hasStroke=" + hasStroke +
                ", strokeColor=" + strokeColor +
                ", strokeWidth=" + strokeWidth +
                ", hasBgColor=" + hasBgColor +
                ", bgColor=" + bgColor +
                ", spacePadding=" + spacePadding +
                ", startPositionMs=" + startPositionMs +
                ", endPositionMs=" + endPositionMs +
                ", loop=" + loop +
                ", transform=" + Arrays.toString(transform) +
                '}';
    }

    public static class Builder {

        private boolean ratioToScreen = true;
        private float size = 20f;
        private int color = Color.WHITE;
        /**
         * typeface, typefaceName and text have no default and remain null until their setters are
         * called.
         */
        private Typeface typeface;
        private String typefaceName;
        private String text;
        /**
         * Shadow, stroke and background each have a flag that starts false and a colour that
         * starts transparent. Setting a colour does not turn its flag on; the two are stored
         * separately.
         */
        private boolean hasShadow = false;
        private int shadowColor = Color.TRANSPARENT;
        /**
         * This radius of 5 is kept with the item even while hasShadow is false.
         */
        private float shadowRadius = 5f;
        private GlTextAnimationType animation = GlTextAnimationType.NONE;
        /**
         * The 2000 ms duration is stored even when the animation stays NONE.
         */
        private long animationDurationMs = 2000L;
        private boolean hasStroke = false;
        private int strokeColor = Color.TRANSPARENT;
        private float strokeWidth = 0.0f;
        private boolean hasBgColor = false;
        private int bgColor = Color.TRANSPARENT;
        private float spacePadding = 0.0f;
        private long startPositionMs = 0L;
        private long endPositionMs = -1L;//-1表示不开启
        private boolean loop = false;
        /**
         * build() hands this array over directly. Until setTransform is called, every item built
         * from this builder gets this same array instance.
         */
        private float[] transform = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

        public TextItem build() {
            // Runs no range checks: a value outside its annotation, such as a strokeWidth above 9,
            // is kept as given.
            return new TextItem(ratioToScreen, size, color, typeface, typefaceName, text, hasShadow, shadowColor, shadowRadius, animation, animationDurationMs, hasStroke, strokeColor, strokeWidth, hasBgColor, bgColor, spacePadding, startPositionMs, endPositionMs, loop, transform);
        }

        public Builder setAnimation(GlTextAnimationType animation) {
            this.animation = animation;
            return this;
        }

        public Builder setAnimationDurationMs(long animationDurationMs) {
            this.animationDurationMs = animationDurationMs;
            return this;
        }

        public Builder setBgColor(@ColorInt int bgColor) {
            this.bgColor = bgColor;
            return this;
        }

        public Builder setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public Builder setEndPositionMs(long endPositionMs) {
            this.endPositionMs = endPositionMs;
            return this;
        }

        public Builder setHasBgColor(boolean hasBgColor) {
            this.hasBgColor = hasBgColor;
            return this;
        }

        public Builder setHasShadow(boolean hasShadow) {
            this.hasShadow = hasShadow;
            return this;
        }

        public Builder setHasStroke(boolean hasStroke) {
            this.hasStroke = hasStroke;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setRatioToScreen(boolean ratioToScreen) {
            this.ratioToScreen = ratioToScreen;
            return this;
        }

        public Builder setShadowColor(@ColorInt int shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public Builder setShadowRadius(float shadowRadius) {
            this.shadowRadius = shadowRadius;
            return this;
        }

        public Builder setSize(float size) {
            this.size = size;
            return this;
        }

        public Builder setSpacePadding(float spacePadding) {
            this.spacePadding = spacePadding;
            return this;
        }

        public Builder setStartPositionMs(long startPositionMs) {
            this.startPositionMs = startPositionMs;
            return this;
        }

        public Builder setStrokeColor(@ColorInt int strokeColor) {
            this.strokeColor = strokeColor;
            return this;
        }

        public Builder setStrokeWidth(@FloatRange(from=0,to=9) float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTransform(@FloatRange(from=-1,to=1) float translateX,
                                    @FloatRange(from=-1,to=1) float translateY,
                                    @FloatRange(from=-360,to=360) float rotateZ,
                                    @FloatRange(from=-1,to=1) float scaleX,
                                    @FloatRange(from=-1,to=1) float scaleY) {
            // Creates a new array on each call, ordered translateX, translateY, rotateZ, scaleX,
            // scaleY (indices 0 to 4), so items built earlier keep their values.
            this.transform = new float[]{translateX, translateY, rotateZ, scaleX, scaleY};
            return this;
        }

        /**
         * setTypeface and setTypefaceName are independent: setting one does not fill in the other,
         * and the item keeps both as given.
         */
        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setTypefaceName(String typefaceName) {
            this.typefaceName = typefaceName;
            return this;
        }

    }
}
