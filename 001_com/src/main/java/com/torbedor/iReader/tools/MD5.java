package com.torbedor.iReader.tools;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lowercase hex characters.
 */
public class MD5 {
    public static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String getMD5(String text) {
        if (text == null) {
            return "";
        }
        try {
            return getMD5(text.getBytes("UTF-8"));
        } catch (IOException e) {
            return "";
        }
    }

    public static String getMD5(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(data));
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
            return "";
        }
    }

    public static String md5(String text) {
        return getMD5(text);
    }

    /**
     * Digest of everything left in the stream. The stream is read to its end but not closed.
     * Returns "" when it cannot be read.
     */
    public static String fileMD5(InputStream in) {
        if (in == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            LOG.e(e);
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }
}
