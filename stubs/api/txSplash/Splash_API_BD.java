package api.txSplash;

import android.view.ViewGroup;

/** Stand-in for the Baidu splash ad SDK, which cannot be had: getInstance() answers null (SDK not present). */
public class Splash_API_BD {
  public static Splash_API_BD getInstance() {
    return null;
  }

  public void LoadSplash(ViewGroup container, String appId, String posId, SplashListener listener) {
  }

  public interface SplashListener {
    void onFailed(String msg);

    void onPresent();

    void onLpClosed();

    void onDismissed();

    void onClick();
  }
}
