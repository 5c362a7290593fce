package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The next frame pushes the outgoing one out to the left.
 */
public class DirectionTransition extends TransitionFilter {

    /**
     * Adding progress slides the outgoing frame left; past x = 1 the next frame is read at p.x -
     * 1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 p = uv + vec2(progress, 0.0);\n"
            + "  return p.x < 1.0 ? getFromColor(p) : getToColor(p - vec2(1.0, 0.0));\n"
            + "}\n";

    public DirectionTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
