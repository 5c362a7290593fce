/*
 * Draws its input through a vertex shader that multiplies each position by a matrix built from the
 * current scale, rotation and translation.
 */
package com.dalnolin.mediakit.overlay;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Draws the input moved, turned and scaled: translation in clip space (-1 to 1), rotation in
 * degrees.
 */
public class OverlayFilter extends BaseFilter {

    private static final String VERTEX = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMatrix * aPosition;\n"
            + "  vTexCoord = aTexCoord.xy;\n"
            + "}\n";

    /**
     * The defaults of scale 1 and zero rotation and translation give the identity matrix.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float translateX;
    private float translateY;

    public OverlayFilter() {
        super(null, VERTEX, FRAGMENT_SHADER);
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setTranslation(float translateX, float translateY) {
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * Built as translate × rotate × scale, so a vertex is scaled, then rotated about z, then
     * moved: with scale 0.5, rotation 90 and translation (0.5, 0), corner (1, 1) lands at (0,
     * 0.5).
     */
    private float[] getMatrix() {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, 0f);
        Matrix.rotateM(matrix, 0, rotation, 0f, 0f, 1f);
        Matrix.scaleM(matrix, 0, scaleX, scaleY, 1f);
        return matrix;
    }

    @Override
    protected void onDraw() {
        // The matrix is rebuilt and the uniform looked up on every draw, so setter changes apply
        // from the next frame.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, getMatrix(), 0);
    }
}
