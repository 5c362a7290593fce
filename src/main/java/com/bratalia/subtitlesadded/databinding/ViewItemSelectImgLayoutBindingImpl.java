/*
 * Binds the select-image item layout, whose root is a CardView, and has no variables or observed
 * fields. The constructor maps five views, keeps the root in rootCardView, clears its tag and
 * calls invalidateAll. executeBindings only resets mDirtyFlags, which ends the pending state.
 */
package com.bratalia.subtitlesadded.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ViewItemSelectImgLayoutBindingImpl extends ViewItemSelectImgLayoutBinding {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    @NonNull
    public final CardView rootCardView;
    public long mDirtyFlags;

    public ViewItemSelectImgLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps 5 views: the root at slot 0, and slots 1 to 4 from sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    public ViewItemSelectImgLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the order 2, 1, 4, 3 to match the leftIcon, rightIcon, textLikeAd
        // and textWatchAd parameters.
        super(bindingComponent, root, 0, (ImageView) bindings[2], (ImageView) bindings[1], (TextView) bindings[4], (TextView) bindings[3]);
        // Overwritten with 1 by invalidateAll at the end of the constructor.
        this.mDirtyFlags = -1L;

        this.rootCardView = (CardView) bindings[0];
        this.rootCardView.setTag(null);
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
        // Returns true for any id without storing the value.
        return true;
    }

    @Override
    public void executeBindings() {
        synchronized (this) {
            // Nothing is bound, so clearing the flag is the whole rebind.
            this.mDirtyFlags = 0L;
        }
    }

    static {
        SparseIntArray sparseIntArray;
        sViewsWithIds = sparseIntArray = new SparseIntArray();
        // The values 1 to 4 are the slots the constructor casts: 1 and 2 to ImageView, 3 and 4 to
        // TextView.
        sparseIntArray.put(2131362301, 1);
        sparseIntArray.put(2131362298, 2);
        sparseIntArray.put(2131362305, 3);
        sparseIntArray.put(2131362302, 4);
    }
}
