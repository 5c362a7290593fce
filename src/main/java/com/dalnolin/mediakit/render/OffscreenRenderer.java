/*
 * Draws a texture through a filter into framebuffer 0 of the current GL context. Setters only
 * record new sizes under the lock and raise dirty flags. Filter setup, the drawer rebuild and
 * frame-size updates take effect at the start of the next render, so that GL work runs on the
 * rendering thread. It also keeps a map of extra textures, each with its own input-sized
 * framebuffer and an integer type. Those textures are deleted when removed or on release.
 */
package com.dalnolin.mediakit.render;

import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.gl.FrameBuffer;
import com.dalnolin.mediakit.filter.BaseFilter;
import com.dalnolin.mediakit.util2.GlUtil;

import java.util.HashMap;
import java.util.Map;

public class OffscreenRenderer {
    public BaseFilter filter;

    public FrameBuffer drawer;

    public Object lock;

    public Size inputSize;
    public Size outputSize;

    //filter and drawer changed.
    public boolean filterDirty = false;
    public boolean drawerDirty = false;
    public boolean sizeDirty = false;

    /**
     * Keyed by GL texture id; each value pairs a framebuffer sized to inputSize at insertion time
     * with the caller's type value.
     */
    public Map<Integer, Pair<FrameBuffer, Integer>> textures;

    public OffscreenRenderer() {
        this(new BaseFilter());
    }

    public OffscreenRenderer(@NonNull BaseFilter filter) {
        this.lock = new Object();
        this.textures = new HashMap<>();

        this.filter = filter;
        // The next render sets up the filter, and the drawer once an input size is known.
        this.drawer = new FrameBuffer();
        this.filterDirty = true;
    }

    /**
     * Runs inside render's lock on the GL thread. The drawer rebuild reads inputSize, which
     * setInputSize always assigns when it raises drawerDirty. The first filter setup passes
     * whatever sizes are set at that moment.
     */
    public void applyPendingChanges() {
        if (filterDirty) {
            filter.setup();
            filter.setFrameSize(inputSize, outputSize);

            filterDirty = false;
        }

        if (drawerDirty) {
            drawer.release();
            drawer.setup(inputSize.getWidth(), inputSize.getHeight());

            drawerDirty = false;
        }

        // sizeDirty is set by both size setters, so the filter always gets the current sizes.
        if (sizeDirty) {
            filter.setFrameSize(inputSize, outputSize);

            sizeDirty = false;
        }
    }

    public void render(int textureId) {
        synchronized (lock) {
            applyPendingChanges();

            // Framebuffer 0 is the surface bound to the current context, so output goes there and
            // not into drawer; the viewport spans the whole output, e.g. 0,0,640,480 for a 640x480
            // output.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());

            // No target framebuffer is passed, with framebuffer 0 left bound from above.
            filter.draw(textureId, null);
        }
    }

    public void addTexture(int textureId, int type) {
        synchronized (lock) {
            // A duplicate id is ignored, keeping the first framebuffer and type; inputSize must
            // already be set because the new framebuffer is sized from it.
            if (!textures.containsKey(textureId)) {
                FrameBuffer drawer = new FrameBuffer();
                drawer.setup(inputSize.getWidth(), inputSize.getHeight());

                textures.put(textureId, Pair.create(drawer, type));
            }
        }
    }

    public void removeTexture(int textureId) {
        synchronized (lock) {
            Pair<FrameBuffer, Integer> texture = textures.remove(textureId);
            if (texture != null) {
                texture.first.release();
            }

            // The GL texture is deleted even when the id was not in the map.
            GlUtil.deleteTextures(new int[] { textureId });
        }
    }

    public void setInputSize(Size size) {
        synchronized (lock) {
            // An equal size is a no-op, so repeating the same size rebuilds nothing.
            if (inputSize == null || !inputSize.equals(size)) {
                inputSize = size;

                drawerDirty = true;
                sizeDirty = true;
            }
        }
    }

    public void setOutputSize(Size size) {
        synchronized (lock) {
            if (outputSize == null || !outputSize.equals(size)) {
                outputSize = size;

                sizeDirty = true;
            }
        }
    }

    /**
     * Replaces the filter with a plain BaseFilter and a new drawer and sets them up at once, so a
     * GL context must be current. If either size is unknown, sizing waits for the flags the
     * setters raise. drawerDirty and sizeDirty are left as they were.
     */
    public void recreate() {
        synchronized (lock) {
            filter = new BaseFilter();
            filter.setup();
            filterDirty = false;

            drawer = new FrameBuffer();

            if (inputSize != null && outputSize != null) {
                filter.setFrameSize(inputSize, outputSize);

                drawer.setup(inputSize.getWidth(), inputSize.getHeight());
            }
        }
    }

    /**
     * Deletes every tracked texture with its framebuffer and releases drawer. filter is left null,
     * so render() after this fails.
     */
    public void release() {
        synchronized (lock) {
            if (filter != null) {
                filter.release();

                filter = null;
            }
            drawer.release();

            // Each tracked framebuffer is released and its texture deleted before the map is
            // cleared.
            for (int tex : textures.keySet()) {
                Pair<FrameBuffer, Integer> drawer = textures.get(tex);
                if (drawer != null) {
                    drawer.first.release();
                }

                GlUtil.deleteTextures(new int[]{tex});
            }
            textures.clear();
        }
    }
}
