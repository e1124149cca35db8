/*
 * Shows a six-digit check code for one stored account. onCreate reads the account name from the
 * launching intent, looks up its type, counter and secret in the shared account database, and
 * passes the secret to generateOtp. That static method runs HMAC-SHA1 over a zero counter and
 * truncates the digest, so the code depends only on the secret. A decoding or crypto failure is
 * shown as an error message in place of the code.
 */
package hk.com.lanberel.LanberelAuthenticator;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.auth.ui.AccountDatabase;
import app.auth.ui.Base32Codec;
import app.auth.ui.DecodingException;
import app.auth.ui.OtpParams;
import app.auth.ui.OtpType;

import hk.com.lanberel.ccint.token1.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import globals.AppGlobals;

public class CheckCodeActivity extends Activity {
  public TextView codeValueView;
 
  public TextView checkCodeView;
 
  public TextView counterView;
 
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
 
    setContentView(R.layout.check_code);
 
    codeValueView = findViewById(R.id.code_value);
    checkCodeView = findViewById(R.id.check_code);
    counterView = findViewById(R.id.counter_value);
 
    Bundle bundle = getIntent().getExtras();
    String user = bundle.getString("user");
 
    AccountDatabase accountDb = AppGlobals.getAccountDb();
    // The counter row is shown only for HOTP accounts and removed from the layout for every other
    // type, although generateOtp never reads the stored counter.
    if (accountDb.getType(user) == OtpType.HOTP) {
      counterView.setText(accountDb.getCounter(user).toString());
      findViewById(R.id.counter_area).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.counter_area).setVisibility(View.GONE);
    }
 
    String secret = accountDb.getSecret(user);
 
    String code = null, error = null;
    try {
    	code = generateOtp(secret);
    } catch (GeneralSecurityException e) {
      error = getString(R.string.general_security_exception);
    } catch (DecodingException e) {
      error = getString(R.string.decoding_exception);
    }
 
    // On failure the error text goes into the check view, and the method returns before code_area
    // is made visible, so no code is shown.
    if (error != null) {
      checkCodeView.setText(error);
      return;
    }
 
    codeValueView.setText(code);
 
    // The account name is HTML-escaped before being formatted into the HTML string, so a name
    // containing < or & is shown literally instead of being parsed as markup.
    Spanned html = Html.fromHtml(String.format(getString(R.string.check_code), TextUtils.htmlEncode(user)));
    checkCodeView.setText(html);
    checkCodeView.setVisibility(View.VISIBLE);
    findViewById(R.id.code_area).setVisibility(View.VISIBLE);
  }
 
  public static String generateOtp(String secret)
      throws DecodingException, InvalidKeyException, NoSuchAlgorithmException {
    // Number of digits of the one-time password
    int codeDigits = 6;
    
    byte[] keyBytes = Base32Codec.decode(secret);

    // The counter stays 0 and is written as 8 big-endian bytes, so the same secret always gives
    // the same code.
    long counter = 0;

    // Create a HMAC-SHA1 signing key from the shared key
    Mac mac = Mac.getInstance("HMACSHA1");
    mac.init(new SecretKeySpec(keyBytes, ""));

    // Create a digest of the counter value
    byte[] digest = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());

    // Select 4 bytes from the computed digest, starting at the offset specified by the computed digest's last byte
    int offset = digest[digest.length - 1] & 0xf;
    // The offset is 0 to 15 and an HMAC-SHA1 digest has 20 bytes, so at least 5 bytes follow the
    // offset and the 4-byte readInt below cannot run out of input.
    DataInputStream input =
        new DataInputStream(new ByteArrayInputStream(digest, offset, digest.length - offset));

    int finalCode;
    try {
      finalCode = input.readInt();
    } catch (IOException shouldBeImpossible) {
      throw new IllegalStateException(shouldBeImpossible);
    }

    // Drop the most significant bit of the selected value, then mod powerest(10,6digit) to get final pass code
    finalCode = (finalCode & 0x7FFFFFFF) % OtpParams.POWERS[codeDigits];

    // Left-pads with zeros to codeDigits characters; for example 4321 becomes 004321.
    String otpFormat = Integer.toString(finalCode);
    for (int i = otpFormat.length(); i < codeDigits; i++) {
    	otpFormat = '0' + otpFormat;
    }
    return otpFormat;
  }
}
