/*
 * Fragment shader, handed to BaseFilter, that blends 85% of a scaled and offset pink copy over the
 * original, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Pink cherry-blossom tint with lifted highlights.
 */
public class SakuraFilter extends BaseFilter {

    /**
     * White becomes about (1, 0.94, 1) after clamping; black lifts to about (0.068, 0.026, 0.051).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = mix(c.rgb, c.rgb * vec3(1.06, 0.9, 0.96) + vec3(0.08, 0.03, 0.06), 0.85);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public SakuraFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
