/*
 * Holds the color item layout's two ImageViews and its CardView in final fields, which are set
 * once in the constructor. It adds no binding logic.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class ViewItemColorLayoutBinding extends ViewDataBinding {

    @NonNull
    public final ImageView colorImage;

    @NonNull
    public final CardView cardView;

    @NonNull
    public final ImageView checkImage;

    /**
     * The views are stored in the order given, and localFieldCount goes to ViewDataBinding.
     */
    public ViewItemColorLayoutBinding(Object bindingComponent, View root, int localFieldCount, ImageView colorImage, CardView cardView, ImageView checkImage) {
        super(bindingComponent, root, localFieldCount);
        this.colorImage = colorImage;
        this.cardView = cardView;
        this.checkImage = checkImage;
    }
}
