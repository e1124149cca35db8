/*
 * Encrypts and decrypts text as Base64 cipher text, both directions taking their Cipher from init.
 * Because the key text is hashed the same way each time and the IV never changes, one text under
 * one key always encrypts to the same Base64 string.
 */
package app.auth.ui;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The token cipher shared with the token servers: AES/CBC/PKCS5 with a zero IV, the key being
 * the SHA-256 of the key text (UTF-8), the cipher text in Base64.
 */
public final class AesCipher {

    /** An empty text (a missing field) decrypts to an empty text. */
    public static String decrypt(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        // A null text also gives "", not an exception.
        if (text == null || text.isEmpty())
            return "";
        final Cipher cipher = init(Cipher.DECRYPT_MODE, key);
        // trim drops whitespace around the Base64 first. Text that is not Base64 throws the
        // unchecked IllegalArgumentException, which EncryptedPreferences.decrypt catches. A wrong
        // key usually shows up as BadPaddingException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), "UTF-8");
    }

    public static String encrypt(String text, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        final Cipher cipher = init(Cipher.ENCRYPT_MODE, key);
        // A null text throws NullPointerException here; only decrypt treats null as empty.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
    }

    private static Cipher init(int mode, String key) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // SHA-256 gives 32 bytes, so the cipher runs AES with a 256-bit key whatever the key
        // text's length.
        final byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a fresh 16-byte array, all zero, the same for every call. Decrypt only works
        // when encrypt used the same IV.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
