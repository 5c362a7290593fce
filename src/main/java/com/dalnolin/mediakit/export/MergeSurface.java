/*
 * Decoded frames reach the GL thread through the Surface built in init: onFrameAvailable only
 * raises a flag for isFrameAvailable, and drawFrame latches the frame, copies it from the external
 * texture into inputBuffer, then calls drawTexture. drawTexture composes background, frame and
 * decoration into placeBuffer at the surface size, then draws that to the default framebuffer
 * through the FilterChain or as a plain quad. Setters only store values and dirty flags under
 * lock; bitmaps, the mosaic mask and a new chain are turned into GL objects lazily inside
 * drawTexture. init must run before any draw, and release frees the GL objects on the same thread.
 */
package com.dalnolin.mediakit.export;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.filter.FilterChain;
import com.dalnolin.mediakit.gl.ExternalInputFilter;
import com.dalnolin.mediakit.gl.ExternalTexture;
import com.dalnolin.mediakit.gl.FrameBuffer;
import com.dalnolin.mediakit.util2.GlUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The surface the preview player decodes into, and the GL drawing of each frame: the frame is
 * placed on the view (rotation, flips, transform, fit), colour-adjusted, pixelated inside the
 * active mosaic paths, laid over the background and under the decoration, then drawn to the
 * screen through the FilterChain. Setters may be called from any thread; init, draw and release
 * run on the GL thread.
 */
public class MergeSurface implements TextureDrawer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * The vertex shader maps the unit quad through uMvp, and uFlipY mirrors the texture's v so
     * that bitmap-uploaded textures, whose rows run top-down, show upright.
     */
    private static final String VERTEX = ""
            + "attribute vec2 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "uniform mat4 uMvp;\n"
            + "uniform float uFlipY;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_Position = uMvp * vec4(aPos, 0.0, 1.0);\n"
            + "  vTex = vec2(aTex.x, uFlipY > 0.5 ? 1.0 - aTex.y : aTex.y);\n"
            + "}\n";
    // adjust: brightness, contrast, highlight, tint, sharpness, exposure, shadow, saturation,
    // temperature, as passed to setColorAdjustments; 0 leaves the colour alone.
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 vTex;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform sampler2D uMask;\n"
            + "uniform float uMosaic;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uAdjust[9];\n"
            + "void main() {\n"
            + "  vec2 tc = vTex;\n"
            + "  if (uMosaic > 0.0 && texture2D(uMask, vec2(vTex.x, 1.0 - vTex.y)).a > 0.5) {\n"
            + "    vec2 block = uTexel * uMosaic;\n"
            + "    tc = (floor(tc / block) + 0.5) * block;\n"
            + "  }\n"
            + "  vec4 c = texture2D(uTex, tc);\n"
            + "  vec3 blur = (texture2D(uTex, tc + vec2(uTexel.x, 0.0)).rgb + texture2D(uTex, tc - vec2(uTexel.x, 0.0)).rgb\n"
            + "      + texture2D(uTex, tc + vec2(0.0, uTexel.y)).rgb + texture2D(uTex, tc - vec2(0.0, uTexel.y)).rgb) * 0.25;\n"
            + "  vec3 rgb = c.rgb + (c.rgb - blur) * uAdjust[4];\n"
            + "  rgb += uAdjust[0];\n"
            + "  rgb = (rgb - 0.5) * (1.0 + uAdjust[1]) + 0.5;\n"
            + "  rgb *= pow(2.0, uAdjust[5]);\n"
            + "  float l = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  rgb += uAdjust[2] * 0.25 * smoothstep(0.5, 1.0, l) + uAdjust[6] * 0.25 * (1.0 - smoothstep(0.0, 0.5, l));\n"
            + "  rgb = mix(vec3(l), rgb, 1.0 + uAdjust[7]);\n"
            + "  rgb += vec3(uAdjust[8], uAdjust[3], -uAdjust[8]) * 0.1;\n"
            + "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), c.a);\n"
            + "}\n";
    /**
     * All zeros, passed for the background, decoration and final draws so that only the frame
     * itself is colour-adjusted.
     */
    private static final float[] NO_ADJUST = new float[9];

    /**
     * Every setter and every GL entry point holds this lock, so a setter called from another
     * thread waits for a draw in progress.
     */
    private final Object lock = new Object();
    private ExternalTexture surfaceTexture;
    private ExternalInputFilter externalInput;
    private Surface surface;
    /**
     * inputBuffer holds the decoded frame as a 2D texture at the input size; placeBuffer holds the
     * composed image at the surface size. The cached sizes make them reallocate only when a size
     * changes.
     */
    private FrameBuffer inputBuffer;
    private FrameBuffer placeBuffer;
    private Size inputBufferSize, placeBufferSize;
    private int oesTexture;
    private int program;
    private int vbo;
    private boolean frameAvailable;
    private final float[] transformMatrix = new float[16];

    private Size inputSize;
    private Size surfaceSize;
    private int rotation;
    private boolean flipVertical;
    private boolean flipHorizontal;
    /**
     * All zeros by default; zero scales count as 1, so the frame is only fitted to the view.
     */
    private float[] transform = new float[5];
    private float[] colorAdjustments = new float[9];
    private Bitmap background;
    private int backgroundColor = -1;
    private Bitmap decoration;
    private List<Pair<Object, Pair<List<Path>, Range<Long>>>> mosaics;

    private FilterChain filterChain;
    /**
     * A chain handed over from any thread is held here until applyPendingChain swaps it in on the
     * GL thread.
     */
    private FilterChain pendingChain;
    /**
     * False whenever the chain or placeBuffer is new, so the chain is told the frame size again
     * before its next draw.
     */
    private boolean chainSized;
    private int backgroundTexture = -1, decorationTexture = -1, maskTexture = -1;
    private boolean backgroundDirty, decorationDirty;
    /**
     * The comma-joined indices of the mosaics whose mask is currently uploaded. An active set
     * always yields a non-empty key, so "" forces a redraw.
     */
    private String maskKey = "";

    /**
     * No GL work happens here; the GL objects are made in init on the GL thread.
     */
    public MergeSurface(Resources resources) {
    }

    /**
     * The texture name is generated first because ExternalTexture wraps it, and the Surface handed
     * to the decoder is built from that SurfaceTexture.
     */
    public void init() {
        synchronized (lock) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            oesTexture = ids[0];
            surfaceTexture = new ExternalTexture(oesTexture);
            surfaceTexture.setOnFrameAvailableListener(this);
            GLES20.glBindTexture(surfaceTexture.getTextureTarget(), ids[0]);
            GlUtil.setTextureParams(surfaceTexture.getTextureTarget(), GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            surface = new Surface(surfaceTexture.getSurfaceTexture());
            externalInput = new ExternalInputFilter(surfaceTexture.getTextureTarget());
            externalInput.setup();
            inputBuffer = new FrameBuffer();
            placeBuffer = new FrameBuffer();
            program = GlUtil.createProgram(GlUtil.loadShader(VERTEX, GLES20.GL_VERTEX_SHADER),
                    GlUtil.loadShader(FRAGMENT, GLES20.GL_FRAGMENT_SHADER));
            // Interleaved x, y, u, v per vertex (16-byte stride) in the order bottom-left,
            // bottom-right, top-left, top-right for a triangle strip covering clip space.
            vbo = GlUtil.createVboFromArray(new float[]{-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f});
        }
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Called from the thread the SurfaceTexture reports on; it only raises the flag, so no GL call
     * happens off the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (lock) {
            frameAvailable = true;
        }
    }

    public boolean isFrameAvailable() {
        synchronized (lock) {
            return frameAvailable;
        }
    }

    /**
     * These values take effect at the next draw.
     */
    public void setInputSize(Size size) {
        synchronized (lock) {
            inputSize = size;
        }
    }

    public void setSurfaceSize(Size size) {
        synchronized (lock) {
            surfaceSize = size;
        }
    }

    public void setRotation(int rotation) {
        synchronized (lock) {
            this.rotation = rotation;
        }
    }

    public void setFlipVertical(boolean flip) {
        synchronized (lock) {
            flipVertical = flip;
        }
    }

    public void setFlipHorizontal(boolean flip) {
        synchronized (lock) {
            flipHorizontal = flip;
        }
    }

    /**
     * translate x, translate y (fractions of the half view), scale x, scale y, rotation in
     * degrees; a zero scale means 1.
     */
    public void setTransform(float[] transform) {
        // The array is stored, not copied, so later writes by the caller show up in the next draw.
        synchronized (lock) {
            this.transform = transform;
        }
    }

    /**
     * The shader reads exactly nine values from this array.
     */
    public void setColorAdjustments(float[] adjustments) {
        synchronized (lock) {
            colorAdjustments = adjustments;
        }
    }

    /**
     * A bitmap fills the view behind the frame; otherwise the colour does, -1 meaning black.
     */
    public void setBackground(Bitmap bitmap, int color) {
        // The dirty flag makes the next placing draw replace the uploaded texture, or drop it when
        // the bitmap is null.
        synchronized (lock) {
            background = bitmap;
            backgroundColor = color;
            backgroundDirty = true;
        }
    }

    public void setDecoration(Bitmap bitmap) {
        synchronized (lock) {
            decoration = bitmap;
            decorationDirty = true;
        }
    }

    /**
     * Each entry is (type, (paths in input pixels, range in µs)).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setMosaics(List mosaics) {
        synchronized (lock) {
            // Clearing maskKey forces the mask to be redrawn even if the same indices are active.
            this.mosaics = mosaics;
            maskKey = "";
        }
    }

    public void setFilterChain(FilterChain chain) {
        synchronized (lock) {
            // The old chain is released, and the new one set up, at the next drawTexture on the GL
            // thread.
            pendingChain = chain;
        }
    }

    /**
     * Takes the decoded frame from the surface and draws it.
     */
    public void drawFrame(long presentationTimeUs) {
        synchronized (lock) {
            // The flag is cleared before the size check, so a frame that arrives while sizes are
            // missing is not drawn.
            frameAvailable = false;
            if (inputSize == null || surfaceSize == null) return;
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            // inputBuffer is reallocated only when the input size changes.
            if (!inputSize.equals(inputBufferSize)) {
                inputBuffer.release();
                inputBuffer.setup(inputSize.getWidth(), inputSize.getHeight());
                inputBufferSize = inputSize;
            }
            externalInput.setFrameSize(inputSize, inputSize);
            inputBuffer.bind();
            GLES20.glViewport(0, 0, inputSize.getWidth(), inputSize.getHeight());
            // The external texture is copied through its transform matrix into inputBuffer, so the
            // rest of the pipeline sees an upright 2D texture at the input size.
            externalInput.draw(oesTexture, transformMatrix);
            drawTexture(inputBuffer.getTextureId(), false, true, true, presentationTimeUs);
        }
    }

    /**
     * A frame already mixed into a 2D texture (the overlay video player's output).
     */
    @Override
    public void drawTexture(int texture) {
        // A time of 0 means the mosaics are chosen as if the frame sat at the start.
        drawTexture(texture, false, true, true, 0L);
    }

    /**
     * @param fromBitmap the texture was uploaded from a Bitmap, so its rows run top-down
     * @param place      place the frame on the view: rotation, flips, transform, background
     * @param effects    apply the colour adjustments, mosaics and decoration
     *                   With neither, the texture goes to the filter chain as it is (transitions).
     */
    public void drawTexture(int texture, boolean fromBitmap, boolean place, boolean effects, long presentationTimeUs) {
        synchronized (lock) {
            // No surface size means nothing can be placed yet; a negative texture stands for none
            // and is skipped.
            if (surfaceSize == null || texture < 0) return;
            int width = surfaceSize.getWidth(), height = surfaceSize.getHeight();
            // The chain is swapped in before drawing, so a chain set between frames applies to
            // this one.
            applyPendingChain();
            int input = texture;
            if (place || effects) {
                // A new placeBuffer size also needs the chain resized, since the chain's frame
                // size follows the surface.
                if (!surfaceSize.equals(placeBufferSize)) {
                    placeBuffer.release();
                    placeBuffer.setup(width, height);
                    placeBufferSize = surfaceSize;
                    chainSized = false;
                }
                placeBuffer.bind();
                GLES20.glViewport(0, 0, width, height);
                // The background colour applies only when placing and when it is not -1; otherwise
                // the clear is opaque black. Alpha is always 1. Example: 0xff336699 gives 0.2,
                // 0.4, 0.6.
                int color = place && backgroundColor != -1 ? backgroundColor : 0xff000000;
                GLES20.glClearColor((color >> 16 & 0xff) / 255f, (color >> 8 & 0xff) / 255f, (color & 0xff) / 255f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                if (place) {
                    backgroundTexture = upload(backgroundTexture, background, backgroundDirty);
                    backgroundDirty = false;
                    if (backgroundTexture != -1) drawQuad(backgroundTexture, fullScreen(), true, NO_ADJUST, false);
                }
                // The mask is considered only with effects on, and updateMask reports whether any
                // mosaic is active at this time.
                boolean mosaic = effects && updateMask(presentationTimeUs);
                // Blending lets transparent parts of the frame and decoration show what was drawn
                // under them.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                drawQuad(texture, place ? placement(width, height) : fullScreen(), fromBitmap,
                        effects ? colorAdjustments : NO_ADJUST, mosaic);
                if (effects) {
                    decorationTexture = upload(decorationTexture, decoration, decorationDirty);
                    decorationDirty = false;
                    if (decorationTexture != -1) drawQuad(decorationTexture, fullScreen(), true, NO_ADJUST, false);
                }
                GLES20.glDisable(GLES20.GL_BLEND);
                input = placeBuffer.getTextureId();
            }
            // The composed texture, or the raw one when neither flag is set, is drawn to the
            // default framebuffer at the surface size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(0, 0, width, height);
            if (filterChain != null) {
                if (!chainSized) {
                    filterChain.setFrameSize(surfaceSize, surfaceSize);
                    chainSized = true;
                }
                filterChain.draw(input, null);
            } else {
                drawQuad(input, fullScreen(), false, NO_ADJUST, false);
            }
        }
    }

    /**
     * The old chain is released before the new one is set up; this runs only inside drawTexture,
     * so both happen on the GL thread.
     */
    private void applyPendingChain() {
        if (pendingChain != null) {
            if (filterChain != null) filterChain.release();
            filterChain = pendingChain;
            pendingChain = null;
            filterChain.setup();
            chainSized = false;
        }
    }

    /**
     * Identity, so the vertex buffer's quad at [-1,1] fills the whole viewport.
     */
    private static float[] fullScreen() {
        float[] m = new float[16];
        android.opengl.Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Fits the (rotated) frame into the view, then applies the flips, rotation, scale and
     * translation; a zero scale means 1.
     */
    private float[] placement(int width, int height) {
        // Matrix calls apply to a vertex in reverse order: scale the unit quad to half the fitted
        // pixel size (with flips), rotate, translate, then ortho into clip space. Example:
        // 1920x1080 input, rotation 90, 1080x1920 view gives fit 1, half sizes 960 by 540, a
        // clockwise quarter turn, and a frame filling the view.
        Size size = inputSize != null ? inputSize : surfaceSize;
        float w = size.getWidth(), h = size.getHeight();
        float degrees = rotation + transform[4];
        boolean quarter = rotation == 90 || rotation == 270;
        // The fit uses only the quarter turn of rotation; the extra angle in transform[4] is not
        // considered, so an odd angle can reach past the view.
        float fit = Math.min(width / (quarter ? h : w), height / (quarter ? w : h));
        float scaleX = transform[2] != 0f ? transform[2] : 1f;
        float scaleY = transform[3] != 0f ? transform[3] : 1f;
        float[] m = new float[16];
        android.opengl.Matrix.orthoM(m, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, -1f, 1f);
        // The translation is in pixels from the view centre: transform[0] = 0.5 on a 1080-wide
        // view moves the frame 270 px right.
        android.opengl.Matrix.translateM(m, 0, transform[0] * width / 2f, transform[1] * height / 2f, 0f);
        android.opengl.Matrix.rotateM(m, 0, -degrees, 0f, 0f, 1f);
        android.opengl.Matrix.scaleM(m, 0, w * fit * scaleX / 2f * (flipHorizontal ? -1f : 1f),
                h * fit * scaleY / 2f * (flipVertical ? -1f : 1f), 1f);
        return m;
    }

    /**
     * Uniforms are looked up on every call. uTexel, taken from the input size, sets both the
     * sharpening neighbours and the mosaic block. The block is at least 8 px and otherwise a
     * fortieth of the width: 1920 gives 48 px, while 240 gives 8. Inside the mask each texel snaps
     * to its block's centre. The mask goes on unit 1 (unbound when off) and the source on unit 0.
     */
    private void drawQuad(int texture, float[] mvp, boolean flipY, float[] adjust, boolean mosaic) {
        GLES20.glUseProgram(program);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, 8);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFlipY"), flipY ? 1f : 0f);
        GLES20.glUniform1fv(GLES20.glGetUniformLocation(program, "uAdjust"), 9, adjust, 0);
        Size size = inputSize != null ? inputSize : surfaceSize;
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexel"), 1f / size.getWidth(), 1f / size.getHeight());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uMosaic"), mosaic ? Math.max(8f, size.getWidth() / 40f) : 0f);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mosaic ? maskTexture : 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMask"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tex);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private static int upload(int texture, Bitmap bitmap, boolean dirty) {
        // A clean texture is kept as it is. Otherwise the old one is deleted and the bitmap, if
        // any, uploaded; -1 marks that there is none.
        if (!dirty) return texture;
        if (texture != -1) GlUtil.deleteTextures(new int[]{texture});
        return bitmap != null ? GlUtil.loadTexture(bitmap, -1, false) : -1;
    }

    /**
     * Redraws the mask of the mosaics active at the time when that set changes; false when none
     * is active.
     */
    private boolean updateMask(long presentationTimeUs) {
        // Range.contains includes both ends. The key lists the indices of the mosaics active at
        // this time, for example "0,2,".
        if (mosaics == null || inputSize == null) return false;
        List<List<Path>> active = new ArrayList<>();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < mosaics.size(); i++) {
            Range<Long> range = mosaics.get(i).second.second;
            if (range.contains(presentationTimeUs)) {
                active.add(mosaics.get(i).second.first);
                key.append(i).append(',');
            }
        }
        if (active.isEmpty()) return false;
        if (!key.toString().equals(maskKey)) {
            maskKey = key.toString();
            // The mask is drawn at a quarter of the input size, with the paths scaled to match: a
            // 1920x1080 input gives a 480x270 mask. The default Paint is opaque, and the shader
            // pixelates where alpha is above 0.5, so soft anti-aliased edges are split at half
            // coverage.
            int w = Math.max(1, inputSize.getWidth() / 4), h = Math.max(1, inputSize.getHeight() / 4);
            Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mask);
            Matrix scale = new Matrix();
            scale.setScale(0.25f, 0.25f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (List<Path> paths : active) {
                for (Path path : paths) {
                    Path scaled = new Path(path);
                    scaled.transform(scale);
                    canvas.drawPath(scaled, paint);
                }
            }
            if (maskTexture != -1) GlUtil.deleteTextures(new int[]{maskTexture});
            maskTexture = GlUtil.loadTexture(mask, -1, true);
        }
        return true;
    }

    /**
     * Frees everything made in init and draw; it must run on the GL thread while the context is
     * current.
     */
    public void release() {
        synchronized (lock) {
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (externalInput != null) {
                externalInput.release();
                externalInput = null;
            }
            if (filterChain != null) {
                filterChain.release();
                filterChain = null;
            }
            if (inputBuffer != null) inputBuffer.release();
            if (placeBuffer != null) placeBuffer.release();
            GlUtil.deleteTextures(new int[]{backgroundTexture, decorationTexture, maskTexture});
            backgroundTexture = decorationTexture = maskTexture = -1;
            if (program != 0) GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
