/*
 * Fragment shader, handed to BaseFilter, that boosts red and green, trims blue and adds 0.03 to
 * every channel, then clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Bright, warm daylight.
 */
public class SunnyFilter extends BaseFilter {

    /**
     * Mid grey 0.5 becomes (0.59, 0.57, 0.505); red reaches 1 from about 0.87 upward.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = c.rgb * vec3(1.12, 1.08, 0.95) + vec3(0.03);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public SunnyFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
