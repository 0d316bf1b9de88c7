// Stand-in for the Android Support Library's AppCompatActivity, which no registry reachable here serves:
// MainActivity calls only what the framework's own Activity has.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
