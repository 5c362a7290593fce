/*
 * Fragment shader, handed to BaseFilter, that replaces colour with luma passed through smoothstep
 * from 0.05 to 0.95, keeping alpha.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Black and white with a contrast curve.
 */
public class InkwellFilter extends BaseFilter {

    /**
     * Luma under 0.05 turns black and luma over 0.95 turns white; 0.5 stays 0.5, while 0.25 maps
     * to t = 0.22 and then to about 0.13.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  l = smoothstep(0.05, 0.95, l);\n"
            + "  c.rgb = vec3(l);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public InkwellFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
