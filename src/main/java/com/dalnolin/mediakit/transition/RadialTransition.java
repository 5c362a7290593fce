/*
 * Clock-hand wipe body for TransitionFilter. a maps each pixel's angle around the centre into
 * 0..1, and pixels whose a is below progress show the next frame, with a soft edge 0.04 wide.
 */
package com.dalnolin.mediakit.transition;

import android.content.res.Resources;

/**
 * A clock-hand wipe around the centre.
 */
public class RadialTransition extends TransitionFilter {

    private static final String TRANSITION = ""
            + "vec4 transition(vec2 uv) {\n"
            + "  float a = (atan(uv.x - 0.5, uv.y - 0.5) + 3.14159) / 6.28318;\n"
            + "  return mix(getToColor(uv), getFromColor(uv), smoothstep(progress - 0.02, progress + 0.02, a));\n"
            + "}\n";

    public RadialTransition(Resources resources) {
        super(resources, TRANSITION);
    }
}
