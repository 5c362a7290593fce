/*
 * Fragment shader, handed to BaseFilter, that pushes colour 20% further from its luma, then raises
 * contrast by 1.1 around 0.5. Values may leave 0..1 in between and are clamped only at the end.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * A little more contrast and saturation.
 */
public class IdealFilter extends BaseFilter {

    /**
     * (0.6, 0.4, 0.4) has luma 0.46, becomes about (0.63, 0.39, 0.39), and then about (0.64, 0.38,
     * 0.38).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  c.rgb = mix(vec3(l), c.rgb, 1.2);\n"
            + "  c.rgb = (c.rgb - 0.5) * 1.1 + 0.5;\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public IdealFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
