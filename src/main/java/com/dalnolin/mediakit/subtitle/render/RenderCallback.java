/*
 * Three hooks for the start, progress and end of a render.
 */
package com.dalnolin.mediakit.subtitle.render;

public interface RenderCallback {

    void onRenderStart();

    void onRenderUpdate();

    void onRenderEnd();
}
