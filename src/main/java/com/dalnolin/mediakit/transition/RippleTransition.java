/*
 * Cross-fade body for TransitionFilter with rings. Every sample point moves along its line from
 * the centre by a sine of its distance whose phase travels outward as progress grows. The 0.03
 * amplitude is scaled by sin(progress*pi). The 0.0001 keeps the centre pixel from dividing by
 * zero.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Rings ripple out from the centre during the cross-fade.
 */
public class RippleTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 dir = uv - 0.5;\n"
            + "  float d = length(dir);\n"
            + "  vec2 off = dir / (d + 0.0001) * sin(d * 40.0 - progress * 20.0) * 0.03 * sin(progress * 3.14159);\n"
            + "  return mix(getFromColor(uv + off), getToColor(uv + off), progress);\n"
            + "}\n";

    public RippleTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
