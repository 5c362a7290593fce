/*
 * Receives frames from a producer through an Android Surface backed by an external SurfaceTexture
 * texture, and renders them on a GL thread. createTexture builds the texture, Surface, input
 * filter, overlay and three output framebuffers. Per frame, awaitFrame waits for onFrameAvailable
 * and latches the image with its transform, and drawOutput copies it into outputDrawer and draws
 * the overlay into overlayOutput. Separately, drawFrame runs the current filter on a given texture
 * into filterOutput. The lock guards the frame flag, sizes and pending filter, which setters only
 * record and applyPendingChanges applies at the start of each draw.
 */
package com.dalnolin.mediakit.render;

import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.dalnolin.mediakit.gl.ExternalInputFilter;
import com.dalnolin.mediakit.gl.ExternalTexture;
import com.dalnolin.mediakit.gl.FrameBuffer;
import com.dalnolin.mediakit.effect.ProgressFilter;
import com.dalnolin.mediakit.filter.BaseFilter;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.overlay.OverlayFilter;
import com.dalnolin.mediakit.util2.GlUtil;

import java.util.HashMap;
import java.util.Map;

public class SurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener {
    public ExternalTexture surfaceTexture;

    public BaseFilter filter;

    public ExternalInputFilter externalInput;

    public FrameBuffer outputDrawer;

    // overlay draw surface and it's drawer.
    public OverlayFilter overlay;

    public FrameBuffer overlayOutput;

    public FrameBuffer filterOutput;

    public Surface surface;

    public Object lock;

    /**
     * Set by onFrameAvailable and cleared by awaitFrame; being a single flag, two frames arriving
     * before one wait count as one.
     */
    public boolean frameAvailable;

    public Size inputSize;
    public Size outputSize;

    public final Logger logger;

    // filter changed.
    public BaseFilter pendingFilter;

    public boolean filterChanged = false;

    // size changed
    public boolean inputSizeDirty = false;
    public boolean outputSizeDirty = false;

    // textures
    public int textureId;
    /**
     * Transform for the current image, latched by awaitFrame: 16 floats forming the 4x4 matrix
     * SurfaceTexture reports.
     */
    public float[] transform;
    public Map<Integer, Pair<FrameBuffer, Integer>> textures;

    public SurfaceRenderer(Resources res) {
        this(res, new BaseFilter(res));
    }

    public SurfaceRenderer(@NonNull Resources res, @NonNull BaseFilter filter) {
        this(res, filter, new DefaultLogger());
    }

    public SurfaceRenderer(@NonNull Resources res, @NonNull BaseFilter filter, @NonNull Logger logger) {
        this.lock = new Object();
        this.textures = new HashMap<>();
        this.transform = new float[16];

        this.filter = filter;
        this.logger = logger;
    }

    /**
     * Runs the current filter on texture into filterOutput and returns filterOutput's texture id,
     * so the result can feed a later pass; progress reaches only filters that are ProgressFilter.
     */
    public int drawFrame(int texture, float progress) {
        synchronized (lock) {
            applyPendingChanges();

            filterOutput.bind();

            // The clear colour comes from the filter, so each filter chooses its own background.
            GLES20.glClearColor(filter.getClearColor()[0], filter.getClearColor()[1], filter.getClearColor()[2], filter.getClearColor()[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());

            if (filter instanceof ProgressFilter) {
                ((ProgressFilter) filter).setProgress(progress);
            }

            filter.draw(texture, filterOutput);

            // Blending is switched off after the draw, and glFinish blocks until GL has completed,
            // so the returned texture holds finished pixels wherever it is used next.
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glFinish();

            return filterOutput.getTextureId();
        }
    }

    /**
     * Called under the lock at the start of each draw, on the GL thread. A filter swap releases
     * the old filter before setting up the new one and also sets up the overlay again. It needs
     * both sizes set and createTexture already run, so that overlay exists.
     */
    public void applyPendingChanges() {
        if (filterChanged) {
            filter.release();
            filter = pendingFilter;
            filter.setup();
            filter.setFrameSize(inputSize, outputSize);

            overlay.setup();
            overlay.setFrameSize(inputSize, outputSize);

            filterChanged = false;
        }

        // Either size change rebuilds every framebuffer, and each is sized to outputSize.
        if (inputSizeDirty || outputSizeDirty) {
            outputDrawer.release();
            outputDrawer.setup(outputSize.getWidth(), outputSize.getHeight());

            filterOutput.release();
            filterOutput.setup(outputSize.getWidth(), outputSize.getHeight());

            overlayOutput.release();
            overlayOutput.setup(outputSize.getWidth(), outputSize.getHeight());

            // Only inputSizeDirty is cleared here; outputSizeDirty is cleared by the next block,
            // which also runs for an output change.
            inputSizeDirty = false;
        }

        // Output size changes also update the filters' frame sizes.
        if (outputSizeDirty) {
            externalInput.setFrameSize(inputSize, outputSize);
            filter.setFrameSize(inputSize, outputSize);

            overlay.setFrameSize(inputSize, outputSize);

            outputSizeDirty = false;
        }
    }

    /**
     * In applyPendingChanges this flag rebuilds the framebuffers only; the filters receive new
     * frame sizes on an output size change or a filter swap.
     */
    public void setInputSize(Size size) {
        synchronized (lock) {
            if (inputSize == null || !inputSize.equals(size)) {
                inputSize = size;

                inputSizeDirty = true;
            }
        }
    }

    /**
     * Only stores the filter; the swap, with its setup, happens at the next drawFrame or
     * drawOutput. Two calls before a draw keep the last filter, and the earlier one is never set
     * up.
     */
    public void setFilter(@NonNull BaseFilter filter) {
        synchronized (lock) {
            pendingFilter = filter;
            filterChanged = true;
        }
    }

    /**
     * matrix is read by position: x and y scale at 0 and 1, rotation at 2, x and y translation at
     * 3 and 4, e.g. {1, 1, 90, 0, 0} keeps size and rotates by 90; overlay exists only after
     * createTexture.
     */
    public void applyMatrix(float[] matrix) {
        synchronized (lock) {
            overlay.setScale(matrix[0], matrix[1]);
            overlay.setRotation(matrix[2]);
            overlay.setTranslation(matrix[3], matrix[4]);
        }
    }

    public boolean awaitDefaultFrame() {
        // Waits at most 100 ms.
        return awaitFrame(100);
    }

    /**
     * Waits under the lock for onFrameAvailable, returning false after one timed wait without a
     * frame, so a spurious wakeup also counts as a timeout. On success it clears the flag. Then,
     * outside the lock, it latches the newest image into the external texture and copies its
     * transform into transform.
     */
    public boolean awaitFrame(long durationMillis) {
        synchronized (lock) {
            while (!frameAvailable) {
                try {
                    lock.wait(durationMillis);
                    if (!frameAvailable) {
                        logger.warning("TrackSurface", "Surface frame wait timed out");
                        return false;
                    }
                } catch (InterruptedException ie) {
                    // An interrupt is wrapped in a RuntimeException, so callers see an unchecked
                    // failure.
                    throw new RuntimeException(ie);
                }
            }

            frameAvailable = false;
        }

        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);

        return true;
    }

    /**
     * Two passes: the external image, drawn with transform, fills outputDrawer; the overlay then
     * draws from outputDrawer's texture into overlayOutput, whose id is returned. Call awaitFrame
     * first so textureId holds a new image and transform matches it.
     */
    public int drawOutput() {
        synchronized (lock) {
            applyPendingChanges();

            outputDrawer.bind();

            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());
            externalInput.draw(textureId, transform);

            overlayOutput.bind();

            GLES20.glClearColor(overlay.getClearColor()[0], overlay.getClearColor()[1], overlay.getClearColor()[2], overlay.getClearColor()[3]);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, outputSize.getWidth(), outputSize.getHeight());

            overlay.draw(outputDrawer.getTextureId(), overlayOutput);

            GLES20.glFinish();

            return overlayOutput.getTextureId();
        }
    }

    public Surface getSurface() {
        return surface;
    }

    public void setOutputSize(Size size) {
        synchronized (lock) {
            if (outputSize == null || !outputSize.equals(size)) {
                outputSize = size;

                outputSizeDirty = true;
            }
        }
    }

    /**
     * Must run with a GL context current, since it generates the texture and sets up every filter.
     * With both sizes known, it sizes the three framebuffers to outputSize and sets the filters'
     * frame sizes here. Otherwise that is left to applyPendingChanges after the size setters run.
     */
    public void createTexture() {
        synchronized (lock) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];

            surfaceTexture = new ExternalTexture(textureId);
            // Each frame the producer queues triggers onFrameAvailable on this object.
            surfaceTexture.setOnFrameAvailableListener(this);

            GLES20.glBindTexture(surfaceTexture.getTextureTarget(), textureId);
            GlUtil.setTextureParams(surfaceTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

            // This Surface is what producers render into; getSurface returns it.
            surface = new Surface(surfaceTexture.getSurfaceTexture());

            externalInput = new ExternalInputFilter(surfaceTexture.getTextureTarget());
            externalInput.setup();
            outputDrawer = new FrameBuffer();
            if (inputSize != null && outputSize != null) {
                externalInput.setFrameSize(inputSize, outputSize);
                outputDrawer.setup(outputSize.getWidth(), outputSize.getHeight());
            }

            filter.setup();

            filterOutput = new FrameBuffer();
            if (inputSize != null && outputSize != null) {
                filter.setFrameSize(inputSize, outputSize);
                filterOutput.setup(outputSize.getWidth(), outputSize.getHeight());
            }

            overlay = new OverlayFilter();
            overlay.setup();

            overlayOutput = new FrameBuffer();
            if (inputSize != null && outputSize != null) {
                overlay.setFrameSize(inputSize, outputSize);
                overlayOutput.setup(outputSize.getWidth(), outputSize.getHeight());
            }
        }
    }

    public void release() {
        synchronized (lock) {
            // Each object is null-checked, so release also works when createTexture never ran; the
            // Surface is released before the SurfaceTexture it wraps.
            if (surface != null) {
                surface.release();
                surface = null;
            }

            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
                // textureId is deleted only when a SurfaceTexture existed.
                GlUtil.deleteTextures(new int[]{textureId});
            }

            for (FrameBuffer buffer : new FrameBuffer[]{outputDrawer, filterOutput, overlayOutput}) {
                if (buffer != null) {
                    buffer.release();
                }
            }

            if (externalInput != null) {
                externalInput.release();
                externalInput = null;
            }

            if (filter != null) {
                filter.release();

                filter = null;
            }

            if (overlay != null) {
                overlay.release();

                overlay = null;
            }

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

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (lock) {
            // A second frame arriving before awaitFrame consumes the first only logs a warning;
            // the flag stays set.
            if (frameAvailable) {
                logger.warning("TrackSurface", "frameAvailable already set, frame could be dropped");
            }

            frameAvailable = true;
            // Wakes any thread blocked in awaitFrame so it can latch the frame.
            lock.notifyAll();
        }
    }
}
