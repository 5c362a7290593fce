/*
 * Describes the add-subtitle screen's binding: nine final fields hold the views it exposes, and
 * two bindable fields hold a view model and an EditorActions handler. The constructor passes the
 * binding component, root and observed-field count to ViewDataBinding, then stores the views. A
 * concrete subclass implements both setters and turns the two variables into text, image and click
 * updates.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.dalnolin.mediakit.render.gl.GlMergeVideoView;
import com.bratalia.subtitlesadded.activity.AddSubtitleActivity;
import com.bratalia.subtitlesadded.view.GestureExclusionView;
import com.bratalia.subtitlesadded.view.sub.SubPanelView;
import com.bratalia.subtitlesadded.view.sub.SubViewGroup;
import com.bratalia.subtitlesadded.viewmodel.AddSubViewModel;

public abstract class ActivityAddSubBinding extends ViewDataBinding {
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final GlMergeVideoView videoView;
    @NonNull
    public final TextView confirmText;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final ImageView saveButton;
    @NonNull
    public final SubPanelView subPanel;
    @NonNull
    public final SubViewGroup subtitleContainer;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final TextView titleText;
    /**
     * Read back by getViewModel and assigned only through the subclass's setViewModel, which also
     * marks bindings dirty, so writing this field directly would refresh no view.
     */
    @Bindable
    public AddSubViewModel mViewModel;
    /**
     * Receives the screen's click events; the subclass reads it at click time, so a null value
     * makes clicks do nothing.
     */
    @Bindable
    public AddSubtitleActivity.EditorActions mHandler;

    public ActivityAddSubBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar, GlMergeVideoView videoView, ImageView closeButton, ImageView saveButton,
      RelativeLayout topBar, TextView confirmText, SubViewGroup subtitleContainer,
      SubPanelView subPanel, GestureExclusionView gestureExclusionView, TextView subtitleText, TextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolbar = toolbar;
    this.videoView = videoView;
    this.confirmText = confirmText;
    this.closeButton = closeButton;
    this.saveButton = saveButton;
    this.subPanel = subPanel;
    this.subtitleContainer = subtitleContainer;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  /**
   * Abstract so the subclass can pair the assignment with a dirty bit and a rebind request.
   */
  public abstract void setViewModel(@Nullable AddSubViewModel mViewModel);

  @Nullable
  public AddSubViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Same pattern as setViewModel, for the click handler.
   */
  public abstract void setHandler(@Nullable AddSubtitleActivity.EditorActions mHandler);
}
