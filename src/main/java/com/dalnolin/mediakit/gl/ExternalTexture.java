/*
 * Wraps a SurfaceTexture built on a given GL texture name, so frames written to its surface land
 * in that texture. The listener reports each new frame, updateTexImage latches it with the owning
 * GL context current, and getTransformMatrix fills a 16-float matrix for sampling it.
 */
package com.dalnolin.mediakit.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

/**
 * A SurfaceTexture on an external (OES) GL texture, for decoder output.
 */
public class ExternalTexture {

    private final SurfaceTexture surfaceTexture;

    public ExternalTexture(int textureId) {
        surfaceTexture = new SurfaceTexture(textureId);
    }

    public void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
        surfaceTexture.setOnFrameAvailableListener(listener);
    }

    public int getTextureTarget() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    public void updateTexImage() {
        surfaceTexture.updateTexImage();
    }

    public void getTransformMatrix(float[] matrix) {
        surfaceTexture.getTransformMatrix(matrix);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void release() {
        surfaceTexture.release();
    }
}
