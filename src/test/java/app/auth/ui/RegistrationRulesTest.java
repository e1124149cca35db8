/*
 * Checks the crypto and parsing helpers the registration steps rely on, using a local server stub
 * where the server's side is needed: Blowfish and AES round trips, the two-stage opening of the
 * registration token into a seed, the encrypted preference store, and the rule that picks an SMS
 * code out of message text. Each test is independent and checks only returned or stored values.
 */
package app.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lanberel.common.AppHelper;
import hk.com.lanberel.LanberelAuthenticator.LanberelRegistrationView;
import stubs.server.BrokerServerStub;

/** The ciphers, the token's two stages, the encrypted preferences and the SMS digits rule. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {
    @Test
    public void blowfishAndAesRoundTripWithTheServersCiphers() throws Exception {
        assertEquals("otp=1&site=CCINT", AppHelper.decryptBlowfish(BrokerServerStub.encryptBlowfish("otp=1&site=CCINT")));
        // Input that is not Base64 yields an empty string rather than an exception.
        assertEquals("", AppHelper.decryptBlowfish("not base64!"));
        assertEquals("seed", AesCipher.decrypt(BrokerServerStub.encryptAes("seed", "k1"), "k1"));
        assertEquals("seed", AesCipher.decrypt(AesCipher.encrypt("seed", "k1"), "k1"));
        // Empty ciphertext decrypts to an empty string.
        assertEquals("", AesCipher.decrypt("", "k1"));
    }

    @Test(expected = BadPaddingException.class)
    public void aesWithTheWrongKeyFails() throws Exception {
        // Ciphertext made under k1 cannot be opened under k2; the padding check fails, and that
        // exception is what passes the test.
        AesCipher.decrypt(AesCipher.encrypt("seed", "k1"), "k2");
    }

    @Test
    public void tokenDecryptsInTwoStagesToTheSeed() throws Exception {
        Map<String, String> q = new HashMap<>();
        q.put("site_id", "CCINT");
        q.put("client_acc", "A1");
        q.put("expiry_date", "29991231235959000");
        BrokerServerStub stub = new BrokerServerStub(0);
        JSONObject token = new JSONObject(stub.token(q));
        // Once the token JSON is in hand the stub is no longer needed, so it is stopped before the
        // decryption steps.
        stub.stop();
        // Stage one: sw_token under cipherSeedF opens to the registration id, a comma, and a
        // second ciphertext.
        String[] parts = AesCipher.decrypt(token.getString("sw_token"), AppHelper.cipherSeedF).split(",");
        assertEquals(token.getString("registration_id"), parts[0]);
        // Stage two: the key joins the registration id, the account and cipherSeedH with single
        // spaces, so for account A1 it reads "<id> A1 <cipherSeedH>".
        String seed = AesCipher.decrypt(parts[1], parts[0] + " A1 " + AppHelper.cipherSeedH);
        assertEquals(20, seed.length());
        assertEquals("A1", AesCipher.decrypt(token.getString("bio_account"), AppHelper.cipherSeedF));
    }

    @Test
    public void encryptedPreferencesRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        EncryptedPreferences prefs = new EncryptedPreferences(context);
        prefs.edit().putString("retry", "http://h/p?a=1&retry=true").commit();
        assertEquals("http://h/p?a=1&retry=true", prefs.getString("retry", null));
        // The raw store never holds the plain key name; the entry sits under encryptKey("retry"),
        // and its stored value differs from the plain URL.
        assertFalse(prefs.sharedPreferences.contains("retry"));
        assertNotEquals("http://h/p?a=1&retry=true", prefs.sharedPreferences.getString(EncryptedPreferences.encryptKey("retry"), null));
        assertEquals("x", prefs.decrypt(prefs.encrypt("x")));
        prefs.edit().remove("retry").commit();
        // Once the entry is removed, the caller's default comes back.
        assertEquals("gone", prefs.getString("retry", "gone"));
    }

    @Test
    public void extractDigitsTakesARunFollowedByASpaceOrTheEnd() {
        assertEquals("123456", LanberelRegistrationView.extractDigits(6, "Code 123456 is valid"));
        assertEquals("123456", LanberelRegistrationView.extractDigits(6, "123456 is the code"));
        assertEquals("123456", LanberelRegistrationView.extractDigits(6, "Code 123456"));
        // A period follows the run, not a space or the end, so there is no match.
        assertEquals("", LanberelRegistrationView.extractDigits(6, "Code 123456."));
        // The space splits the digits, so no run of six exists.
        assertEquals("", LanberelRegistrationView.extractDigits(6, "Code 12 3456 x"));
    }
}
