package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Size;

import com.dalnolin.mediakit.gl.FrameBuffer;
import com.dalnolin.mediakit.util2.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws a texture on a full-screen quad. The caller binds the target and sets the viewport;
 * subclasses give their own fragment shader (sampler sTexture, varying vTexCoord) and set their
 * uniforms in onDraw.
 */
public class BaseFilter {

    public static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord.xy;\n"
            + "}\n";

    public static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. With
     * GL_TRIANGLE_STRIP and a count of 4, this order makes two triangles that fill clip space from
     * -1 to 1. Reordering the corners leaves a gap.
     */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Pairs one-to-one with POSITIONS, so texture (0,0) lands on the bottom-left corner.
     * Reordering one array without the other flips or rotates the picture.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    protected final Resources resources;
    private final String vertexShader;
    private final String fragmentShader;
    /**
     * External-texture subclasses replace this. renderFrame binds with it and unbinds with it, so
     * both calls must use the same target.
     */
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    protected int program;
    protected Size inputSize;
    protected Size outputSize;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;
    private FloatBuffer positions;
    private FloatBuffer texCoords;
    /**
     * The array itself is returned, not a copy, so a caller's change alters this filter's clear
     * colour.
     */
    private final float[] clearColor = {0f, 0f, 0f, 1f};

    public BaseFilter() {
        this(null);
    }

    public BaseFilter(Resources resources) {
        this(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }

    protected BaseFilter(Resources resources, String vertexShader, String fragmentShader) {
        this.resources = resources;
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void setup() {
        onInit();
    }

    public void setFrameSize(Size inputSize, Size outputSize) {
        onSizeChanged(inputSize, outputSize);
    }

    public void draw(int texture, FrameBuffer output) {
        renderFrame(texture, output);
    }

    public void release() {
        onRelease();
    }

    public float[] getClearColor() {
        return clearColor;
    }

    /**
     * Compiles the program; needs a current GL context.
     */
    public void onInit() {
        // A custom shader must declare aPosition, aTexCoord and sTexture under these exact names.
        // The locations are looked up only here, once per compile.
        program = GlUtil.createProgram(GlUtil.loadShader(vertexShader, GLES20.GL_VERTEX_SHADER),
                GlUtil.loadShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER));
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "sTexture");
        positions = GlUtil.toFloatBuffer(POSITIONS);
        texCoords = GlUtil.toFloatBuffer(TEX_COORDS);
    }

    public void onSizeChanged(Size inputSize, Size outputSize) {
        this.inputSize = inputSize;
        this.outputSize = outputSize;
    }

    /**
     * Draws the texture into whatever is bound; output is the bound buffer, null for the default
     * one.
     */
    public void renderFrame(int texture, FrameBuffer output) {
        GLES20.glUseProgram(program);
        // sTexture reads unit 0, so a subclass that binds extra textures in onDraw must use other
        // units.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, positions);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        // Runs after glUseProgram and before the draw, so a subclass's glUniform calls land on
        // this program.
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes and the texture binding are undone after the draw, so they do not carry into
        // the next filter's draw.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(textureTarget, 0);
    }

    /**
     * Called with the program in use, before the quad is drawn.
     */
    protected void onDraw() {
    }

    public void onRelease() {
        // 0 marks a program that was never compiled or is already deleted, so a second release
        // does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
