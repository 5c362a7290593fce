/*
 * Fragment shader, handed to BaseFilter, that rounds each channel to the nearest sixth and darkens
 * pixels where luma changes quickly between neighbouring texels. onDraw supplies the one-texel
 * step from the inherited inputSize.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Crayon drawing: flattened colours with dark strokes along the edges.
 */
public class CrayonFilter extends BaseFilter {

    /**
     * edge is the length of the centred luma differences two texels apart. Darkening is edge*2
     * capped at 0.8, so from edge 0.4 upward a pixel keeps 20%. Rounding maps 0.45 to floor(3.2)/6
     * = 0.5.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "float lum(vec2 uv) { return dot(texture2D(sTexture, uv).rgb, vec3(0.299, 0.587, 0.114)); }\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float gx = lum(vTexCoord + vec2(texelSize.x, 0.0)) - lum(vTexCoord - vec2(texelSize.x, 0.0));\n"
            + "  float gy = lum(vTexCoord + vec2(0.0, texelSize.y)) - lum(vTexCoord - vec2(0.0, texelSize.y));\n"
            + "  float edge = length(vec2(gx, gy));\n"
            + "  vec3 flat_ = floor(c.rgb * 6.0 + 0.5) / 6.0;\n"
            + "  gl_FragColor = vec4(flat_ * (1.0 - clamp(edge * 2.0, 0.0, 0.8)), c.a);\n"
            + "}\n";

    public CrayonFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    protected void onDraw() {
        // Without an input size, 720x1280 is assumed, giving a step of 1/720 by 1/1280; the
        // uniform location is looked up on every draw.
        float w = inputSize != null ? inputSize.getWidth() : 720f;
        float h = inputSize != null ? inputSize.getHeight() : 1280f;
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "texelSize"), 1f / w, 1f / h);
    }
}
