/*
 * Cross-fade body for TransitionFilter with a horizontal box blur. Each pixel averages five
 * blended samples spaced r apart along x. r = 0.02*sin(progress*pi), so the blur is widest at
 * progress 0.5 and gone at both ends.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A cross-fade that blurs sideways, most in the middle.
 */
public class LinearBlueTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float r = sin(progress * 3.14159) * 0.02;\n"
            + "  vec4 c = vec4(0.0);\n"
            + "  for (int i = -2; i <= 2; i++) {\n"
            + "    vec2 p = uv + vec2(float(i) * r, 0.0);\n"
            + "    c += mix(getFromColor(p), getToColor(p), progress);\n"
            + "  }\n"
            + "  return c / 5.0;\n"
            + "}\n";

    public LinearBlueTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
