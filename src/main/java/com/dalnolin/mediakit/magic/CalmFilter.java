/*
 * Fragment shader, handed to BaseFilter, that pulls colour 40% towards its luma, then scales red
 * down and blue up slightly and clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Muted, slightly cool colours.
 */
public class CalmFilter extends BaseFilter {

    /**
     * Pure red (1, 0, 0) has luma 0.299, mixes to (0.72, 0.12, 0.12), and tints to about (0.69,
     * 0.12, 0.13).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(vec3(l), c.rgb, 0.6) * vec3(0.96, 1.0, 1.06);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public CalmFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
