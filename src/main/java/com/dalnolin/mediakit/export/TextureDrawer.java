package com.dalnolin.mediakit.export;

/**
 * Draws a GL texture on the current surface (VideoTrackPlayer hands its mixed frame to it).
 */
public interface TextureDrawer {
    /**
     * The texture has to belong to the GL context current on the calling thread.
     */
    void drawTexture(int texture);
}
