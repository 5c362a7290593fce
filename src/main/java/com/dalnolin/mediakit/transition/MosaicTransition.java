/*
 * Tile switch body for TransitionFilter. The frame is split into 10 by 10 cells, each with a hash
 * threshold r in [0, 1). A cell flips to the next frame over a 0.1 window as progress*1.1 - 0.05
 * passes r. That value runs from -0.05 to 1.05, so every cell is fully on one frame at progress 0
 * and 1.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * Tiles switch to the next frame one by one in random order.
 */
public class MosaicTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 cell = floor(uv * 10.0);\n"
            + "  float r = fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453);\n"
            + "  return mix(getFromColor(uv), getToColor(uv), smoothstep(r - 0.05, r + 0.05, progress * 1.1 - 0.05));\n"
            + "}\n";

    public MosaicTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
