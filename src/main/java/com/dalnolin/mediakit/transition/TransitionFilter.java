/*
 * Base of the transition filters: each subclass passes a GLSL transition(vec2) body, and the
 * constructor joins header, body and main into one fragment shader for BaseFilter. Callers set the
 * incoming texture and the progress. onDraw then binds that texture to unit 1 and uploads progress
 * and the output's aspect ratio before each draw.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Blends the drawn texture (the outgoing frame) into a second texture (the incoming one) as
 * progress runs from 0 to 1. A subclass gives the body of
 * {@code vec4 transition(vec2 uv)}, reading getFromColor(uv), getToColor(uv), progress and ratio.
 */
public class TransitionFilter extends BaseFilter {

    /**
     * Declares what a body may read. getFromColor samples sTexture and getToColor samples
     * sTexture2, so transition must be defined between this header and MAIN, which calls it.
     */
    private static final String HEADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sTexture2;\n"
            + "uniform float progress;\n"
            + "uniform float ratio;\n"
            + "vec4 getFromColor(vec2 uv) { return texture2D(sTexture, uv); }\n"
            + "vec4 getToColor(vec2 uv) { return texture2D(sTexture2, uv); }\n";

    private static final String MAIN = ""
            + "void main() {\n"
            + "  gl_FragColor = transition(vTexCoord);\n"
            + "}\n";

    /**
     * GL texture name of the incoming frame, bound to unit 1 in onDraw. It stays 0 until
     * setTexture is called.
     */
    private int texture;
    /**
     * Read on every onDraw, so setProgress must run before the draw it should affect.
     */
    private float progress;

    public TransitionFilter(Resources resources, String transition) {
        super(resources, VERTEX_SHADER, HEADER + transition + MAIN);
    }

    public void setTexture(int texture) {
        this.texture = texture;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    @Override
    protected void onDraw() {
        // Unit 1 carries the incoming frame and sTexture2 is pointed at it. Unit 0 is made active
        // again at the end, so it is the active unit when onDraw returns.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture2"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "progress"), progress);
        // Width over height of the output; for example, 1920x1080 gives about 1.78. It is 1 when
        // no output size is set.
        float ratio = outputSize != null ? outputSize.getWidth() * 1f / outputSize.getHeight() : 1f;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "ratio"), ratio);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
