package app.auth.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Preferences whose keys are hashed (SHA-256, Base64) and whose values are AES-encrypted
 * (AesCipher) with a key bound to the app's package. EncryptedEditor writes them.
 */
public final class EncryptedPreferences {
    public static final String fileName = "secure_prefs";

    public final SharedPreferences sharedPreferences;
    public final String secret;

    public EncryptedPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.secret = context.getPackageName() + "/EncryptedPreferences";
    }

    public String encrypt(String text) {
        try {
            return AesCipher.encrypt(text, secret);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reverse of encrypt; a text that does not decrypt gives null. */
    public String decrypt(String text) {
        try {
            return AesCipher.decrypt(text, secret);
        } catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Null stays null, so a put of null still stores "no value". */
    public String encryptValue(String value) {
        return value == null ? null : encrypt(value);
    }

    /** The same key always gives the same stored key. */
    public static String encryptKey(String key) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value stored under key, decrypted; defValue when there is none. */
    public String getString(String key, String defValue) {
        final String stored = sharedPreferences.getString(encryptKey(key), null);
        return stored == null ? defValue : decrypt(stored);
    }

    public EncryptedEditor edit() {
        return new EncryptedEditor(this);
    }
}
