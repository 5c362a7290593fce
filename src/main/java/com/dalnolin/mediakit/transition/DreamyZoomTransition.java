package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame turns and zooms away while the next one fades in, zooming out from 1.5x to
 * its plain size.
 */
public class DreamyZoomTransition extends TransitionFilter {

    /**
     * The outgoing frame turns up to 0.5 rad and magnifies to 1.5x. The next goes from 1.5x to
     * plain size. They fade between progress 0.3 and 0.7.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float a = progress * 0.5;\n"
            + "  vec2 p = uv - 0.5;\n"
            + "  vec2 q = mat2(cos(a), -sin(a), sin(a), cos(a)) * p / (1.0 + progress * 0.5) + 0.5;\n"
            + "  vec2 r = p / (1.5 - 0.5 * progress) + 0.5;\n"
            + "  return mix(getFromColor(q), getToColor(r), smoothstep(0.3, 0.7, progress));\n"
            + "}\n";

    public DreamyZoomTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
