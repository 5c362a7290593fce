/*
 * Cube-turn transition body, which TransitionFilter wraps into a full fragment shader. The seam
 * between the two faces sits at x = 1 - progress. Left of the seam, the outgoing frame is
 * stretched over the narrowing face. Right of it, the incoming frame fills the widening face.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * The frames turn like two faces of a cube, the next one coming in from the right.
 */
public class CubeTransition extends TransitionFilter {

    /**
     * Each face is shrunk vertically by up to 20% toward its far edge, and each is shaded: the
     * outgoing face falls to 60% brightness and the incoming one rises from 60%. max(progress,
     * 0.0001) keeps the divide finite at progress 0.
     */
    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float edge = 1.0 - progress;\n"
            + "  if (uv.x < edge) {\n"
            + "    float x = uv.x / edge;\n"
            + "    float s = 1.0 - 0.2 * progress * x;\n"
            + "    return getFromColor(vec2(x, (uv.y - 0.5) / s + 0.5)) * (1.0 - 0.4 * progress);\n"
            + "  }\n"
            + "  float x = (uv.x - edge) / max(progress, 0.0001);\n"
            + "  float s = 1.0 - 0.2 * (1.0 - progress) * (1.0 - x);\n"
            + "  return getToColor(vec2(x, (uv.y - 0.5) / s + 0.5)) * (0.6 + 0.4 * progress);\n"
            + "}\n";

    public CubeTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
