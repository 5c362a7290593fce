package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Vertical blind slats open onto the next frame from left to right.
 */
public class WindowSliceTransition extends TransitionFilter {

    /**
     * There are ten slats. Each opens as progress grows, later the further right it is, and all
     * are fully open at progress 1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float open = clamp(progress * 1.5 - uv.x * 0.5, 0.0, 1.0);\n"
            + "  return fract(uv.x * 10.0) < open ? getToColor(uv) : getFromColor(uv);\n"
            + "}\n";

    public WindowSliceTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
