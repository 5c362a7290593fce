/*
 * Creates and owns one framebuffer object with a single RGBA texture as its colour attachment, so
 * drawing can go into the texture instead of the screen. setup allocates both, bind directs later
 * drawing into them, and release deletes them; each needs the GL context that made the objects to
 * be current. Width and height keep the last setup values even after release.
 */
package com.dalnolin.mediakit.gl;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer with one RGBA texture attached.
 */
public class FrameBuffer {

    private int frameBufferId;
    private int textureId;
    private int width;
    private int height;

    public FrameBuffer() {
    }

    /**
     * Allocates the buffer at the given size, replacing any earlier one. Needs a current GL
     * context.
     */
    public void setup(int width, int height) {
        // Frees any earlier framebuffer and texture first, so calling setup again, for example on
        // a resize, leaves no old objects behind.
        release();
        this.width = width;
        this.height = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Null data allocates storage only; the contents are undefined until something is drawn
        // into the buffer.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Both bindings go back to 0, so setup leaves the texture and framebuffer bindings as they
        // are when nothing is bound.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGenFramebuffers(1, ids, 0);
        frameBufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void release() {
        // An id of 0 means nothing is allocated, so a second release, or one before setup, deletes
        // nothing.
        if (frameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    public int getTexture() {
        return textureId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
