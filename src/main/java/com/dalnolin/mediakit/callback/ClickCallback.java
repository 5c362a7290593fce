package com.dalnolin.mediakit.callback;

import android.view.View;

/** The per-module click listener the data-binding compiler generates: forwards a click with its source id. */
public final class ClickCallback implements View.OnClickListener {
  final Listener mListener;
  final int mSourceId;

  public ClickCallback(Listener listener, int sourceId) {
    mListener = listener;
    mSourceId = sourceId;
  }

  @Override
  public void onClick(View callbackArg_0) {
    // The stored source id is passed along, so one listener can tell which bound view was clicked.
    mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
  }

  public interface Listener {
    void _internalCallbackOnClick(int sourceId, View callbackArg_0);
  }
}
