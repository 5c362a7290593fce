/*
 * Cross-fade body for TransitionFilter in which the two frames sway vertically in opposite
 * directions along a sine wave over x. The sway peaks at 0.03 and is scaled by sin(progress*pi),
 * so it is zero at both ends.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A wavy, dream-like cross-fade.
 */
public class DreamyTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 o = vec2(0.0, sin(uv.x * 10.0 + progress * 6.0) * 0.03 * sin(progress * 3.14159));\n"
            + "  return mix(getFromColor(uv + o), getToColor(uv - o), progress);\n"
            + "}\n";

    public DreamyTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
