package com.zenvero.advista.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Derives the AES key of the request envelope from a secret: the first 32 hex characters of its
 * SHA-256, which AESGCM takes as 32 key bytes. Plain Java, so a server can use it too.
 */
public class SecretKeyGenerator {
    public static String deriveKeyHex(String secret) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.substring(0, 32);
    }
}
