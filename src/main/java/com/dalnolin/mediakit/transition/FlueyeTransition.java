/*
 * Cross-fade body for TransitionFilter with a radial warp about the centre: sample points are
 * pulled inward by 1 - k*r², where r is the distance from the centre. k peaks at 0.8 at progress
 * 0.5 and is 0 at both ends. Both frames are read at the same warped point.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A fish-eye bulge swells and settles while the frames cross-fade.
 */
public class FlueyeTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 p = uv - 0.5;\n"
            + "  float k = sin(progress * 3.14159) * 0.8;\n"
            + "  vec2 q = p * (1.0 - k * dot(p, p)) + 0.5;\n"
            + "  return mix(getFromColor(q), getToColor(q), progress);\n"
            + "}\n";

    public FlueyeTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
