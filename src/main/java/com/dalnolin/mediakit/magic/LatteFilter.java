/*
 * Fragment shader, handed to BaseFilter, that blends 40% of a warm-tinted luma into the colour,
 * scales it to 90% and adds a small brown offset, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Creamy brown tone with soft contrast.
 */
public class LatteFilter extends BaseFilter {

    /**
     * Black becomes (0.06, 0.05, 0.03); white becomes about (0.99, 0.94, 0.86).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(c.rgb, vec3(l) * vec3(1.08, 0.96, 0.8), 0.4) * 0.9 + vec3(0.06, 0.05, 0.03);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public LatteFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
