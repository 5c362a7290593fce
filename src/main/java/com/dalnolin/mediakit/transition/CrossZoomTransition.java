package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame zooms in and the next one zooms out into place while they fade.
 */
public class CrossZoomTransition extends TransitionFilter {

    /**
     * The outgoing frame zooms from 1x to 2x and the next from 2x down to 1x. They blend only
     * between progress 0.2 and 0.8.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec4 a = getFromColor((uv - 0.5) / (1.0 + progress) + 0.5);\n"
            + "  vec4 b = getToColor((uv - 0.5) / (2.0 - progress) + 0.5);\n"
            + "  return mix(a, b, smoothstep(0.2, 0.8, progress));\n"
            + "}\n";

    public CrossZoomTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
