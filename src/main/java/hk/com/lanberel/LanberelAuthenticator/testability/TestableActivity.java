package hk.com.lanberel.LanberelAuthenticator.testability;

import android.app.Activity;

/**
 * The base of the app's screens that tests drive.
 */
public class TestableActivity extends Activity {
}
