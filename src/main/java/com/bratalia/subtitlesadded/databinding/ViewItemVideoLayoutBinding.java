/*
 * Declares the row's four views and the bean variable; the subclass fills the views from the root
 * and binds the bean into them.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.bratalia.subtitlesadded.bean.VideoMediaData;

/**
 * Binding base for one row of the drafts or works list.
 */
public abstract class ViewItemVideoLayoutBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imageMenu;
    @NonNull
    public final ImageView imageShowVideo;
    @NonNull
    public final TextView textName;
    @NonNull
    public final TextView textTime;
    /**
     * Written by the subclass's setBean and returned by getBean, so it may be null before binding.
     */
    @Bindable
    protected VideoMediaData mBean;

    protected ViewItemVideoLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView imageMenu, ImageView imageShowVideo, TextView textName, TextView textTime) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imageMenu = imageMenu;
        this.imageShowVideo = imageShowVideo;
        this.textName = textName;
        this.textTime = textTime;
    }

    /**
     * Stores the bean and schedules a rebind rather than updating the views at once.
     */
    public abstract void setBean(@Nullable VideoMediaData bean);

    @Nullable
    public VideoMediaData getBean() {
        return mBean;
    }
}
