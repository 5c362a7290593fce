/*
 * Two-half fade body for TransitionFilter. Up to progress 0.5 the outgoing frame mixes toward
 * opaque black at twice the rate, and after that black mixes into the next frame. For example,
 * progress 0.75 gives half black and half next frame.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Fades through black.
 */
public class FadeColorTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec4 black = vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "  return progress < 0.5 ? mix(getFromColor(uv), black, progress * 2.0) : mix(black, getToColor(uv), progress * 2.0 - 1.0);\n"
            + "}\n";

    public FadeColorTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
