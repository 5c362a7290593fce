/*
 * Fragment shader, handed to BaseFilter, that blends 70% of a sepia-tinted luma into the colour,
 * then darkens it by the squared distance of the texture coordinate from (0.5, 0.5).
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Sepia with a dark vignette.
 */
public class NostalgiaFilter extends BaseFilter {

    /**
     * With coordinates from 0 to 1, the factor is 1 at the centre, 0.85 at an edge midpoint
     * (squared distance 0.25) and 0.7 at a corner (0.5).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(c.rgb, vec3(l) * vec3(1.1, 0.95, 0.75), 0.7);\n"
            + "  c.rgb *= 1.0 - 0.6 * dot(vTexCoord - 0.5, vTexCoord - 0.5);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public NostalgiaFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
