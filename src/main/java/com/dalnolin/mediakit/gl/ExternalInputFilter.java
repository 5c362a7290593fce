/*
 * Samples an external OES texture through the transform matrix given to draw and renders it as
 * ordinary colour output via BaseFilter. The vertex shader multiplies each texture coordinate by
 * uTexMatrix, which onDraw uploads from the field that draw sets just before rendering.
 */
package com.dalnolin.mediakit.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Draws an external (OES) texture with its SurfaceTexture transform into a normal 2D target.
 */
public class ExternalInputFilter extends BaseFilter {

    private static final String VERTEX = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    /**
     * samplerExternalOES needs the extension line first, and the bound texture must be an external
     * texture, not a plain 2D one.
     */
    private static final String FRAGMENT = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Identity until the first draw; draw then keeps the caller's array itself, so later writes to
     * that array show up in the next upload.
     */
    private float[] transform = new float[16];

    public ExternalInputFilter(int textureTarget) {
        super(null, VERTEX, FRAGMENT);
        this.textureTarget = textureTarget;
        Matrix.setIdentityM(transform, 0);
    }

    public void draw(int textureId, float[] transform) {
        this.transform = transform;
        renderFrame(textureId, null);
    }

    @Override
    protected void onDraw() {
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, transform, 0);
    }
}
