// Stand-in for the Android Support Library's ContextCompat, which no registry reachable here serves:
// the member MainActivity calls, handed on to the framework's own Context.
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
