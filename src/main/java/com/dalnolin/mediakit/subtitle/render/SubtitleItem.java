/*
 * Pairs a subtitle configuration with an optional prepared bitmap for the renderer.
 */
package com.dalnolin.mediakit.subtitle.render;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratalia.subtitlesadded.bean.sub.SubConfigure;

public class SubtitleItem {
    public SubConfigure config;
    @Nullable
    public Bitmap bitmap;

    @NonNull
    public static SubtitleItem fromText(String text) {
        SubtitleItem item = new SubtitleItem();
        // A null bitmap makes the renderer's bind create one sized to the text.
        item.bitmap = null;
        SubConfigure configure = new SubConfigure();
        configure.setText(text);
        item.config = configure;
        return item;
    }

}
