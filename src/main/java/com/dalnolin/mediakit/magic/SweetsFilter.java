/*
 * Gives each pixel a candy-pink look on the GPU: the fragment shader boosts saturation, raises red
 * and blue, lowers green, then lifts everything slightly.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Candy pink, saturated and bright.
 */
public class SweetsFilter extends BaseFilter {

    /**
     * A mid-grey 0.5 stays 0.5 through mix, then becomes 0.58, 0.515, 0.55 before clamping.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(vec3(l), c.rgb, 1.3) * vec3(1.08, 0.95, 1.02) + vec3(0.04);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public SweetsFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
