package com.bratalia.subtitlesadded;

/**
 * Holds bool resource IDs, which are read with getBoolean.
 */
public final class R$bool {

    private R$bool() {
    }

    /**
     * The value read can depend on the device configuration.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_config_actionMenuItemAllCaps = 2131034113;
    public static final int mtrl_btn_textappearance_all_caps = 2131034114;

}
