/*
 * Noise dissolve body for TransitionFilter: value noise over an 8 by 8 lattice gives each pixel a
 * threshold n in [0, 1). The pixel fades to the next frame as progress*1.2 - 0.1 passes n.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A cloudy noise dissolve.
 */
public class PerlinTransition extends TransitionFilter {

    /**
     * h holds hashes of the cell's four corners, and u is the smoothstep curve 3f² - 2f³ of the
     * position inside the cell. n blends the four corners bilinearly with u. The 0.1 window and
     * the -0.1..1.1 range of scaled progress leave each pixel fully on one frame at progress 0 and
     * 1.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 p = uv * 8.0;\n"
            + "  vec2 i = floor(p);\n"
            + "  vec2 f = fract(p);\n"
            + "  vec4 h = fract(sin(vec4(dot(i, vec2(12.9898, 78.233)), dot(i + vec2(1.0, 0.0), vec2(12.9898, 78.233)), dot(i + vec2(0.0, 1.0), vec2(12.9898, 78.233)), dot(i + vec2(1.0, 1.0), vec2(12.9898, 78.233)))) * 43758.5453);\n"
            + "  vec2 u = f * f * (3.0 - 2.0 * f);\n"
            + "  float n = mix(mix(h.x, h.y, u.x), mix(h.z, h.w, u.x), u.y);\n"
            + "  return mix(getFromColor(uv), getToColor(uv), smoothstep(n - 0.1, n + 0.1, progress * 1.2 - 0.1));\n"
            + "}\n";

    public PerlinTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
