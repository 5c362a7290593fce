/*
 * Describes the main screen's binding: six final view fields, a bindable selected count and a
 * bindable ToolbarActions handler. The constructor hands the binding component, root and
 * observed-field count to ViewDataBinding, then stores the views. The subclass implements both
 * setters, so a change marks bindings dirty and asks for a rebind.
 */
package com.bratalia.subtitlesadded.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bratalia.subtitlesadded.activity.MainActivity;

public abstract class ActivityMainBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout footerLayout;
    @NonNull
    public final TabLayout tabLayout;
    @NonNull
    public final RecyclerView mainList;
    @NonNull
    public final LinearLayout emptyContainer;
    @NonNull
    public final RecyclerView sideList;
    @NonNull
    public final ViewPager viewPager;
    /**
     * Boxed, so it may be null; the subclass treats null like zero when it decides the selection
     * state.
     */
    @Bindable
    public Integer mSelectedCount;
    /**
     * Target of the screen's clicks, read by the subclass at the moment a click happens.
     */
    @Bindable
    public MainActivity.ToolbarActions mHandler;

    public ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Toolbar toolbar, ImageView iconView, RecyclerView mainList, LinearLayout emptyContainer,
      RelativeLayout footerLayout, TabLayout tabLayout, RecyclerView sideList,
      ViewPager pager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.footerLayout = footerLayout;
    this.tabLayout = tabLayout;
    this.mainList = mainList;
    this.emptyContainer = emptyContainer;
    this.sideList = sideList;
    this.viewPager = pager;
  }

  @Nullable
  public Integer getSelectedCount() {
    return mSelectedCount;
  }

  /**
   * Abstract so the subclass can record a dirty bit along with the value.
   */
  public abstract void setSelectedCount(@Nullable Integer selectedCount);

  public abstract void setHandler(@Nullable MainActivity.ToolbarActions handler);
}
