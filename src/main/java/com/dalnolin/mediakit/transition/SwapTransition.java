package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame steps back to the left as the next one slides in from the right.
 */
public class SwapTransition extends TransitionFilter {

    /**
     * The next frame slides in from the right. Left of it, the outgoing frame shrinks to 60%,
     * moves left and dims to half, with black around it.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 pt = uv - vec2(1.0 - progress, 0.0);\n"
            + "  if (pt.x >= 0.0) return getToColor(pt);\n"
            + "  vec2 pf = 0.5 + (uv - 0.5 + vec2(progress * 0.5, 0.0)) / (1.0 - 0.4 * progress);\n"
            + "  if (pf.x < 0.0 || pf.x > 1.0 || pf.y < 0.0 || pf.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "  return getFromColor(pf) * (1.0 - 0.5 * progress);\n"
            + "}\n";

    public SwapTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
