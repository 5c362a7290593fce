/*
 * Fragment shader, handed to BaseFilter, that stretches contrast by 1.15 around 0.5, then tints
 * towards blue and away from green and clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Moody blue-magenta with deeper contrast.
 */
public class EmotionFilter extends BaseFilter {

    /**
     * Grey 0.8 becomes 0.845, then about (0.80, 0.76, 0.95); grey 0.2 becomes 0.155, then about
     * (0.15, 0.14, 0.17).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = (c.rgb - 0.5) * 1.15 + 0.5;\n"
            + "  c.rgb *= vec3(0.95, 0.9, 1.12);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public EmotionFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
