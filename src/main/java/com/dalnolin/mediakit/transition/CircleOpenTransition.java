/*
 * The radius grows to 1.05 times half the aspect-corrected diagonal, so at progress 1 the circle
 * covers even the corners. Scaling x by ratio keeps the circle round, and the ±0.02 smoothstep
 * softens its edge.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The next frame shows through a circle opening from the centre.
 */
public class CircleOpenTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float r = progress * 0.5 * length(vec2(ratio, 1.0)) * 1.05;\n"
            + "  float d = length((uv - 0.5) * vec2(ratio, 1.0));\n"
            + "  return mix(getToColor(uv), getFromColor(uv), smoothstep(r - 0.02, r + 0.02, d));\n"
            + "}\n";

    public CircleOpenTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
