/*
 * Holds the animation item layout's two ImageViews and its CardView in final fields, which are set
 * once in the constructor. It has no binding logic of its own.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class ViewItemAnimationLayoutBinding extends ViewDataBinding {

    @NonNull
    public final ImageView animationImage;

    @NonNull
    public final CardView cardView;

    @NonNull
    public final ImageView cardImage;

    /**
     * localFieldCount is passed on to ViewDataBinding, and the three views are stored as given.
     */
    public ViewItemAnimationLayoutBinding(Object bindingComponent, View root, int localFieldCount, ImageView animationImage, CardView cardView, ImageView cardImage) {
        super(bindingComponent, root, localFieldCount);
        this.animationImage = animationImage;
        this.cardView = cardView;
        this.cardImage = cardImage;
    }
}
