/*
 * MD5 hex digests for request signing, and the random nonce each signed request carries.
 */
package com.landenex.android.share.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class landenexMD5 {

    public static String getNonce() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Lower-case hex of the MD5 of the UTF-8 bytes.
     */
    public static String getMD5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
