/*
 * Split body for TransitionFilter. The outgoing frame's left and right parts each slide outward by
 * progress/2 and dim to half brightness by the end. This uncovers the next frame in a centre gap
 * of width progress; for example, at 0.4 the gap spans x 0.3 to 0.7.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The outgoing frame splits into two views that slide apart.
 */
public class StereoViewerTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float s = progress * 0.5;\n"
            + "  if (uv.x < 0.5 - s) return getFromColor(uv + vec2(s, 0.0)) * (1.0 - progress * 0.5);\n"
            + "  if (uv.x > 0.5 + s) return getFromColor(uv - vec2(s, 0.0)) * (1.0 - progress * 0.5);\n"
            + "  return getToColor(uv);\n"
            + "}\n";

    public StereoViewerTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
