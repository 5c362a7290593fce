/*
 * Runs a translucent GLSurfaceView whose EGL context is created shared with the one passed in, so
 * texture names from that context can be drawn here. Calls from other threads queue texture
 * additions, removals and release onto the GL thread, while drawTexture records the texture to
 * show and asks for one frame. The GL callbacks recreate the renderer on each new surface, give it
 * the view size and render the pending texture.
 */
package com.dalnolin.mediakit.layer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Size;

import com.dalnolin.mediakit.decode.VideoTrackPlayer;
import com.dalnolin.mediakit.render.OffscreenRenderer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * A transparent GL view laid over the preview that shows one overlay track's texture. Its context
 * shares the overlay player's context, so the player's textures can be drawn here through an
 * OffscreenRenderer.
 */
public class LayerView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private final OffscreenRenderer renderer = new OffscreenRenderer();
    /**
     * drawTexture writes this on the caller's thread and onDrawFrame reads it on the GL thread,
     * hence volatile; -1 means nothing to draw yet.
     */
    private volatile int pendingTexture = -1;

    public LayerView(Context context, VideoTrackPlayer player, EGLContext sharedContext) {
        super(context);
        setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil; with
        // the translucent format, transparent pixels let the views underneath show through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderMediaOverlay(true);
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                // With no shared context this falls back to a private context, in which texture
                // names from elsewhere are not valid.
                return egl.eglCreateContext(display, config, sharedContext != null ? sharedContext : EGL10.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                egl.eglDestroyContext(display, context);
            }
        });
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        renderer.setInputSize(player.getSize());
    }

    public void addTexture(int texture, int type) {
        queueEvent(() -> renderer.addTexture(texture, type));
    }

    public void drawTexture(int texture) {
        pendingTexture = texture;
        requestRender();
    }

    public void removeTexture(int texture) {
        queueEvent(() -> renderer.removeTexture(texture));
    }

    public void release() {
        queueEvent(renderer::release);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        renderer.recreate();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        renderer.setOutputSize(new Size(width, height));
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Skips frames until a texture is set and onSurfaceChanged has given the renderer an
        // output size.
        if (pendingTexture != -1 && renderer.outputSize != null) {
            renderer.render(pendingTexture);
        }
    }
}
