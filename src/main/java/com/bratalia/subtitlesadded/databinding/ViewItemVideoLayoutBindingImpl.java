/*
 * Keeps dirty flags under a lock: setBean and invalidateAll set bits and request a rebind, and
 * executeBindings takes and clears them, then writes the bean's path, name and time into the
 * views.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bratalia.subtitlesadded.bean.VideoMediaData;
import com.dalnolin.mediakit.binding.ImageLoader;

/**
 * Binds bean's thumbnail, name and time (with size when known) into the row.
 */
public class ViewItemVideoLayoutBindingImpl extends ViewItemVideoLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is the root, so mapBindings is
     * asked for five slots.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.bratalia.subtitlesadded.R.id.image_show_video, 1);
        sViewsWithIds.put(com.bratalia.subtitlesadded.R.id.image_menu, 2);
        sViewsWithIds.put(com.bratalia.subtitlesadded.R.id.text_name, 3);
        sViewsWithIds.put(com.bratalia.subtitlesadded.R.id.text_time, 4);
    }

    /* flag mapping
        flag 0 (0x1L): bean
        flag 1 (0x2L): full rebind
    flag mapping end*/
    private long mDirtyFlags = -1L;

    public ViewItemVideoLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ViewItemVideoLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots follow the id table: 2 is the menu, 1 the thumbnail, 3 and 4 the texts.
        super(bindingComponent, root, 0, (ImageView) bindings[2], (ImageView) bindings[1],
            (TextView) bindings[3], (TextView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Marks a full rebind, so the first pass fills the views even before a bean is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigned, not or-ed: the full-rebind bit already covers the bean bit.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // 6 is the variable id of bean.
        if (6 == variableId) {
            // Any type other than VideoMediaData fails this cast; null is accepted.
            setBean((VideoMediaData) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setBean(@Nullable VideoMediaData bean) {
        this.mBean = bean;
        synchronized (this) {
            // Set before requestRebind so the pending pass sees the bean bit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched, as the local field count is zero.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Taken and cleared under the lock, so a setBean during this pass sets a new bit and
            // gets its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        VideoMediaData bean = mBean;
        String path = null;
        String name = null;
        String time = null;
        // Mask 0x3 covers both flags. Example: a time 12:30 with a size 3MB shows as "12:30  3MB".
        if ((dirtyFlags & 0x3L) != 0 && bean != null) {
            path = bean.getPath();
            name = bean.getFileName();
            time = bean.getFileCreateTime();
            if (bean.getSize() != null) {
                time = time + "  " + bean.getSize();
            }
        }
        // With a null bean the views are still set, to a null path and null text, clearing the old
        // row.
        if ((dirtyFlags & 0x3L) != 0) {
            ImageLoader.bindCenterCropUrl(this.imageShowVideo, path);
            TextViewBindingAdapter.setText(this.textName, name);
            TextViewBindingAdapter.setText(this.textTime, time);
        }
    }
}
