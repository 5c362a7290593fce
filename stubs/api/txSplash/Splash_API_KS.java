package api.txSplash;

import android.view.ViewGroup;

/** Stand-in for the Kuaishou splash ad SDK, which cannot be had: getInstance() answers null (SDK not present). */
public class Splash_API_KS {
  public static Splash_API_KS getInstance() {
    return null;
  }

  public void loadSplashKS(ViewGroup container, long posId, SplashListener listener) {
  }

  public interface SplashListener {
    void onLoaded();

    void onFailed(int code, String msg);

    void onPresent();

    void onDismissed();

    void onClick();

    void onSkipped();

    void onDownloadTipsDismiss();

    void onDownloadTipsShow();

    void onDownloadTipsCancel();
  }
}
