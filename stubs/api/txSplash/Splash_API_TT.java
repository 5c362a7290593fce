package api.txSplash;

import android.content.Context;
import android.view.View;

/** Stand-in for the Pangle (toutiao) splash ad SDK, which cannot be had: getInstance() answers null (SDK not present). */
public class Splash_API_TT {
  public static Splash_API_TT getInstance() {
    return null;
  }

  public void LoadSplash(Context context, String appId, String posId, int width, int height, int option,
      SplashListener listener) {
  }

  public interface SplashListener {
    void onTimeout();

    void onLoaded(View view);

    void onError(int code, String msg);

    void onTimeOver();

    void onClicked(View view, int type);

    void onSkip();

    void onShow(View view, int type);
  }
}
