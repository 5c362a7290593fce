package com.bratalia.subtitlesadded;

/**
 * Holds one int constant per animation resource, the IDs that the platform's resource lookups and
 * the AnimationUtils.loadAnimation call accept. The values are fixed when the app is built, so
 * they can differ between builds; keep no stored copy of them outside the running app.
 */
public final class R$anim {

    /**
     * The private constructor blocks instances, since the class only carries static constants.
     */
    private R$anim() {
    }

    /**
     * These IDs rise by one from here in name order. The top byte, 0x7f, marks a resource of the
     * app package, and the next byte marks the anim type. Adding or removing a resource shifts
     * every later value.
     */
    public static final int abc_fade_in = 2130771968;
    public static final int abc_fade_out = 2130771969;
    public static final int abc_grow_fade_in_from_bottom = 2130771970;
    public static final int abc_popup_enter = 2130771971;
    public static final int abc_popup_exit = 2130771972;
    public static final int abc_shrink_fade_out_from_bottom = 2130771973;
    public static final int abc_slide_in_bottom = 2130771974;
    public static final int abc_slide_in_top = 2130771975;
    public static final int abc_slide_out_bottom = 2130771976;
    public static final int abc_slide_out_top = 2130771977;
    public static final int abc_tooltip_enter = 2130771978;
    public static final int abc_tooltip_exit = 2130771979;
    public static final int base_dialog_ios_in = 2130771980;
    public static final int base_dialog_ios_out = 2130771981;
    public static final int base_dialog_scale_in = 2130771982;
    public static final int base_dialog_scale_out = 2130771983;
    public static final int btn_checkbox_to_checked_box_inner_merged_animation = 2130771984;
    public static final int btn_checkbox_to_checked_box_outer_merged_animation = 2130771985;
    public static final int btn_checkbox_to_checked_icon_null_animation = 2130771986;
    public static final int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771987;
    public static final int btn_checkbox_to_unchecked_check_path_merged_animation = 2130771988;
    public static final int btn_checkbox_to_unchecked_icon_null_animation = 2130771989;
    public static final int btn_radio_to_off_mtrl_dot_group_animation = 2130771990;
    public static final int btn_radio_to_off_mtrl_ring_outer_animation = 2130771991;
    public static final int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130771992;
    public static final int btn_radio_to_on_mtrl_dot_group_animation = 2130771993;
    public static final int btn_radio_to_on_mtrl_ring_outer_animation = 2130771994;
    public static final int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130771995;
    public static final int design_bottom_sheet_slide_in = 2130771996;
    public static final int design_bottom_sheet_slide_out = 2130771997;
    public static final int design_snackbar_in = 2130771998;
    public static final int design_snackbar_out = 2130771999;
    public static final int fragment_fast_out_extra_slow_in = 2130772000;
    public static final int in_pop = 2130772001;
    public static final int ios_in = 2130772002;
    public static final int ios_out = 2130772003;
    public static final int mtrl_bottom_sheet_slide_in = 2130772004;
    public static final int mtrl_bottom_sheet_slide_out = 2130772005;
    public static final int mtrl_card_lowers_interpolator = 2130772006;
    public static final int out_pop = 2130772007;
    public static final int permissions_dialog_ios_in = 2130772008;
    public static final int permissions_dialog_ios_out = 2130772009;
    public static final int privacy_dialog_anim_in = 2130772010;
    public static final int privacy_dialog_anim_out = 2130772011;
    public static final int tt_dislike_animation_dismiss = 2130772012;
    public static final int tt_dislike_animation_show = 2130772013;
    public static final int tt_text_animation_x_in = 2130772014;
    public static final int tt_text_animation_y_in = 2130772015;
    public static final int tt_text_animation_y_out = 2130772016;
}
