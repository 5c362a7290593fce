package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A left-to-right sweep that shrinks the outgoing frame and grows the next one.
 */
public class CrossWrapTransition extends TransitionFilter {

    /**
     * Each pixel's x goes 0 to 1 over a progress window of 0.5. The right edge finishes at 0.5,
     * the left edge at 1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float x = smoothstep(0.0, 1.0, progress * 2.0 + uv.x - 1.0);\n"
            + "  return mix(getFromColor((uv - 0.5) * (1.0 - x) + 0.5), getToColor((uv - 0.5) * x + 0.5), x);\n"
            + "}\n";

    public CrossWrapTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
