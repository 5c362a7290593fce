/*
 * Binds the color item layout, whose root view is the CardView, and has no variables or observed
 * fields. The constructor maps three views, clears the root's tag and calls invalidateAll.
 * executeBindings only clears mDirtyFlags, so after the first pass hasPendingBindings returns
 * false.
 */
package com.bratalia.subtitlesadded.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ViewItemColorLayoutBindingImpl extends ViewItemColorLayoutBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    public ViewItemColorLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps 3 views: the root at slot 0, and slots 1 and 2 from sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    public ViewItemColorLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bindings[0] is the root, passed as cardView; slot 1 becomes colorImage and slot 2
        // becomes checkImage.
        super(bindingComponent, root, 0, (ImageView) bindings[1], (CardView) bindings[0], (ImageView) bindings[2]);
        // Replaced by 1 in invalidateAll before the constructor returns.
        this.mDirtyFlags = -1L;

        this.cardView.setTag(null);
        this.setRootTag(root);
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are registered, so there is never a change to report.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any id and keeps nothing.
        return true;
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    static {
        sIncludes = null;

        SparseIntArray sparseIntArray;
        sViewsWithIds = sparseIntArray = new SparseIntArray();
        // The constructor casts both slots, 1 and 2, to ImageView.
        sparseIntArray.put(2131361922, 1);
        sparseIntArray.put(2131362295, 2);
    }
}
