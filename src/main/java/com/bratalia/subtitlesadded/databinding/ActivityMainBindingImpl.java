/*
 * Binds the main screen to a selected count and a ToolbarActions handler. mapBindings fills a
 * twelve-slot array; the constructor passes eight slots to the parent, keeps three more views
 * itself, makes three click callbacks and requests a full rebind. The two setters set bits in
 * mDirtyFlags. executeBindings takes those bits, attaches listeners on a full rebind and updates
 * the checkbox row's selection when the count or full-rebind bit is set. Clicks arrive in
 * _internalCallbackOnClick and go to the current handler.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalnolin.mediakit.callback.ClickCallback;

public class ActivityMainBindingImpl extends ActivityMainBinding implements ClickCallback.Listener {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Maps view resource ids to slots five to eleven; slots zero to four are the root and the
        // tagged views this class touches.
        sViewsWithIds.put(2131362068, 5);
        sViewsWithIds.put(2131362089, 6);
        sViewsWithIds.put(2131362362, 7);
        sViewsWithIds.put(2131362798, 8);
        sViewsWithIds.put(2131362211, 9);
        sViewsWithIds.put(2131362772, 10);
        sViewsWithIds.put(2131362239, 11);
    }

    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    public final android.widget.ImageView addIcon;
    @NonNull
    public final android.widget.LinearLayout checkboxLabel;
    @NonNull
    public final android.widget.TextView confirmText;
    @Nullable
    public final android.view.View.OnClickListener mCallback1;
    @Nullable
    public final android.view.View.OnClickListener mCallback2;
    @Nullable
    public final android.view.View.OnClickListener mCallback3;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): selectedCount
        flag 2 (0x4L): full rebind
        flag 3 (0x8L): selectedCount > 0 is false
        flag 4 (0x10L): selectedCount > 0 is true
    flag mapping end*/
    public long mDirtyFlags = -1L;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Twelve slots, zero to eleven.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    public ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means nothing here is observed, which is why onFieldChange always
        // returns false.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.Toolbar) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[9]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.RelativeLayout) bindings[2]
            , (com.google.android.material.tabs.TabLayout) bindings[7]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (androidx.viewpager.widget.ViewPager) bindings[8]
        );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // These three views are held only by this class, and each is bound in executeBindings.
        this.addIcon = (android.widget.ImageView) bindings[1];
        this.addIcon.setTag(null);
        this.checkboxLabel = (android.widget.LinearLayout) bindings[3];
        this.checkboxLabel.setTag(null);
        this.confirmText = (android.widget.TextView) bindings[4];
        this.confirmText.setTag(null);
        this.footerLayout.setTag(null);
        setRootTag(root);
        // Ids 1, 2 and 3 match the cases in _internalCallbackOnClick and are attached to addIcon,
        // footerLayout and confirmText.
        mCallback3 = new com.dalnolin.mediakit.callback.ClickCallback(this, 3);
        mCallback1 = new com.dalnolin.mediakit.callback.ClickCallback(this, 1);
        mCallback2 = new com.dalnolin.mediakit.callback.ClickCallback(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-rebind bit, and it is part of both masks that executeBindings
                // tests.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 and 4 are the variable ids for handler and selectedCount; any other id returns false.
        if (1 == variableId) {
            setHandler((com.bratalia.subtitlesadded.activity.MainActivity.ToolbarActions) variable);
        }
        else if (4 == variableId) {
            setSelectedCount((java.lang.Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setHandler(@Nullable com.bratalia.subtitlesadded.activity.MainActivity.ToolbarActions handler) {
        this.mHandler = handler;
        synchronized(this) {
                // Bit 0x1 is in no mask in executeBindings; clicks read mHandler directly.
                mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setSelectedCount(@Nullable java.lang.Integer selectedCount) {
        this.mSelectedCount = selectedCount;
        synchronized(this) {
                // Bit 0x2 makes the next pass recompute the selection state from the new count.
                mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are taken and cleared under the lock, so bits set during binding wait for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer selectedCount = mSelectedCount;
        boolean androidxDatabindingViewDataBindingSafeUnboxSelectedCount = false;
        int androidxDatabindingViewDataBindingSafeUnboxSelectedCountInt0 = 0;

        // 0x6 is selectedCount 0x2 or full rebind 0x4.
        if ((dirtyFlags & 0x6L) != 0) {


                // read androidx.databinding.ViewDataBinding.safeUnbox(selectedCount) > 0
                androidxDatabindingViewDataBindingSafeUnboxSelectedCount = androidx.databinding.ViewDataBinding.safeUnbox(selectedCount) > androidxDatabindingViewDataBindingSafeUnboxSelectedCountInt0;
            if((dirtyFlags & 0x6L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxSelectedCount) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
        }
        // Listeners go on only during a full rebind; each callback finds the handler when clicked.
        if ((dirtyFlags & 0x4L) != 0) {

            this.addIcon.setOnClickListener(mCallback1);
            this.confirmText.setOnClickListener(mCallback3);
            this.footerLayout.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // checkboxLabel shows whether anything is selected, using the boolean computed above.
            com.dalnolin.mediakit.binding.ImageLoader.bindSelection(this.checkboxLabel, androidxDatabindingViewDataBindingSafeUnboxSelectedCount);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        boolean handlerJavaLangObjectNull = false;
        com.bratalia.subtitlesadded.activity.MainActivity.ToolbarActions handler = mHandler;



        // A null handler makes clicks no-ops.
        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {




            // Source 3 is confirmText (onSettingsClick), 1 is addIcon (onAddClick) and 2 is
            // footerLayout (requestStoragePermissions).
            switch(sourceId) {
                case 3: {
                    handler.onSettingsClick(callbackArg_0);
                    break;
                }
                case 1: {
                    handler.onAddClick(callbackArg_0);
                    break;
                }
                case 2: {
                    handler.requestStoragePermissions(callbackArg_0);
                    break;
                }
            }
        }
    }
}
