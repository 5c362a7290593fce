/*
 * Turns a layout resource id and an inflated root view into the matching binding class for nine
 * layouts, and maps root tags and BR ids back to ids and names. getDataBinder looks up the
 * R.layout id in layoutCodes to get a local code from 1 to 9. It then checks that the root view's
 * tag names the same layout and builds the binding from that view. getLayoutId goes the other way
 * through LayoutIds, and convertBrIdToString reads BrIds. The tag strings in getDataBinder and in
 * LayoutIds must match, or a tag resolved by getLayoutId would fail the check in getDataBinder.
 */
package com.bratalia.subtitlesadded;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bratalia.subtitlesadded.databinding.ActivityAddSubBindingImpl;
import com.bratalia.subtitlesadded.databinding.ActivityMainBindingImpl;
import com.bratalia.subtitlesadded.databinding.ActivityShareBindingImpl;
import com.bratalia.subtitlesadded.databinding.ActivityVideoPlayBindingImpl;
import com.bratalia.subtitlesadded.databinding.ViewItemAnimationLayoutBindingImpl;
import com.bratalia.subtitlesadded.databinding.ViewItemColorLayoutBindingImpl;
import com.bratalia.subtitlesadded.databinding.ViewItemFontLayoutBindingImpl;
import com.bratalia.subtitlesadded.databinding.ViewItemSelectImgLayoutBindingImpl;
import com.bratalia.subtitlesadded.databinding.ViewItemVideoLayoutBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because layoutCodes.get returns 0 for a layout it does not hold, so a
   * code of 0 could not be told apart from a miss.
   */
  private static final int LAYOUT_ACTIVITYADDSUB = 1;

  private static final int LAYOUT_ACTIVITYMAIN = 2;

  private static final int LAYOUT_ACTIVITYSHARE = 3;

  private static final int LAYOUT_ACTIVITYVIDEOPLAY = 4;

  private static final int LAYOUT_VIEWITEMANIMATIONLAYOUT = 5;

  private static final int LAYOUT_VIEWITEMCOLORLAYOUT = 6;

  private static final int LAYOUT_VIEWITEMFONTLAYOUT = 7;

  private static final int LAYOUT_VIEWITEMSELECTIMGLAYOUT = 8;

  private static final int LAYOUT_VIEWITEMVIDEOLAYOUT = 9;

  /**
   * Sized for the nine entries added in the static block below. Each R.layout id must map to a
   * distinct code, or the switch would check the wrong layout's tag.
   */
  public static final SparseIntArray layoutCodes = new SparseIntArray(9);

  static {
    layoutCodes.put(R.layout.activity_add_sub, LAYOUT_ACTIVITYADDSUB);
    layoutCodes.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    layoutCodes.put(R.layout.activity_share, LAYOUT_ACTIVITYSHARE);
    layoutCodes.put(R.layout.activity_video_play, LAYOUT_ACTIVITYVIDEOPLAY);
    layoutCodes.put(R.layout.view_item_animation_layout, LAYOUT_VIEWITEMANIMATIONLAYOUT);
    layoutCodes.put(R.layout.view_item_color_layout, LAYOUT_VIEWITEMCOLORLAYOUT);
    layoutCodes.put(R.layout.view_item_font_layout, LAYOUT_VIEWITEMFONTLAYOUT);
    layoutCodes.put(R.layout.view_item_select_img_layout, LAYOUT_VIEWITEMSELECTIMGLAYOUT);
    layoutCodes.put(R.layout.view_item_video_layout, LAYOUT_VIEWITEMVIDEOLAYOUT);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The base-adapter and com.bratalia.base mappers are consulted for layouts that this table does
    // not hold.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.bratalia.base.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = layoutCodes.get(layoutId);
    // A layout not in the table gives 0 and falls through to return null without reading the tag.
    if(localizedLayoutId > 0) {
      // The root view's tag must name its layout; a view with no tag cannot be matched, so a
      // RuntimeException is thrown.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYADDSUB: {
          // equals is called on the literal, so a non-String tag simply fails the match. For
          // example, a view for R.layout.activity_add_sub gets code 1 and needs the tag
          // "layout/activity_add_sub_0"; any other tag throws IllegalArgumentException naming the
          // received tag.
          if ("layout/activity_add_sub_0".equals(tag)) {
            return new ActivityAddSubBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_add_sub is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYMAIN: {
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYSHARE: {
          if ("layout/activity_share_0".equals(tag)) {
            return new ActivityShareBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_share is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVIDEOPLAY: {
          if ("layout/activity_video_play_0".equals(tag)) {
            return new ActivityVideoPlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_video_play is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWITEMANIMATIONLAYOUT: {
          if ("layout/view_item_animation_layout_0".equals(tag)) {
            return new ViewItemAnimationLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_item_animation_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWITEMCOLORLAYOUT: {
          if ("layout/view_item_color_layout_0".equals(tag)) {
            return new ViewItemColorLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_item_color_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWITEMFONTLAYOUT: {
          if ("layout/view_item_font_layout_0".equals(tag)) {
            return new ViewItemFontLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_item_font_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_VIEWITEMSELECTIMGLAYOUT: {
          if ("layout/view_item_select_img_layout_0".equals(tag)) {
            return new ViewItemSelectImgLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_item_select_img_layout is invalid. Received: " + tag);
        }
        // Every case follows the same pattern: only the exact "_0" tag for that layout is
        // accepted.
        case  LAYOUT_VIEWITEMVIDEOLAYOUT: {
          if ("layout/view_item_video_layout_0".equals(tag)) {
            return new ViewItemVideoLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for view_item_video_layout is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutCodes.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No case handles a layout here, so a known layout with a tagged first view still returns
      // null, while an untagged first view throws.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0, the same result as a tag that is not in the map.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIds.layoutIdMap.get(tag);
    // Example: "layout/activity_main_0" gives R.layout.activity_main, while a tag not in
    // layoutIdMap gives 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = BrIds.brNames.get(localId);
    // Returns null for an id with no entry in brNames.
    return tmpVal;
  }

  public static class BrIds {
    /**
     * The capacity of 6 matches the six names put below.
     */
    public static final SparseArray<String> brNames = new SparseArray<String>(6);
    static {
      brNames.put(BR._all, "_all");
      brNames.put(BR.clickProxy, "clickProxy");
      brNames.put(BR.info, "info");
      brNames.put(BR.share_viewmodel, "share_viewmodel");
      brNames.put(BR.size, "size");
      brNames.put(BR.vm, "vm");
    }
  }

  public static class LayoutIds {
    /**
     * Keys are the same tag strings checked in getDataBinder, each mapped to its R.layout id.
     * Changing a tag in one place without the other makes getDataBinder throw for that layout.
     */
    public static final HashMap<String, Integer> layoutIdMap = new HashMap<String, Integer>(9);
    static {
      layoutIdMap.put("layout/activity_add_sub_0", R.layout.activity_add_sub);
      layoutIdMap.put("layout/activity_main_0", R.layout.activity_main);
      layoutIdMap.put("layout/activity_share_0", R.layout.activity_share);
      layoutIdMap.put("layout/activity_video_play_0", R.layout.activity_video_play);
      layoutIdMap.put("layout/view_item_animation_layout_0", R.layout.view_item_animation_layout);
      layoutIdMap.put("layout/view_item_color_layout_0", R.layout.view_item_color_layout);
      layoutIdMap.put("layout/view_item_font_layout_0", R.layout.view_item_font_layout);
      layoutIdMap.put("layout/view_item_select_img_layout_0", R.layout.view_item_select_img_layout);
      layoutIdMap.put("layout/view_item_video_layout_0", R.layout.view_item_video_layout);
    }
  }
}
