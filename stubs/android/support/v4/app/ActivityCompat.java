// Stand-in for the Support Library's ActivityCompat, not served here:
// the members MainActivity calls, handed on to the framework's own Activity.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {
  /**
   * Unlike the Support Library, which answers by itself below API 23, this always calls the
   * framework.
   */
  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    activity.requestPermissions(permissions, requestCode);
  }
}
