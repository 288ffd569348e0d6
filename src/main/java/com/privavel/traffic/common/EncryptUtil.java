/*
 * Encrypts and decrypts strings with AES-128 in CBC mode through one shared instance. The key is
 * the first 16 bytes of the SHA-256 digest of the package name, so it is the same on every run and
 * values written earlier still decrypt. encrypt puts a fresh random IV in front of the cipher text
 * and Base64-encodes the whole. decrypt splits it back at the same 16-byte mark.
 */
package com.privavel.traffic.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored values. The key is derived from the app's package name; each value gets
 * its own random IV, stored in front of the cipher text, and the whole is kept as Base64 text.
 */
public class EncryptUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static EncryptUtil instance;

    private final SecretKeySpec mKey;
    private final SecureRandom mRandom = new SecureRandom();

    private EncryptUtil(Context context) {
        byte[] key;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes(UTF8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mKey = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
    }

    /**
     * The first caller's application context fixes the key; contexts passed later are ignored.
     */
    public static synchronized EncryptUtil getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptUtil(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A null value stays null.
     */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            // A new Cipher is made per call, since Cipher objects keep state and are not safe to
            // share across threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // The output is the IV followed by the cipher text. For example, "abc" pads to one
            // 16-byte block, giving 32 bytes and 44 Base64 characters. The random IV makes each
            // result different for the same input.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives null for null, and for text that does not decrypt.
     */
    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(value, Base64.NO_WRAP);
            // Sixteen bytes or fewer leave no cipher block after the IV, so there is nothing to
            // decrypt.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
        } catch (Exception e) {
            // Bad Base64, a wrong key and broken padding all end here and give null.
            return null;
        }
    }
}
