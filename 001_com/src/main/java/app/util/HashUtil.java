package app.util;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Key derivation from a pass phrase.
 */
public class HashUtil {

    /**
     * The first length bytes of the SHA-256 digest of input (at most 32), e.g. 16 bytes for an
     * AES-128 key.
     */
    public static byte[] deriveKey(byte[] input, int length) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input);
        return Arrays.copyOf(digest, length);
    }
}
