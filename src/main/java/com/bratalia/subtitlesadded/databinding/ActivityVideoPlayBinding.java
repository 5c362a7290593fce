/*
 * Holds the video play layout's PlayerView and ImageView in final fields, which subclasses set
 * once through the constructor. It declares no variables and no binding logic.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.exoplayer2.ui.PlayerView;

public abstract class ActivityVideoPlayBinding extends ViewDataBinding {

    @NonNull
    public final PlayerView playerView;

    @NonNull
    public final ImageView imageView;

    /**
     * localFieldCount is passed through to ViewDataBinding unchanged.
     */
    public ActivityVideoPlayBinding(Object bindingComponent, View root, int localFieldCount, PlayerView playerView, ImageView imageView) {
        super(bindingComponent, root, localFieldCount);
        this.playerView = playerView;
        this.imageView = imageView;
    }
}
