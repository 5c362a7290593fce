/*
 * Zoom-then-fade body for TransitionFilter. From progress 0 to 0.8 the outgoing frame is magnified
 * until its middle 20% fills the view (5x). Only from 0.8 to 1 does it fade into the unzoomed next
 * frame.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Zooms into the outgoing frame, then fades to the next.
 */
public class SimpleZoomTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 p = 0.5 + (uv - 0.5) * (1.0 - 0.8 * smoothstep(0.0, 0.8, progress));\n"
            + "  return mix(getFromColor(p), getToColor(uv), smoothstep(0.8, 1.0, progress));\n"
            + "}\n";

    public SimpleZoomTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
