/*
 * Holds the editable settings of one subtitle: its text, colors and their transparency, stroke,
 * shadow, background, font and animation details, display time range, and on-screen position,
 * rotation and scale. Each field has a plain getter and setter that store and return the value as
 * given. There is no validation or derived state, so any range or consistency rule is up to the
 * callers.
 */
package com.bratalia.subtitlesadded.bean.sub;

/**
 * 字幕配置参数
 */
public class SubConfigure {
    private String text = "";               // 字幕内容
    /**
     * Colors are held as strings. Only textColor has a default; the stroke, shadow and background
     * colors stay null until set.
     */
    private String textColor = "#000000";   // 字体颜色
    /**
     * The transparency defaults differ per field (0, 100 and 200), and nothing here clamps them to
     * any range.
     */
    private int textTransparent = 0;        // 字体颜色透明度
    private String textStrokeColor;         // 边框颜色
    private int textStrokeWidth = 3;        // 边框宽度
    private String textShadowColor;         // 阴影颜色
    private int textShadowTransparent = 100; // 阴影透明度
    private String textBg;                  // 文字背景色
    private int textBgTransparent = 200;    // 背景色透明度
    private int textFontMode = 0;           // 字体样式
    private PanelFontBean paneFontBean;     // 字体的详细信息
    private PanelAnimationBean panelAnimationBean;// 动画的详细信息
    /**
     * startTime and endTime are boxed and stay null until set, so unboxing them to long before a
     * setter runs throws NullPointerException.
     */
    private Long startTime;                 // 开始时间
    private Long endTime;                   // 结束时间
    private float centerX;                  // 中心x坐标
    private float centerY;                  // 中心y坐标
    private float rotate;                   // 旋转角度
    /**
     * Starts at 0f, the float default, as do centerX, centerY and rotate, until a setter assigns
     * them.
     */
    private float scale;                    // 缩放比例

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public Long getEndTime() {
        return endTime;
    }

    public PanelFontBean getPaneFontBean() {
        return paneFontBean;
    }

    public PanelAnimationBean getPanelAnimationBean() {
        return panelAnimationBean;
    }

    public float getRotate() {
        return rotate;
    }

    public float getScale() {
        return scale;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getText() {
        return text;
    }

    public String getTextBg() {
        return textBg;
    }

    public int getTextBgTransparent() {
        return textBgTransparent;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getTextFontMode() {
        return textFontMode;
    }

    public String getTextShadowColor() {
        return textShadowColor;
    }

    public int getTextShadowTransparent() {
        return textShadowTransparent;
    }

    public String getTextStrokeColor() {
        return textStrokeColor;
    }

    public int getTextStrokeWidth() {
        return textStrokeWidth;
    }

    public int getTextTransparent() {
        return textTransparent;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    /**
     * Stored as given; nothing here ties endTime to startTime.
     */
    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setPaneFontBean(PanelFontBean paneFontBean) {
        this.paneFontBean = paneFontBean;
    }

    public void setPanelAnimationBean(PanelAnimationBean panelAnimationBean) {
        this.panelAnimationBean = panelAnimationBean;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * A null argument replaces the empty-string default, so getText can then return null.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setTextBg(String textBg) {
        this.textBg = textBg;
    }

    public void setTextBgTransparent(int textBgTransparent) {
        this.textBgTransparent = textBgTransparent;
    }

    /**
     * Likewise, null here replaces the "#000000" default.
     */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTextFontMode(int textFontMode) {
        this.textFontMode = textFontMode;
    }

    public void setTextShadowColor(String textShadowColor) {
        this.textShadowColor = textShadowColor;
    }

    public void setTextShadowTransparent(int textShadowTransparent) {
        this.textShadowTransparent = textShadowTransparent;
    }

    public void setTextStrokeColor(String textStrokeColor) {
        this.textStrokeColor = textStrokeColor;
    }

    /**
     * The width is stored as given, including zero or negative values.
     */
    public void setTextStrokeWidth(int textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
    }

    public void setTextTransparent(int textTransparent) {
        this.textTransparent = textTransparent;
    }
}
