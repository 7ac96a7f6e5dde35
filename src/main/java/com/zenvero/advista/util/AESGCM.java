/*
 * Encrypts and decrypts strings or byte arrays with AES in GCM mode, using the given secret's
 * bytes directly as the key. Each encrypt call draws a fresh random 12-byte IV and returns Base64
 * of the IV followed by the ciphertext and a 16-byte tag. Each decrypt call splits that layout
 * back apart, so output from either encrypt method can be read by either decrypt method. A null or
 * empty secret makes every method return an empty result instead of throwing, while crypto and
 * decoding errors are logged and rethrown wrapped in a plain Exception.
 */
package com.zenvero.advista.util;

import android.util.Base64;

import com.zenvero.advista.log.LogUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGCM {

    /**
     * Implemented in native code; calling it before its native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native String getSecretKey();

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 128-bit tag, so every ciphertext is 16 bytes longer than its plaintext.
     */
    private static final int TAG_LENGTH_BIT = 128;
    private static final int IV_LENGTH_BYTE = 12;

    // Output is Base64 of the 12-byte IV followed by the ciphertext and tag
    public static String encrypt(String secret, String input) throws Exception {
        if (secret == null || secret.isEmpty()) {
            return "";
        }
        // Only null returns early; an empty string still encrypts to 28 bytes (IV plus tag), which
        // is 40 Base64 characters.
        if (input == null) {
            return "";
        }

        try {
            // AES accepts only 16, 24 or 32 key bytes, counted after getBytes() applies the
            // platform default charset; any other length makes cipher.init throw
            // InvalidKeyException, reported as "Encryption failed".
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = new byte[IV_LENGTH_BYTE];
            // GCM must never reuse an IV under the same key, so a new random one is drawn on every
            // call and stored with the output.
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);

            byte[] encryptedBytes = cipher.doFinal(input.getBytes());

            // Example: a 5-byte input gives 21 bytes from doFinal, so 33 bytes in all, which
            // Base64 turns into 44 characters.
            byte[] encrypted = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, encrypted, iv.length, encryptedBytes.length);

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Invalid encryption parameters: " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Encryption failed: " + e.getMessage(), e);
        }
    }

    public static String encryptBytes(String secret, byte[] plainBytes) throws Exception {
        if (secret == null || secret.isEmpty()) {
            return "";
        }
        // Unlike encrypt, an empty array also returns an empty string rather than a 40-character,
        // tag-only result.
        if (plainBytes == null || plainBytes.length == 0) {
            return "";
        }

        try {
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = new byte[IV_LENGTH_BYTE];
            new SecureRandom().nextBytes(iv);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec);

            byte[] encryptedBytes = cipher.doFinal(plainBytes);

            byte[] encrypted = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, encrypted, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, encrypted, iv.length, encryptedBytes.length);

            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Invalid encryption parameters: " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Encryption failed: " + e.getMessage(), e);
        }
    }

    public static String decrypt(String secret, String encryptedBase64) throws Exception {
        if (secret == null || secret.isEmpty()) {
            return "";
        }
        if (encryptedBase64 == null || encryptedBase64.isEmpty()) {
            return "";
        }

        try {
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), ALGORITHM);
            // Malformed Base64 throws IllegalArgumentException here, which is reported as "Invalid
            // decryption parameters".
            byte[] encrypted = Base64.decode(encryptedBase64, Base64.NO_WRAP);

            // The data must be longer than the 12 IV bytes; the exception thrown here is caught
            // below and rethrown as "Decryption failed: Invalid encrypted data length". Inputs of
            // 13 to 27 bytes pass this check but fail at doFinal, which needs the 16-byte tag.
            if (encrypted.length <= IV_LENGTH_BYTE) {
                throw new Exception("Invalid encrypted data length");
            }

            byte[] iv = new byte[IV_LENGTH_BYTE];
            System.arraycopy(encrypted, 0, iv, 0, iv.length);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

            byte[] ciphertext = new byte[encrypted.length - iv.length];
            System.arraycopy(encrypted, iv.length, ciphertext, 0, ciphertext.length);

            // doFinal checks the tag before returning anything; a wrong key or altered data throws
            // AEADBadTagException, reported as "Decryption failed".
            byte[] plaintext = cipher.doFinal(ciphertext);
            // Decodes the bytes with the platform default charset, matching the getBytes call that
            // encrypt makes on the same platform.
            return new String(plaintext);
        } catch (IllegalArgumentException e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Invalid decryption parameters: " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Decryption failed: " + e.getMessage(), e);
        }
    }

    public static byte[] decryptBytes(String secret, String encryptedBase64) throws Exception {
        if (secret == null || secret.isEmpty()) {
            // Returns an empty array, not null, for a missing secret or input, so callers can't
            // tell this from a genuinely empty plaintext.
            return new byte[0];
        }
        if (encryptedBase64 == null || encryptedBase64.isEmpty()) {
            return new byte[0];
        }

        try {
            SecretKeySpec key = new SecretKeySpec(secret.getBytes(), ALGORITHM);
            byte[] encrypted = Base64.decode(encryptedBase64, Base64.NO_WRAP);

            if (encrypted.length <= IV_LENGTH_BYTE) {
                throw new Exception("Invalid encrypted data length");
            }

            byte[] iv = new byte[IV_LENGTH_BYTE];
            System.arraycopy(encrypted, 0, iv, 0, iv.length);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(TAG_LENGTH_BIT, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec);

            byte[] ciphertext = new byte[encrypted.length - iv.length];
            System.arraycopy(encrypted, iv.length, ciphertext, 0, ciphertext.length);

            return cipher.doFinal(ciphertext);
        } catch (IllegalArgumentException e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Invalid decryption parameters: " + e.getMessage(), e);
        } catch (Exception e) {
            LogUtils.logException("AESGCM", e);
            throw new Exception("Decryption failed: " + e.getMessage(), e);
        }
    }
}
