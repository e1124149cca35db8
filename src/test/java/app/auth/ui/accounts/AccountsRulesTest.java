package app.auth.ui.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.auth.ui.AccountParams;
import app.auth.ui.Base32Codec;
import app.auth.ui.DecodingException;
import app.auth.ui.OtpGenerationException;
import app.auth.ui.OtpParams;
import app.auth.ui.OtpType;
import hk.com.lanberel.LanberelAuthenticator.CheckCodeActivity;
import hk.com.lanberel.LanberelAuthenticator.EnterKeyActivity;

/** The rules the account screens rest on: the codes, Base32, otpauth URIs and key validation. */
@RunWith(RobolectricTestRunner.class)
public class AccountsRulesTest {
    /** Base32 of the RFCs' key "12345678901234567890". */
    static final String RFC_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    public void hotpMatchesRfc4226() throws Exception {
        // RFC 4226's codes for counters 0 to 9, so the array index doubles as the counter.
        String[] codes = {"755224", "287082", "359152", "969429", "338314", "254676", "287922",
                "162583", "399871", "520489"};
        for (int counter = 0; counter < codes.length; counter++) {
            assertEquals(codes[counter], OtpParams.generate(RFC_KEY, counter));
        }
        // CheckCodeActivity's own generator must give the counter-0 code for this key.
        assertEquals(codes[0], CheckCodeActivity.generateOtp(RFC_KEY));
        // An empty key, and one holding '1', which lies outside the RFC 4648 alphabet, must throw
        // OtpGenerationException rather than return a code.
        for (String badKey : new String[] {"", "MZXW1"}) {
            try {
                OtpParams.generate(badKey, 0);
                fail(badKey);
            } catch (OtpGenerationException expected) {
            }
        }
    }

    @Test
    public void totpMatchesRfc6238() throws Exception {
        // The RFC's 8-digit SHA-1 codes, last 6 digits.
        long[] times = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < times.length; i++) {
            // The time step is seconds divided by 30, so 59 gives counter 1 and the code 287082,
            // the same code as counter 1 in the HOTP table.
            assertEquals(codes[i], OtpParams.generate(RFC_KEY, times[i] / 30));
        }
    }

    @Test
    public void base32FollowsRfc4648() throws Exception {
        String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
        // Encoding leaves out '=' padding: "f" gives "MY", not "MY======".
        String[] coded = {"", "MY", "MZXQ", "MZXW6", "MZXW6YQ", "MZXW6YTB", "MZXW6YTBOI"};
        for (int i = 0; i < plain.length; i++) {
            byte[] bytes = plain[i].getBytes(StandardCharsets.UTF_8);
            assertEquals(coded[i], Base32Codec.encode(bytes));
            assertArrayEquals(bytes, Base32Codec.decode(coded[i]));
        }
        assertEquals(RFC_KEY, Base32Codec.encode("12345678901234567890".getBytes(StandardCharsets.UTF_8)));
        // Decoding ignores letter case, hyphens, spaces and trailing '=' padding.
        assertArrayEquals(Base32Codec.decode("MZXW6YTBOI"), Base32Codec.decode("mzxw-6ytb oi======"));
        try {
            Base32Codec.decode("MZXW1");
            fail();
        } catch (DecodingException expected) {
        }
    }

    @Test
    public void otpauthUrisGiveTheAccount() {
        // The label path becomes the name with its '&&' kept, and the counter query parameter is
        // read as an Integer.
        AccountParams hotp = AccountParams.fromUri(Uri.parse("otpauth://hotp/A1&&S1?secret=MZXW6&counter=7"));
        assertEquals("A1&&S1", hotp.name);
        assertEquals("MZXW6", hotp.secret);
        assertEquals(OtpType.HOTP, hotp.type);
        assertEquals(Integer.valueOf(7), hotp.counter);
        // With no counter parameter the TOTP account gets 0, and an empty period falls back to 30.
        AccountParams totp = AccountParams.fromUri(Uri.parse("otpauth://totp/a?secret=MZXW6&period="));
        assertEquals(OtpType.TOTP, totp.type);
        assertEquals(Integer.valueOf(0), totp.counter);
        assertEquals(Integer.valueOf(30), totp.period);
    }

    @Test
    public void keysNeedTenBytesAndReadDigitsAsLetters() {
        EnterKeyActivity page = Robolectric.setupActivity(EnterKeyActivity.class);
        // Fifteen Base32 characters carry 75 bits, one short of ten bytes, so the key is refused;
        // sixteen carry exactly 80 bits.
        page.keyValueEdit.setText("JBSWY3DPEHPK3PX");
        assertFalse(page.validateKey(true));
        page.keyValueEdit.setText("JBSWY3DPEHPK3PXP");
        assertTrue(page.validateKey(true));
        page.keyValueEdit.setText("JBSWY3DPEHPK3P01");
        assertTrue(page.validateKey(true));
        page.keyValueEdit.setText("JBSWY3DPEHPK3P8P");
        assertFalse(page.validateKey(false));
    }
}
