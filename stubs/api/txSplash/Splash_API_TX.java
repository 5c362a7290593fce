package api.txSplash;

import android.view.ViewGroup;

/** Stand-in for the Tencent (GDT) splash ad SDK, which cannot be had: getInstance() answers null (SDK not present). */
public class Splash_API_TX {
  public static Splash_API_TX getInstance() {
    return null;
  }

  public void SplashTx(ViewGroup container, String posId, SplashListener listener) {
  }

  public interface SplashListener {
    void onLoaded();

    void onFailed(String code, String msg);

    void onDismissed();

    void onPresent();

    void onClick();
  }
}
