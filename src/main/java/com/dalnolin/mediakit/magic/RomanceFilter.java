/*
 * Fragment shader, handed to BaseFilter, that scales red up and green and blue down, adds a small
 * red-magenta offset, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Warm rose tint.
 */
public class RomanceFilter extends BaseFilter {

    /**
     * Mid grey 0.5 becomes (0.59, 0.46, 0.495); red reaches 1 from about 0.87 upward.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = c.rgb * vec3(1.1, 0.92, 0.95) + vec3(0.04, 0.0, 0.02);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public RomanceFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
