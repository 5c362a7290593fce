/*
 * Brightens each pixel on the GPU through a logarithmic curve that keeps 0 and 1 fixed and lifts
 * the midtones most.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Brightens with a log curve, as for skin.
 */
public class WhiteningFilter extends BaseFilter {

    /**
     * log(2c+1)/log 3 maps 0.25 to about 0.37 and 0.5 to about 0.63.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = log(c.rgb * 2.0 + 1.0) / log(3.0);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public WhiteningFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
