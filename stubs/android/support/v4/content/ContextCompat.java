// Stand-in for the Support Library's ContextCompat, not served here:
// the member MainActivity calls, handed on to the framework's own Context.
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {
  /**
   * Needs API 23; the library's version works on older levels.
   */
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
