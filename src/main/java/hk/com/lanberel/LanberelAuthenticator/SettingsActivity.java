/*
 * Shows the preference screen defined by the preferences XML resource, inside the lifecycle of
 * TestablePreferenceActivity.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.os.Bundle;

import hk.com.lanberel.LanberelAuthenticator.testability.TestablePreferenceActivity;
import hk.com.lanberel.ccint.token1.R;

public class SettingsActivity extends TestablePreferenceActivity {
 
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    addPreferencesFromResource(R.xml.preferences);
  }
}
