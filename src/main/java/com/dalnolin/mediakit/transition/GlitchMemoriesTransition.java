/*
 * Glitchy cross-fade body for TransitionFilter: the frame is cut into a 16 by 16 grid of blocks,
 * and each block gets its own horizontal offset.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Blocks jump sideways with split colour channels during the cross-fade.
 */
public class GlitchMemoriesTransition extends TransitionFilter {

    /**
     * n is a per-block hash in [0, 1), so offsets span ±0.05 scaled by sin(progress*pi), zero at
     * both ends. Red is read at +off, blue at -off and green unshifted, and alpha is forced to 1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 block = floor(uv * 16.0);\n"
            + "  float n = fract(sin(dot(block, vec2(12.9898, 78.233))) * 43758.5453);\n"
            + "  vec2 off = vec2((n - 0.5) * 0.1 * sin(progress * 3.14159), 0.0);\n"
            + "  vec4 a = vec4(getFromColor(uv + off).r, getFromColor(uv).g, getFromColor(uv - off).b, 1.0);\n"
            + "  vec4 b = vec4(getToColor(uv + off).r, getToColor(uv).g, getToColor(uv - off).b, 1.0);\n"
            + "  return mix(a, b, progress);\n"
            + "}\n";

    public GlitchMemoriesTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
