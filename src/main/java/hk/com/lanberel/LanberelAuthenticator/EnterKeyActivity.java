package hk.com.lanberel.LanberelAuthenticator;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.auth.ui.Base32Codec;
import app.auth.ui.DecodingException;
import app.auth.ui.OtpType;

import hk.com.lanberel.LanberelAuthenticator.wizard.WizardPageActivity;
import hk.com.lanberel.ccint.token1.R;

import java.io.Serializable;

public class EnterKeyActivity extends WizardPageActivity<Serializable> implements TextWatcher {
  public EditText keyValueEdit;
  public EditText accountNameEdit;
  public Spinner typeSpinner;
 
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    setPageContentView(R.layout.enter_key);
 
    keyValueEdit = findViewById(R.id.key_value);
    accountNameEdit = findViewById(R.id.account_name);
    typeSpinner = findViewById(R.id.type_choice);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
        R.array.type, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(adapter);
 
    keyValueEdit.addTextChangedListener(this);
 
    rightButton.setText(R.string.enter_key_page_add_button);
  }
 
  @Override
  public final void submitKey() {
    // Spinner position 0 means TOTP; every other position is treated as HOTP.
    OtpType type = typeSpinner.getSelectedItemPosition() == 0 ? OtpType.TOTP
        : OtpType.HOTP;
 
    if (validateKey(true)) {
      AuthenticatorActivity.saveSecret(EnterKeyActivity.this, accountNameEdit.getText()
          .toString(), keyValueEdit.getText().toString().replace('1', 'I').replace(
          '0', 'O'), null, type, 0);
 
      Intent intent = new Intent(this, AuthenticatorActivity.class);
      // CLEAR_TOP brings back a running AuthenticatorActivity and closes activities above it, and
      // finish removes this page as well.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }
 
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
 
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }
 
  @Override
  public final void afterTextChanged(Editable s) {
    validateKey(false);
  }
 
  public final boolean validateKey(boolean submitting) {
    String keyText = keyValueEdit.getText()
        .toString().replace('1', 'I').replace('0', 'O');
 
    String error = null;
    try {
      int keyLength = Base32Codec.decode(keyText).length;
      // A key that decodes to fewer than 10 bytes is rejected in both modes, but while typing the
      // error is cleared rather than shown, so a half-typed key is not flagged; an undecodable
      // character is flagged at once.
      if (keyLength < 10) {
        error = submitting ? getString(R.string.enter_key_too_short) : null;
        keyValueEdit.setError(error);
        return false;
      }
      keyValueEdit.setError(null);
    } catch (DecodingException e) {
      error = getString(R.string.enter_key_illegal_char);
      keyValueEdit.setError(error);
      return false;
    }
    return true;
  }
}
