/*
 * Base type for the select-image item binding. It adds no fields or logic of its own and passes
 * the component, root and local field count to ViewDataBinding.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ViewItemSelectImgLayoutBinding extends ViewDataBinding {

    public ViewItemSelectImgLayoutBinding(Object bindingComponent, View root, int localFieldCount, ImageView leftIcon, ImageView rightIcon, TextView textLikeAd, TextView textWatchAd) {
        super(bindingComponent, root, localFieldCount);
    }
}
