package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The next frame wipes in from the left edge to the right.
 */
public class WipeRightTransition extends TransitionFilter {

    /**
     * Left of progress shows the next frame and right of it the current one; the 0.02-wide
     * smoothstep band softens the seam.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  return mix(getToColor(uv), getFromColor(uv), smoothstep(progress - 0.01, progress + 0.01, uv.x));\n"
            + "}\n";

    public WipeRightTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
