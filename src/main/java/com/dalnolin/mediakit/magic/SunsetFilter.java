/*
 * Fragment shader, handed to BaseFilter, that blends a scaled orange-red copy over the colour. The
 * weight is 0.5 where vTexCoord.y is 0 and rises to 0.9 where it is 1.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Orange-red evening light, stronger towards the top.
 */
public class SunsetFilter extends BaseFilter {

    /**
     * Mid grey 0.5 gives about (0.55, 0.46, 0.41) at y = 0 and about (0.59, 0.43, 0.34) at y = 1.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  c.rgb = mix(c.rgb, c.rgb * vec3(1.2, 0.85, 0.65), 0.5 + 0.4 * vTexCoord.y);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public SunsetFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
