package api.webview;

import android.content.Context;

/** Stand-in for the maker's in-app web view SDK, which cannot be had: getInstance() answers null (not present). */
public class API_WebView {
  public static API_WebView getInstance() {
    return null;
  }

  public void startWebViewActivity(Context context, String url) {
  }
}
