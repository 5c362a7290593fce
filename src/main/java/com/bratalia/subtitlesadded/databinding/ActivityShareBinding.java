/*
 * Describes the share screen's binding: seven final view fields plus a bindable ShareViewModel and
 * ShareClickHandler. The constructor forwards the binding component, root and observed-field count
 * to ViewDataBinding, then stores those seven views. Both setters are abstract, so a subclass
 * decides how the two variables reach the views.
 */
package com.bratalia.subtitlesadded.databinding;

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
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.bratalia.subtitlesadded.activity.ShareActivity;
import com.bratalia.subtitlesadded.viewmodel.ShareViewModel;

public abstract class ActivityShareBinding extends ViewDataBinding {
    @NonNull
    public final Button shareButton;
    @NonNull
    public final TextView titleLabel;
    @NonNull
    public final ImageView backIcon;
    @NonNull
    public final ImageView closeIcon;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final CardView cardView;
    @NonNull
    public final TextView footerText;
    /**
     * Assigned through the subclass's setViewModel; no getter is declared in this class.
     */
    @Bindable
    public ShareViewModel mViewModel;
    /**
     * Click handler for the screen, assigned only through the abstract setHandler.
     */
    @Bindable
    public ShareActivity.ShareClickHandler mHandler;

    /**
     * Parameters arrive in the order a subclass passes its views; the seven assigned below become
     * fields.
     */
    public ActivityShareBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout container, AppBarLayout appBarLayout, Button shareButton, TextView titleLabel,
      ImageView backIcon, ImageView voArrow1, LinearLayout header, ImageView closeIcon,
      TextView messageText, TextView footerText, Toolbar toolbar, FrameLayout giphyRoot,
      CardView cardView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.shareButton = shareButton;
    this.titleLabel = titleLabel;
    this.backIcon = backIcon;
    this.closeIcon = closeIcon;
    this.messageText = messageText;
    this.cardView = cardView;
    this.footerText = footerText;
  }

  /**
   * Abstract so a subclass supplies how a new view model is applied to the views.
   */
  public abstract void setViewModel(@Nullable ShareViewModel mViewModel);

  /**
   * Abstract, like setViewModel, for the click handler.
   */
  public abstract void setHandler(@Nullable ShareActivity.ShareClickHandler mHandler);
}
