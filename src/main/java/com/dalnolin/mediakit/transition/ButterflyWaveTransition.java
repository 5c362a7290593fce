/*
 * Offsets both samples by a wave that depends on distance and angle from the centre. The wave is
 * scaled by sin(progress * π), so there is no distortion at progress 0 or 1, while mix fades
 * linearly with progress.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Both frames ripple in a butterfly-shaped wave while they cross-fade.
 */
public class ButterflyWaveTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 p = uv - 0.5;\n"
            + "  float a = atan(p.y, p.x);\n"
            + "  vec2 off = p * sin(progress * 3.14159) * 0.2 * sin(length(p) * 30.0 - a * 3.0);\n"
            + "  return mix(getFromColor(uv + off), getToColor(uv + off), progress);\n"
            + "}\n";

    public ButterflyWaveTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
