/*
 * Binds the share screen layout to a ShareViewModel and a ShareActivity.ShareClickHandler, and
 * tracks pending work in the mDirtyFlags bitmask. Setting either variable, or a change in one of
 * the three observed LiveData fields, ORs a bit into the mask and requests a rebind.
 * executeBindings then takes and clears the mask under the object lock and refreshes only the
 * views whose bits are set. Four ClickCallback instances, created once in the constructor with
 * source ids 1 to 4, route clicks into _internalCallbackOnClick, which forwards each click to the
 * handler set at that moment. invalidateAll sets the full-rebind bit, which re-registers the
 * LiveData observers and attaches the click listeners.
 */
package com.bratalia.subtitlesadded.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalnolin.mediakit.callback.ClickCallback;
import com.dalnolin.mediakit.binding.ImageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.bratalia.subtitlesadded.activity.ShareActivity;
import com.bratalia.subtitlesadded.viewmodel.ShareViewModel;

/**
 * Implements ClickCallback.Listener so that each click callback can call back into this binding
 * with its source id.
 */
public class ActivityShareBindingImpl extends ActivityShareBinding implements ClickCallback.Listener {

    /**
     * Null, so mapBindings is told the layout has no included layouts.
     */
    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Keys resolved by mapBindings into slots 8 to 13 of the bindings array; the static block
     * fills it.
     */
    @Nullable
    public static final SparseIntArray sViewsWithIds;
    @NonNull
    public final ConstraintLayout rootLayout;
    /**
     * Each listener is a ClickCallback that carries its source id (One is 1 through Four is 4),
     * and that id, not the field, picks which handler method runs.
     */
    @Nullable
    public final View.OnClickListener clickListenerOne;
    @Nullable
    public final View.OnClickListener clickListenerFour;
    @Nullable
    public final View.OnClickListener clickListenerTwo;
    @Nullable
    public final View.OnClickListener clickListenerThree;
    // Bits 0-2: live data fields, bit 3: view model, bit 4: click handler, bit 5: full rebind
    public long mDirtyFlags;

    public ActivityShareBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps 14 views, so every index the next constructor reads must lie in 0 to 13.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    public ActivityShareBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 passed here is the local field count, matching slots 0 to 2 used by onFieldChange
        // and updateLiveDataRegistration.
        super(bindingComponent, root, 3, (LinearLayout) bindings[10], (AppBarLayout) bindings[8], (Button) bindings[7], (TextView) bindings[4], (ImageView) bindings[3], (ImageView) bindings[12], (LinearLayout) bindings[11], (ImageView) bindings[6], (TextView) bindings[5], (TextView) bindings[1], (Toolbar) bindings[9], (FrameLayout) bindings[13], (CardView) bindings[2]);
        // -1 marks every bit dirty until invalidateAll narrows the mask to the full-rebind bit.
        this.mDirtyFlags = -1L;

        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clears the tags that mapBindings read, now that the views are held in fields.
        this.rootLayout.setTag(null);
        this.shareButton.setTag(null);
        this.titleLabel.setTag(null);
        this.backIcon.setTag(null);
        this.closeIcon.setTag(null);
        this.messageText.setTag(null);
        this.footerText.setTag(null);
        this.cardView.setTag(null);
        // Tags root with this binding so the binding can later be found from the view.
        this.setRootTag(root);
        // Ids 1 to 4 are the cases switched on in _internalCallbackOnClick; executeBindings
        // decides which view gets which listener.
        this.clickListenerTwo = new ClickCallback(this, 2);
        this.clickListenerFour = new ClickCallback(this, 4);
        this.clickListenerThree = new ClickCallback(this, 3);
        this.clickListenerOne = new ClickCallback(this, 1);

        // Runs last, after every view field is set, so the first rebind finds nothing null.
        this.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until executeBindings clears the mask.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the mask instead of ORing into it; 32 alone passes every test in
            // executeBindings because 47, 41, 42, 44 and 32 all contain it.
            this.mDirtyFlags = 32L;
        }

        this.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration: 0 for the name, 1 for the
        // uri, 2 for the path.
        switch (localFieldId) {
            case 0:
                return this.onPrimaryTextChanged((MutableLiveData) object, fieldId);
            case 1:
                return this.onSecondaryTextChanged((MutableLiveData) object, fieldId);
            case 2:
                return this.onTertiaryTextChanged((MutableLiveData) object, fieldId);
            default:
                // No other slot is registered, so no rebind is requested.
                return false;
        }
    }

    /**
     * Only fieldId 0 sets bit 0, and returning true lets the base class schedule a rebind.
     */
    public final boolean onPrimaryTextChanged(MutableLiveData<String> localFieldId, int object) {
        if (object == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern as onPrimaryTextChanged, but sets bit 1 (value 2).
     */
    public final boolean onSecondaryTextChanged(MutableLiveData<String> localFieldId, int object) {
        if (object == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Same pattern, but sets bit 2 (value 4).
     */
    public final boolean onTertiaryTextChanged(MutableLiveData<String> localFieldId, int object) {
        if (object == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Any id other than 3 or 1 returns false and changes nothing.
        if (3 == variableId) {
            this.setViewModel((ShareViewModel) variable);
        } else if (1 == variableId) {
            this.setHandler((ShareActivity.ShareClickHandler) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ShareViewModel viewModel) {
        // Stored before the flag is set, because executeBindings reads mViewModel after clearing
        // the flags. Bit 3 (8) is in 41, 42 and 44, so all three LiveData are read again and
        // registered again.
        this.mViewModel = viewModel;
        synchronized (this) {
            this.mDirtyFlags |= 8L;
        }

        // Notifies with variable id 3, the id that setVariable routes here, and then schedules a
        // rebind.
        this.notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setHandler(@Nullable ShareActivity.ShareClickHandler actionHandler) {
        this.mHandler = actionHandler;
        synchronized (this) {
            // Bit 4 (16) is not tested in executeBindings; the click callbacks read this.mHandler
            // at click time, so no rebind work is needed.
            this.mDirtyFlags |= 16L;
        }

        // Uses variable id 1, the same id that setVariable routes to setHandler.
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0L;
        synchronized (this) {
            // Taking and clearing the mask under the lock means a change that arrives during the
            // rebind sets new bits and causes another pass, so it is not lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        String footerTextValue = null;
        String secondaryTextValue = null;
        String primaryTextValue = null;
        ShareViewModel viewModel = this.mViewModel;

        LiveData liveData;
        // 47 is 32|8|4|2|1: full rebind, the view model, or any of the three LiveData bits.
        if ((dirtyFlags & 47L) != 0L) {
            // 41 is 32|8|1. For example, when only the name changes the flags are 1, so this block
            // runs and the 42 and 44 blocks are skipped.
            if ((dirtyFlags & 41L) != 0L) {
                liveData = viewModel != null ? viewModel.getName() : null;
                // Re-registering slot 0, even with null, moves the observer to the current model's
                // LiveData, so a replaced model no longer triggers this binding.
                this.updateLiveDataRegistration(0, liveData);
                if (liveData != null) {
                    // Stays null when the model or its LiveData is null.
                    primaryTextValue = (String) liveData.getValue();
                }
            }

            if ((dirtyFlags & 42L) != 0L) {
                liveData = viewModel != null ? viewModel.getUri() : null;
                this.updateLiveDataRegistration(1, liveData);
                if (liveData != null) {
                    secondaryTextValue = (String) liveData.getValue();
                }
            }

            if ((dirtyFlags & 44L) != 0L) {
                liveData = viewModel != null ? viewModel.getPath() : null;
                this.updateLiveDataRegistration(2, liveData);
                if (liveData != null) {
                    footerTextValue = (String) liveData.getValue();
                }
            }
        }

        // Listeners are attached only on a full rebind because the ClickCallback objects never
        // change.
        if ((dirtyFlags & 32L) != 0L) {
            // shareButton goes to case 4 (share), closeIcon to 3 (back), footerText to 1 (rename)
            // and cardView to 2 (play).
            this.shareButton.setOnClickListener(this.clickListenerFour);
            this.closeIcon.setOnClickListener(this.clickListenerThree);
            this.footerText.setOnClickListener(this.clickListenerOne);
            this.cardView.setOnClickListener(this.clickListenerTwo);
        }

        if ((dirtyFlags & 41L) != 0L) {
            // Uses the same mask as the read above, so when only other bits are set the null
            // default is never written over the title.
            TextViewBindingAdapter.setText(this.titleLabel, primaryTextValue);
        }

        if ((dirtyFlags & 44L) != 0L) {
            // The path value is passed to ImageLoader as the image source for backIcon,
            // and may be null.
            ImageLoader.bindCenterCropUrl(this.backIcon, footerTextValue);
        }

        if ((dirtyFlags & 42L) != 0L) {
            TextViewBindingAdapter.setText(this.messageText, secondaryTextValue);
        }

    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg) {
        // Each case reads mHandler when the click happens and does nothing if it is null.
        boolean hasHandler = false;
        ShareActivity.ShareClickHandler clickHandler;
        switch (sourceId) {
            case 1:
                clickHandler = this.mHandler;
                hasHandler = clickHandler != null;
                if (hasHandler) {
                    clickHandler.onRenameClick(callbackArg);
                }
                break;
            case 2:
                clickHandler = this.mHandler;
                if (clickHandler != null) {
                    hasHandler = true;
                }

                if (hasHandler) {
                    clickHandler.onPlayClick(callbackArg);
                }
                break;
            case 3:
                clickHandler = this.mHandler;
                if (clickHandler != null) {
                    hasHandler = true;
                }

                if (hasHandler) {
                    clickHandler.onBackClick(callbackArg);
                }
                break;
            case 4:
                clickHandler = this.mHandler;
                if (clickHandler != null) {
                    hasHandler = true;
                }

                if (hasHandler) {
                    clickHandler.onShareClick(callbackArg);
                }
        }

    }

    static {
        // No included layouts.
        sIncludes = null;

        SparseIntArray sparseIntArray;
        // Values 8 to 13 are the slots the constructor casts; for example, slot 8 becomes an
        // AppBarLayout and slot 13 a FrameLayout.
        sViewsWithIds = sparseIntArray = new SparseIntArray();
        sparseIntArray.put(2131362310, 8);
        sparseIntArray.put(2131362318, 9);
        sparseIntArray.put(2131362117, 10);
        sparseIntArray.put(2131362314, 11);
        sparseIntArray.put(2131362313, 12);
        sparseIntArray.put(2131362319, 13);
    }
}
