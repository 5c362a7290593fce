/*
 * Binds the add-subtitle screen to its view model and click handler. mapBindings fills a
 * twelve-slot view array, the constructor passes slots to the parent, makes three click callbacks
 * and calls invalidateAll. The setters and LiveData changes set bits in mDirtyFlags and request a
 * rebind. executeBindings takes and clears those bits, re-reads only the LiveData whose bits are
 * set, refreshes the matching views and keeps the LiveData observers registered. Clicks come back
 * through _internalCallbackOnClick, which forwards them to whatever handler is current.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implementing ClickCallback.Listener lets each callback made in the constructor report its
 * numeric source id back to this object.
 */
public class ActivityAddSubBindingImpl extends ActivityAddSubBinding implements com.dalnolin.mediakit.callback.ClickCallback.Listener {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view resource ids to slots six to eleven of the bindings array; slots zero to five
        // are the root and the tagged views that get bound.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(2131361871, 6);
        sViewsWithIds.put(2131362359, 7);
        sViewsWithIds.put(2131361982, 8);
        sViewsWithIds.put(2131362356, 9);
        sViewsWithIds.put(2131362294, 10);
        sViewsWithIds.put(2131362355, 11);
    }

    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    public final android.view.View.OnClickListener mCallback1;
    @Nullable
    public final android.view.View.OnClickListener mCallback2;
    @Nullable
    public final android.view.View.OnClickListener mCallback3;
    /* flag mapping
        flag 0 (0x1L): viewModel.currentTime
        flag 1 (0x2L): viewModel.totalDuration
        flag 2 (0x4L): viewModel.loading
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): handler
        flag 5 (0x20L): full rebind
    flag mapping end*/
    public long mDirtyFlags = -1L;

    public ActivityAddSubBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Twelve is the array size, covering slots zero to eleven.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    public ActivityAddSubBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The three local field slots back the observed LiveData: zero for currentTime, one for
        // totalDuration, two for loading. Each cast picks a view from its slot in the order the
        // parent constructor declares.
        super(bindingComponent, root, 3
            , (androidx.appcompat.widget.Toolbar) bindings[6]
            , (com.dalnolin.mediakit.render.gl.GlMergeVideoView) bindings[8]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.TextView) bindings[1]
            , (com.bratalia.subtitlesadded.view.sub.SubViewGroup) bindings[9]
            , (com.bratalia.subtitlesadded.view.sub.SubPanelView) bindings[11]
            , (com.bratalia.subtitlesadded.view.GestureExclusionView) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[3]
        );
        // Each tagged view's tag is cleared once mapBindings has located the view through it.
        this.closeButton.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.saveButton.setTag(null);
        this.confirmText.setTag(null);
        this.subtitleText.setTag(null);
        this.titleText.setTag(null);
        // Links this binding to the root view so DataBindingUtil.getBinding can return it later.
        setRootTag(root);
        // Ids 1, 2 and 3 are the cases in _internalCallbackOnClick; executeBindings attaches them
        // to confirmText, saveButton and closeButton.
        mCallback3 = new com.dalnolin.mediakit.callback.ClickCallback(this, 3);
        mCallback1 = new com.dalnolin.mediakit.callback.ClickCallback(this, 1);
        mCallback2 = new com.dalnolin.mediakit.callback.ClickCallback(this, 2);
        // Marks a full rebind so the first executeBindings sets every listener, image and text.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 32 is 0x20, the full-rebind bit, and every mask tested in executeBindings
                // includes it; for example, 0x20 & 0x29 is nonzero, so titleText is set.
                mDirtyFlags = 32L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including bits from LiveData changes not yet applied.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 5 and 1 are the variable ids for viewModel and handler; any other id returns false, so
        // the caller can tell this layout lacks that variable.
        if (5 == variableId) {
            setViewModel((com.bratalia.subtitlesadded.viewmodel.AddSubViewModel) variable);
        }
        else if (1 == variableId) {
            setHandler((com.bratalia.subtitlesadded.activity.AddSubtitleActivity.EditorActions) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.bratalia.subtitlesadded.viewmodel.AddSubViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized(this) {
                mDirtyFlags |= 0x8L;
        }
        // Bit 0x8 makes the next executeBindings re-read all three LiveData from the new view
        // model.
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    public void setHandler(@Nullable com.bratalia.subtitlesadded.activity.AddSubtitleActivity.EditorActions handler) {
        this.mHandler = handler;
        synchronized(this) {
                mDirtyFlags |= 0x10L;
        }
        // No mask in executeBindings includes 0x10 apart from through a full rebind, since clicks
        // read mHandler when they happen.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration; returning true tells
        // ViewDataBinding to request a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelCurrentTime((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelTotalDuration((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelLoading((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    public final boolean onChangeViewModelCurrentTime(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelCurrentTime, int fieldId) {
        // Only fieldId 0, the whole-object change, sets bit 0x1; any other id returns false and
        // triggers nothing.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    public final boolean onChangeViewModelTotalDuration(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelTotalDuration, int fieldId) {
        // Same rule as currentTime, with bit 0x2 for totalDuration.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    public final boolean onChangeViewModelLoading(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewModelLoading, int fieldId) {
        // Same rule again, with bit 0x4 for loading.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Swapping the flags out under the lock means a change arriving while views are being set
        // raises new bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelCurrentTimeGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelCurrentTime = null;
        com.bratalia.subtitlesadded.viewmodel.AddSubViewModel viewModel = mViewModel;
        java.lang.String viewModelTotalDurationGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelTotalDuration = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelLoading = null;
        boolean viewModelLoadingGetValue = false;
        java.lang.Boolean viewModelLoadingGetValueBoolean = null;

        // 0x2f is the three LiveData bits 0x7, plus viewModel 0x8, plus full rebind 0x20; if none
        // is set, no LiveData is read.
        if ((dirtyFlags & 0x2fL) != 0) {


            // 0x29 is currentTime, viewModel or full rebind. For example, a change to
            // totalDuration alone gives 0x2, and 0x2 & 0x29 is zero, so currentTime is not
            // re-read.
            if ((dirtyFlags & 0x29L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.currentTime
                        viewModelCurrentTime = viewModel.getCurrentTime();
                    }
                    // Registering even a null value drops the observer on any previous LiveData,
                    // so a replaced view model stops sending changes; a non-null value routes
                    // later changes to slot 0 in onFieldChange.
                    updateLiveDataRegistration(0, viewModelCurrentTime);


                    if (viewModelCurrentTime != null) {
                        // read viewModel.currentTime.getValue()
                        viewModelCurrentTimeGetValue = viewModelCurrentTime.getValue();
                    }
            }
            // 0x2a selects totalDuration, viewModel or full rebind.
            if ((dirtyFlags & 0x2aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.totalDuration
                        viewModelTotalDuration = viewModel.getTotalDuration();
                    }
                    updateLiveDataRegistration(1, viewModelTotalDuration);


                    if (viewModelTotalDuration != null) {
                        // read viewModel.totalDuration.getValue()
                        viewModelTotalDurationGetValue = viewModelTotalDuration.getValue();
                    }
            }
            // 0x2c selects loading, viewModel or full rebind.
            if ((dirtyFlags & 0x2cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.loading
                        viewModelLoading = viewModel.getLoading();
                    }
                    updateLiveDataRegistration(2, viewModelLoading);


                    if (viewModelLoading != null) {
                        // read viewModel.loading.getValue()
                        viewModelLoadingGetValueBoolean = viewModelLoading.getValue();
                    }


                    // safeUnbox turns a null Boolean, from a missing view model or an unset
                    // LiveData, into false.
                    viewModelLoadingGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLoadingGetValueBoolean);
            }
        }
        // Listeners are attached only on a full rebind; they stay valid because each callback
        // looks up mHandler at click time.
        if ((dirtyFlags & 0x20L) != 0) {

            this.closeButton.setOnClickListener(mCallback3);
            this.saveButton.setOnClickListener(mCallback2);
            this.confirmText.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x2cL) != 0) {

            // saveButton's image follows the loading value, re-applied whenever loading, the view
            // model or a full rebind is flagged.
            com.dalnolin.mediakit.binding.ImageLoader.bindPlayImage(this.saveButton, viewModelLoadingGetValue);
        }
        if ((dirtyFlags & 0x2aL) != 0) {

            // With no view model, both text values stay null and are passed on as null.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitleText, viewModelTotalDurationGetValue);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleText, viewModelCurrentTimeGetValue);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        boolean handlerJavaLangObjectNull = false;
        // The handler is read once per click; a null handler makes the click a no-op.
        com.bratalia.subtitlesadded.activity.AddSubtitleActivity.EditorActions handler = mHandler;



        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {




            // Source 3 is closeButton (onEmptyClick), 1 is confirmText (onExportClick) and 2 is
            // saveButton (onPlayToggle), as wired in executeBindings.
            switch(sourceId) {
                case 3: {
                    handler.onEmptyClick(callbackArg_0);
                    break;
                }
                case 1: {
                    handler.onExportClick(callbackArg_0);
                    break;
                }
                case 2: {
                    handler.onPlayToggle(callbackArg_0);
                    break;
                }
            }
        }
    }
}
