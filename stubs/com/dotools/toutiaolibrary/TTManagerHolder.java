package com.dotools.toutiaolibrary;

import android.content.Context;

/** Stand-in for the Pangle (toutiao) ad SDK holder, which cannot be had: initialising does nothing. */
public class TTManagerHolder {
  public static void doInit(Context context, String appId, boolean debug) {
  }
}
