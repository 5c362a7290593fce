package com.dalnolin.mediakit.bubble;

import com.bratalia.subtitlesadded.bean.sub.SubConfigure;

/**
 * One subtitle being edited: its style, text, place and times.
 */
public class BubbleViewParams {
    public SubConfigure configure;

    /**
     * Only the text is set; every other field keeps SubConfigure's defaults.
     */
    public static BubbleViewParams createDefaultParams(String text) {
        BubbleViewParams params = new BubbleViewParams();
        params.configure = new SubConfigure();
        params.configure.setText(text);
        return params;
    }
}
