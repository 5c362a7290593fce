/*
 * Creates and owns an offscreen EGL10 rendering target. The constructor builds it: the default
 * display, one OpenGL ES 2 context (optionally sharing objects with another context) and a pbuffer
 * surface of the requested size. A caller runs makeCurrent on the thread that will draw and issues
 * GL calls there. It then calls release to unbind, destroy the surface and context, and terminate
 * the display. The handle fields start as the EGL10 "no object" constants, and release resets them
 * to those constants.
 */
package com.dalnolin.mediakit.render;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EglCore {
    public EGL10 egl;
    public EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    public EGLContext context = EGL10.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL10.EGL_NO_SURFACE;

    public EglCore(EGLContext sharedEglContext,int width,int height){
        init(sharedEglContext,width,height);
    }

    public EGLContext getContext() {
        return context;
    }

    /**
     * Reads and clears the calling thread's last EGL error; anything but EGL_SUCCESS becomes a
     * RuntimeException with the code in hex, e.g. error 12291 appears as "0x3003".
     */
    public final void checkError(String msg) {
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    public final void init(EGLContext sharedContext,int width,int height) {
        egl = (EGL10) EGLContext.getEGL();
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL10 display");
        }

        if (!egl.eglInitialize(display, null)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL10");
        }

        // A null share context becomes EGL_NO_CONTEXT, so the new context shares no objects with
        // any other.
        if (sharedContext == null) {
            sharedContext = EGL10.EGL_NO_CONTEXT;
        }

        // Asks for 8 bits per RGBA channel and pbuffer support; only the first matching config is
        // requested.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // configs[0] is then passed to both context and surface creation, so the two are built
        // from the same config.
        if (!egl.eglChooseConfig(display, attribList, configs, 1, numConfigs)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Client version 2 makes this an OpenGL ES 2.0 context.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        context = egl.eglCreateContext(display, configs[0], sharedContext, contextAttribs);
        checkError("eglCreateContext");
        if (context == null) {
            throw new RuntimeException("null context");
        }

        // The pbuffer takes the width and height passed in, e.g. 1280 and 720 give a 1280x720
        // offscreen surface.
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };

        surface = egl.eglCreatePbufferSurface(display, configs[0], surfaceAttribs);
        checkError("eglCreatePbufferSurface");
        if (surface == null) {
            throw new RuntimeException("surface was null");
        }
    }

    public void makeCurrent() {
        // Binds the pbuffer as both draw and read surface with this context on the calling thread;
        // GL calls from that thread go here only after this succeeds.
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void release() {
        // Unbinding first lets the surface and context be destroyed immediately instead of staying
        // alive while current.
        if (display != EGL10.EGL_NO_DISPLAY) {
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(display, surface);
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }

        // Resetting the handles makes a second release skip the EGL calls, since display is then
        // EGL_NO_DISPLAY.
        display = EGL10.EGL_NO_DISPLAY;
        context = EGL10.EGL_NO_CONTEXT;
        surface = EGL10.EGL_NO_SURFACE;
    }
}
