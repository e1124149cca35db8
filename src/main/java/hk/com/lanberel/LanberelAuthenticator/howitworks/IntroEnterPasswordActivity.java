package hk.com.lanberel.LanberelAuthenticator.howitworks;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import hk.com.lanberel.ccint.token1.R;

/**
 * "How it works": how a typed key becomes an account's codes.
 */
public class IntroEnterPasswordActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setText(R.string.account_intro_text);
    setContentView(text);
  }
}
