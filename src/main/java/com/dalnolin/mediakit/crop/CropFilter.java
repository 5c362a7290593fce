package com.dalnolin.mediakit.crop;

import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Draws only the given rectangle of the input (pixels, measured from the top left of the input
 * size), stretched over the whole output.
 */
public class CropFilter extends BaseFilter {

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform vec4 uCrop;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, uCrop.xy + vTexCoord * uCrop.zw);\n"
            + "}\n";

    /**
     * right - left and bottom - top give the crop size, so right must exceed left and bottom must
     * exceed top.
     */
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public CropFilter(int left, int top, int right, int bottom) {
        super(null, VERTEX_SHADER, FRAGMENT_SHADER);
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The crop in texture coordinates (x, y, width, height); texture rows run bottom up. Without
     * an input size the whole frame is kept.
     */
    public float[] getCropRegion() {
        if (inputSize == null || inputSize.getWidth() <= 0 || inputSize.getHeight() <= 0) {
            return new float[]{0f, 0f, 1f, 1f};
        }
        float w = inputSize.getWidth();
        float h = inputSize.getHeight();
        // For a 1000x500 input and a crop of (100, 50, 600, 450), this gives x 0.1, y 0.1, width
        // 0.5 and height 0.8. y is measured up from the bottom edge.
        return new float[]{left / w, 1f - bottom / h, (right - left) / w, (bottom - top) / h};
    }

    @Override
    protected void onDraw() {
        float[] crop = getCropRegion();
        // Recomputed on every draw from the current inputSize.
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uCrop"), crop[0], crop[1], crop[2], crop[3]);
    }
}
