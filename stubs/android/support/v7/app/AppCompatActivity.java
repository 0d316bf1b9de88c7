// Stand-in for the Support Library's AppCompatActivity, not served here:
// MainActivity calls only what the framework's own Activity has.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty, unlike the library class, which adds setSupportActionBar and the AppCompat delegate.
 */
public class AppCompatActivity extends Activity {
}
