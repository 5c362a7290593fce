/*
 * Holds the font item layout's CardView, TextView and two ImageViews in final fields, which are
 * set once in the constructor. It has no binding logic of its own.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

public abstract class ViewItemFontLayoutBinding extends ViewDataBinding {

    @NonNull
    public final CardView cardView;

    @NonNull
    public final TextView fontText;

    @NonNull
    public final ImageView fontImage;

    @NonNull
    public final ImageView checkImage;

    /**
     * localFieldCount goes to ViewDataBinding, and the four views are stored as passed.
     */
    public ViewItemFontLayoutBinding(Object bindingComponent, View root, int localFieldCount, CardView cardView, TextView fontText, ImageView fontImage, ImageView checkImage) {
        super(bindingComponent, root, localFieldCount);
        this.cardView = cardView;
        this.fontText = fontText;
        this.fontImage = fontImage;
        this.checkImage = checkImage;
    }
}
