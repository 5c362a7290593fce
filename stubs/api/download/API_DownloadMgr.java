package api.download;

import android.content.Context;

/** Stand-in for the maker's download manager SDK, which cannot be had: getInstance() answers null (not present). */
public class API_DownloadMgr {
  public static API_DownloadMgr getInstance() {
    return null;
  }

  public void addNewDownload(String url, String title, String filePath, String packageName, String iconUrl,
      boolean autoInstall, Object extra, DL_TYPE type, Context context) {
  }

  public enum DL_TYPE {
    Flash
  }
}
