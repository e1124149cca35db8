package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.lanberel.ccint.token1.R;

/**
 * Two ways to add an account: type its key (EnterKeyActivity), or scan its QR code on the main
 * screen (started again with the action "scanQRcode").
 */
public class AddOtherAccountActivity extends Activity implements View.OnClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_other_account);
    findViewById(R.id.enter_key_item).setOnClickListener(this);
    findViewById(R.id.scan_barcode).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.enter_key_item) {
      startActivity(new Intent(this, EnterKeyActivity.class));
    } else {
      startActivity(new Intent(this, LanberelFragmentMainActivity.class).setAction("scanQRcode")
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();
    }
  }
}
