/*
 * Fragment shader, handed to BaseFilter, that raises contrast by 1.25 around 0.5, then warms the
 * colour by lifting red and lowering blue, and clamps to 0..1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Classic print: stronger contrast with warm mid-tones.
 */
public class PhotographFilter extends BaseFilter {

    /**
     * Grey 0.7 becomes 0.75, then (0.79, 0.75, 0.69); grey 0.3 becomes 0.25, then about (0.26,
     * 0.25, 0.23).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = (c.rgb - 0.5) * 1.25 + 0.5;\n"
            + "  c.rgb *= vec3(1.05, 1.0, 0.92);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public PhotographFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
