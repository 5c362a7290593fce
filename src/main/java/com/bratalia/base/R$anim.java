package com.bratalia.base;

/**
 * Animation resource ids for the base dialogs; the values are fixed at build time and must not be
 * edited by hand.
 */
public final class R$anim {
  public static final int base_dialog_ios_in = 0x7f01000c;

  public static final int base_dialog_ios_out = 0x7f01000d;

  public static final int base_dialog_scale_in = 0x7f01000e;

  public static final int base_dialog_scale_out = 0x7f01000f;

  private R$anim() {}
}
