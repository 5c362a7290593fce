package com.bratalia.subtitlesadded;

/** Variable ids of the bound layouts; the *BindingImpl setVariable methods compare against these numbers. */
public class BR {
  /**
   * Zero means every variable; the other ids must stay distinct.
   */
  public static final int _all = 0;

  public static final int clickProxy = 1;

  public static final int info = 2;

  public static final int share_viewmodel = 3;

  public static final int size = 4;

  public static final int vm = 5;
}
