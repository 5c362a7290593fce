/*
 * Drop body for TransitionFilter. Outside a circle of radius progress around the centre, the
 * frames cross-fade plainly. Inside it, the outgoing frame's samples are pushed along the radius
 * by a wave at most 0.03 times the distance. The wave's phase, 30d - 30*progress, moves outward
 * with the circle.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A drop falls in the centre and its waves carry the next frame outwards.
 */
public class WaterDropTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  vec2 dir = uv - 0.5;\n"
            + "  float d = length(dir);\n"
            + "  if (d > progress) return mix(getFromColor(uv), getToColor(uv), progress);\n"
            + "  vec2 off = dir * sin(d * 30.0 - progress * 30.0) * 0.03;\n"
            + "  return mix(getFromColor(uv + off), getToColor(uv), progress);\n"
            + "}\n";

    public WaterDropTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
