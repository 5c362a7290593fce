package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The picture breaks into big pixels and sharpens again as the next frame.
 */
public class PixelizeTransition extends TransitionFilter {

    /**
     * s rises from 0 to 1 by progress 0.5 and falls back, so the grid goes from 200 cells per side
     * to 10 and back to 200.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float s = min(progress, 1.0 - progress) * 2.0;\n"
            + "  float cells = mix(200.0, 10.0, s);\n"
            + "  vec2 p = (floor(uv * cells) + 0.5) / cells;\n"
            + "  return mix(getFromColor(p), getToColor(p), progress);\n"
            + "}\n";

    public PixelizeTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
