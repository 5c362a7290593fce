/*
 * Uses one smoothstep per channel: red goes from 0 to 1 over progress 0 to 0.6, green over 0.2 to
 * 0.8, blue over 0.4 to 1.0, and alpha over 0 to 1. For example, at progress 0.5 green is half
 * done.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Cross-fade with red, then green, then blue switching first.
 */
public class ColorPhaseTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec4 m = smoothstep(vec4(0.0, 0.2, 0.4, 0.0), vec4(0.6, 0.8, 1.0, 1.0), vec4(progress));\n"
            + "  return mix(getFromColor(uv), getToColor(uv), m);\n"
            + "}\n";

    public ColorPhaseTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
