package app.auth.ui;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The code's parameters and its computation.
 */
public final class OtpParams {
    /** POWERS[n] is 10 to the n. */
    public static final int[] POWERS = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
            100000000, 1000000000};

    public static final int DIGITS = 6;

    /**
     * HOTP (RFC 4226, HMAC-SHA1) of the Base32 secret at counter, as DIGITS digits; a TOTP code is
     * this at the number of whole time steps since 1970 (RFC 6238).
     */
    public static String generate(String secret, long counter) throws OtpGenerationException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(Base32Codec.decode(secret), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0xf;
            int value = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % POWERS[DIGITS];
            return String.format("%0" + DIGITS + "d", value);
        } catch (GeneralSecurityException | DecodingException | IllegalArgumentException e) {
            // IllegalArgumentException: an empty key.
            throw new OtpGenerationException(e);
        }
    }
}
