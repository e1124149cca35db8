/*
 * Stages preference writes through the underlying SharedPreferences' editor, passing every key
 * through EncryptedPreferences.encryptKey and every value through the preferences object's
 * encryptValue. Booleans, floats, ints and longs are first turned into strings, so every scalar is
 * stored with putString whatever its type. Nothing is written until apply or commit runs on the
 * wrapped editor.
 */
package app.auth.ui;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * EncryptedEditor class is a custom editor, which encrypts all keys and values.
 */
public final class EncryptedEditor implements SharedPreferences.Editor {
    /**
     * Obtained once in the constructor, so every put and remove on this object is staged in the
     * same batch that apply or commit writes.
     */
    public final SharedPreferences.Editor editor;
    public final EncryptedPreferences preferences;

    public EncryptedEditor(EncryptedPreferences preferences) {
        this.preferences = preferences;
        this.editor = this.preferences.sharedPreferences.edit();
    }

    /**
     * Writes asynchronously, while commit blocks and reports success.
     */
    @Override
    public void apply() {
        editor.apply();
    }

    @Override
    public SharedPreferences.Editor clear() {
        editor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        return editor.commit();
    }

    /**
     * For example, true is stored as the encrypted form of the string "true" under the encrypted
     * key, not as a boolean entry.
     */
    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        key = EncryptedPreferences.encryptKey(key);
        final String encryptedValue = this.preferences.encryptValue(Boolean.toString(value));

        editor.putString(key, encryptedValue);
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        key = EncryptedPreferences.encryptKey(key);
        final String encryptedValue = this.preferences.encryptValue(Float.toString(value));

        editor.putString(key, encryptedValue);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        key = EncryptedPreferences.encryptKey(key);
        final String encryptedValue = this.preferences.encryptValue(Integer.toString(value));

        editor.putString(key, encryptedValue);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        key = EncryptedPreferences.encryptKey(key);
        String encryptedValue = this.preferences.encryptValue(Long.toString(value));

        editor.putString(key, encryptedValue);
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        key = EncryptedPreferences.encryptKey(key);
        final String encryptedValue = this.preferences.encryptValue(value);

        editor.putString(key, encryptedValue);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        final Set<String> encryptedValues = new HashSet<>(values.size());
        for (String value : values) {
            final String encryptedValue = this.preferences.encryptValue(value);
            encryptedValues.add(encryptedValue);
        }

        key = EncryptedPreferences.encryptKey(key);
        editor.putStringSet(key, encryptedValues);
        return this;
    }

    /**
     * The key goes through the same encryptKey as the puts, so the entry removed is the one a put
     * under the same plain key wrote.
     */
    @Override
    public SharedPreferences.Editor remove(String key) {
        key = EncryptedPreferences.encryptKey(key);
        editor.remove(key);
        return this;
    }
}
