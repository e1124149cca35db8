package hk.com.lanberel.LanberelAuthenticator.testability;

import android.preference.PreferenceActivity;

/**
 * The base of the app's preference screens that tests drive.
 */
public class TestablePreferenceActivity extends PreferenceActivity {
}
