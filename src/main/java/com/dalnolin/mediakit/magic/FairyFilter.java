/*
 * Fragment shader, handed to BaseFilter, that moves colour 20% towards its luma, scales it to 80%
 * and adds a violet offset, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Dreamy pastel glow with a violet tint.
 */
public class FairyFilter extends BaseFilter {

    /**
     * Black becomes (0.18, 0.14, 0.22); white becomes (0.98, 0.94, 1.0), with blue clamped down
     * from 1.02.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(c.rgb, vec3(l), 0.2) * 0.8 + vec3(0.18, 0.14, 0.22);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public FairyFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
