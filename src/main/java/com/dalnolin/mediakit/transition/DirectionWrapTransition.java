/*
 * Diagonal wipe body for TransitionFilter. d runs from 0 at uv (0, 1) to 1 at (1, 0), and pixels
 * behind a soft band moving along d show the next frame.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A soft diagonal wipe from the top left corner.
 */
public class DirectionWrapTransition extends TransitionFilter {

    /**
     * The band is 0.2 wide in d and moves from -0.2..0 at progress 0 to 1.0..1.2 at progress 1. So
     * the ends show only the outgoing frame and only the next frame.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float d = (uv.x + (1.0 - uv.y)) * 0.5;\n"
            + "  float m = smoothstep(progress * 1.2 - 0.2, progress * 1.2, d);\n"
            + "  return mix(getToColor(uv), getFromColor(uv), m);\n"
            + "}\n";

    public DirectionWrapTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
