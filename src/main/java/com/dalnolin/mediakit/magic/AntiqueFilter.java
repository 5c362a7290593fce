/*
 * Fragment shader, handed to BaseFilter, that computes a sepia colour from weighted sums of RGB
 * and mixes it 80% over the original, then clamps to 0..1 and keeps alpha.
 */
package com.dalnolin.mediakit.magic;

import android.content.res.Resources;

import com.dalnolin.mediakit.filter.BaseFilter;

/**
 * Sepia toning.
 */
public class AntiqueFilter extends BaseFilter {

    /**
     * Mid grey 0.5 comes out at about (0.64, 0.58, 0.47); white overshoots in red and green and
     * clamps to (1, 1, 0.95).
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(sTexture, vTexCoord);\n"
            + "  vec3 s = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)), dot(c.rgb, vec3(0.349, 0.686, 0.168)), dot(c.rgb, vec3(0.272, 0.534, 0.131)));\n"
            + "  c.rgb = mix(c.rgb, s, 0.8);\n"
            + "  gl_FragColor = vec4(clamp(c.rgb, 0.0, 1.0), c.a);\n"
            + "}\n";

    public AntiqueFilter(Resources resources) {
        super(resources, VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
