package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame drops out of view with a few bounces, uncovering the next one from the top.
 */
public class BounceTransition extends TransitionFilter {

    /**
     * Drop is 0 at progress 0 and 1 at progress 1. The sine term (9.42 is about 3π) adds fading
     * bounces up to 0.15. Past p.y = 1 the next frame shows.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float drop = progress * progress + abs(sin(progress * 9.42)) * 0.15 * (1.0 - progress);\n"
            + "  vec2 p = uv + vec2(0.0, drop);\n"
            + "  return p.y <= 1.0 ? getFromColor(p) : getToColor(uv);\n"
            + "}\n";

    public BounceTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
