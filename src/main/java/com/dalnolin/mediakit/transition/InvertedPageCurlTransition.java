/*
 * Page-turn body for TransitionFilter: a diagonal edge along x + y = 2.2*progress - 0.1 sweeps
 * from the (0, 0) corner. At progress 0 it lies below every pixel, and at progress 1 it lies
 * beyond every pixel.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame folds back like a page turned from the bottom left corner.
 */
public class InvertedPageCurlTransition extends TransitionFilter {

    /**
     * Pixels below the edge show the next frame. A band 0.15 wide past the edge shows the outgoing
     * frame shifted back diagonally and dimmed to 0.7. For example, at progress 0.5 the edge is at
     * 1.0, and uv (0.6, 0.5) is 0.1 past it, so it reads (0.5, 0.4) dimmed.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float d = uv.x + uv.y;\n"
            + "  float edge = 2.2 * progress - 0.1;\n"
            + "  if (d < edge) return getToColor(uv);\n"
            + "  vec2 r = uv - vec2(d - edge);\n"
            + "  if (d - edge < 0.15 && r.x >= 0.0 && r.y >= 0.0) return getFromColor(r) * vec4(0.7, 0.7, 0.7, 1.0);\n"
            + "  return getFromColor(uv);\n"
            + "}\n";

    public InvertedPageCurlTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
