/*
 * Fragment shader, handed to BaseFilter, that blends 80% of a scaled and offset pink-violet copy
 * over the original, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Soft lavender-pink tone.
 */
public class FragrantFilter extends BaseFilter {

    /**
     * Mid grey 0.5 gives a target of (0.575, 0.48, 0.6) and a result of about (0.56, 0.48, 0.58);
     * black lifts to (0.04, 0.016, 0.048).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = mix(c.rgb, c.rgb * vec3(1.05, 0.92, 1.08) + vec3(0.05, 0.02, 0.06), 0.8);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public FragrantFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
