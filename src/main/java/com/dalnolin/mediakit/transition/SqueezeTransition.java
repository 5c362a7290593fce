/*
 * Squeeze body for TransitionFilter: the outgoing frame is compressed vertically about y = 0.5 by
 * the factor 1 - progress. Rows outside it show the next frame, and inside it fades by progress
 * squared. For example, at 0.5 it spans y 0.25 to 0.75 at a quarter blend. The max keeps the
 * divide finite at progress 1.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame is squeezed into a horizontal line.
 */
public class SqueezeTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float y = 0.5 + (uv.y - 0.5) / max(1.0 - progress, 0.0001);\n"
            + "  if (y < 0.0 || y > 1.0) return getToColor(uv);\n"
            + "  return mix(getFromColor(vec2(uv.x, y)), getToColor(uv), progress * progress);\n"
            + "}\n";

    public SqueezeTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
