/*
 * Checks and requests go straight to the platform; the result handler splits permissions into
 * granted and denied lists, then calls the receiver's callbacks granted first, each only when its
 * list is non-empty.
 */
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's permission library (com.tools.permissions.library): checks and requests
 * through the platform's permission calls and hands the result to {@link DOPermissionsCallbacks}.
 */
public class DOPermissions {
  private static final DOPermissions INSTANCE = new DOPermissions();

  public static DOPermissions getInstance() {
    return INSTANCE;
  }

  public boolean hasPermissions(Context context, String... perms) {
    for (String perm : perms) {
      if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  public void requestPermissions(Activity activity, String rationale, int requestCode, String... perms) {
    ActivityCompat.requestPermissions(activity, perms, requestCode);
  }

  public void onRequestPermissionsResult(Object receiver, int requestCode, String[] permissions, int[] grantResults) {
    List<String> granted = new ArrayList<>();
    List<String> denied = new ArrayList<>();
    for (int i = 0; i < permissions.length; i++) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        granted.add(permissions[i]);
      } else {
        denied.add(permissions[i]);
      }
    }
    if (receiver instanceof DOPermissionsCallbacks) {
      DOPermissionsCallbacks callbacks = (DOPermissionsCallbacks) receiver;
      if (!granted.isEmpty()) {
        callbacks.onPermissionsGranted(requestCode, granted);
      }
      if (!denied.isEmpty()) {
        callbacks.onPermissionsDenied(requestCode, denied);
      }
    }
  }

  public interface DOPermissionsCallbacks {
    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
  }
}
