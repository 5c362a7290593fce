package com.dalnolin.mediakit.effect;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * A filter driven by the export progress (0 to 1), handed to its shader as the uniform
 * "progress".
 */
public class ProgressFilter extends BaseFilter {

    private float progress;

    public ProgressFilter(Resources resources) {
        super(resources);
    }

    protected ProgressFilter(Resources resources, String vertexShader, String fragmentShader) {
        super(resources, vertexShader, fragmentShader);
    }

    public void setProgress(float progress) {
        // Stored unclamped; the shader sees the value at the next draw.
        this.progress = progress;
    }

    @Override
    protected void onDraw() {
        // Looked up by name on each draw. A shader without this uniform gets location -1, and GL
        // ignores the call.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "progress"), progress);
    }
}
