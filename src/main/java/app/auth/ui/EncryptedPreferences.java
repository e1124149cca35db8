package app.auth.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Preferences whose keys are hashed (SHA-256, Base64) and whose values are AES-encrypted
 * (AesCipher) with a key bound to the app's package. EncryptedEditor writes them.
 */
public final class EncryptedPreferences implements SharedPreferences {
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

    private String read(String key) {
        final String stored = sharedPreferences.getString(encryptKey(key), null);
        return stored == null ? null : decrypt(stored);
    }

    /** The stored keys stay hashed; the values are decrypted. */
    @Override
    public Map<String, ?> getAll() {
        final Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String)
                all.put(entry.getKey(), decrypt((String) entry.getValue()));
            else if (entry.getValue() instanceof Set)
                all.put(entry.getKey(), decryptSet((Set<String>) entry.getValue()));
        }
        return all;
    }

    private Set<String> decryptSet(Set<String> values) {
        final Set<String> plain = new HashSet<>(values.size());
        for (String value : values)
            plain.add(decrypt(value));
        return plain;
    }

    @Override
    public String getString(String key, String defValue) {
        final String value = read(key);
        return value == null ? defValue : value;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        final Set<String> stored = sharedPreferences.getStringSet(encryptKey(key), null);
        return stored == null ? defValues : decryptSet(stored);
    }

    @Override
    public int getInt(String key, int defValue) {
        final String value = read(key);
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public long getLong(String key, long defValue) {
        final String value = read(key);
        return value == null ? defValue : Long.parseLong(value);
    }

    @Override
    public float getFloat(String key, float defValue) {
        final String value = read(key);
        return value == null ? defValue : Float.parseFloat(value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        final String value = read(key);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public boolean contains(String key) {
        return sharedPreferences.contains(encryptKey(key));
    }

    @Override
    public EncryptedEditor edit() {
        return new EncryptedEditor(this);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
