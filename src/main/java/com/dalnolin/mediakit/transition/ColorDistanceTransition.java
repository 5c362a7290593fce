package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Pixels change early where the two frames look alike and late where they differ.
 */
public class ColorDistanceTransition extends TransitionFilter {

    /**
     * 1.732 is √3, the largest RGB distance, so d is 0..1. Identical pixels switch over progress
     * 0..0.5, the most different over 0.5..1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec4 a = getFromColor(uv);\n"
            + "  vec4 b = getToColor(uv);\n"
            + "  float d = distance(a.rgb, b.rgb) / 1.732;\n"
            + "  return mix(a, b, clamp((progress - d * 0.5) * 2.0, 0.0, 1.0));\n"
            + "}\n";

    public ColorDistanceTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
