/*
 * Encodes bytes to Base64 text and decodes it back, using the alphabet A–Z, a–z, 0–9, '+' and '/'
 * with '=' as padding. A static initializer fills two lookup tables once, and every method reads
 * them. decode first compacts whitespace out of the text in place. It then decodes every full
 * group but the last in a loop, and handles the last group on its own because only that one may
 * hold padding. encode works through 3-byte groups and then writes the 1 or 2 leftover bytes with
 * padding.
 */
package com.torbedor.iReader.tools;

public class BASE64 {
    public static final int ASCII_LIMIT = 128;
    public static final int ALPHABET_SIZE = 64;
    public static final int BITS_PER_GROUP = 24;
    public static final int BITS_PER_BYTE = 8;
    public static final int BITS_PER_SHORT = 16;
    public static final int CHARS_PER_GROUP = 4;
    public static final int SIGN_MASK = -128;
    public static final char PAD_CHAR = '=';
    public static final boolean DEBUG = false;
    /**
     * Indexed by character code: holds 0..63 for alphabet characters and -1 for everything else,
     * including '=' and whitespace. It has only 128 slots, so a character must be checked as below
     * 128 before it is used as an index.
     */
    public static final byte[] DECODE_TABLE = new byte[128];
    /**
     * Maps each 6-bit value 0..63 to its character: 0..25 are 'A'..'Z', 26..51 are 'a'..'z',
     * 52..61 are digits, then '+' and '/'.
     */
    public static final char[] ENCODE_TABLE = new char[64];

    // Build the decode and encode lookup tables
    static {
        // Every slot starts as -1, so any character not set by the loops below reads as invalid.
        for (int i = 0; i < 128; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (int i = 26, offset = 0; i <= 51; i++, offset++) {
            ENCODE_TABLE[i] = (char) ('a' + offset);
        }
        for (int i = 52, offset = 0; i <= 61; i++, offset++) {
            ENCODE_TABLE[i] = (char) ('0' + offset);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    public static boolean isBase64Char(char b) {
        // The range test must come first; short-circuiting keeps DECODE_TABLE from being indexed
        // past 127.
        return b < ASCII_LIMIT && DECODE_TABLE[b] != (byte) -1;
    }

    /**
     * Moves the non-whitespace characters to the front of the same array, keeping their order, and
     * returns how many there are. Slots past that count keep stale characters, so only the
     * returned length is valid. Example: "a b\n" leaves "ab" at the front and returns 2; null
     * returns 0.
     */
    public static int stripWhitespace(char[] input) {
        if (input == null) {
            return 0;
        }
        char[] chArr = input;
        int i = 0;
        int index = 0;
        int length = chArr.length;
        while (i < length) {
            char c = chArr[i];
            int index2;
            if (isWhitespaceChar(c)) {
                index2 = index;
            } else {
                index2 = index + 1;
                chArr[index] = c;
            }
            i++;
            index = index2;
        }
        return index;
    }

    public static boolean isWhitespaceChar(char c) {
        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
    }

    public static boolean isPadChar(char c) {
        return c == '=';
    }

    /**
     * Returns null when the input is null, when its stripped length is not a multiple of 4, or
     * when any character is outside the alphabet or padding sits in a wrong place. Empty or
     * all-whitespace input gives an empty array.
     */
    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        char[] map = encoded.toCharArray();
        int ec_ind = 0;
        int map_size = stripWhitespace(map);
        if (map_size % 4 != 0) {
            return null;
        }
        int map_size_groups = map_size / 4;
        if (map_size_groups == 0) {
            return new byte[0];
        }
        int ec_ind2;
        // Sized as if every group were full; it is trimmed later when the last group carries
        // padding.
        byte[] c_arr = new byte[(map_size_groups * 3)];
        int i2 = 0;
        int map_index = 0;
        // Runs one short of the group count, leaving the last group, which may be padded, to the
        // code after the loop.
        while (i2 < map_size_groups - 1) {
            char c0 = map[map_index];
            int map_index2 = map_index + 1;
            char c1 = map[map_index2];
            char c2 = map[map_index2 + 1];
            char c3 = map[map_index2 + 2];
            map_index = map_index2 + 3;
            if (!(isBase64Char(c0) && isBase64Char(c1) && isBase64Char(c2) && isBase64Char(c3))) {
                return null;
            }
            byte b0 = DECODE_TABLE[c0];
            byte b1 = DECODE_TABLE[c1];
            byte b2 = DECODE_TABLE[c2];
            byte b3 = DECODE_TABLE[c3];
            ec_ind2 = ec_ind + 1;
            // Four 6-bit values become three bytes: all of b0 with the top 2 bits of b1, then the
            // low 4 bits of b1 with the top 4 of b2, then the low 2 bits of b2 with b3. The byte
            // cast drops any bits above 8.
            c_arr[ec_ind] = (byte) ((b0 << 2) | (b1 >> 4));
            ec_ind = ec_ind2 + 1;
            c_arr[ec_ind2] = (byte) (((b1 & 15) << 4) | ((b2 >> 2) & 15));
            ec_ind2 = ec_ind + 1;
            c_arr[ec_ind] = (byte) ((b2 << 6) | b3);
            i2++;
            ec_ind = ec_ind2;
        }
        // At this point ec_ind equals i2 * 3, the write position for the last group.
        ec_ind2 = map_index + 1;
        char c0_1 = map[map_index];
        if (isBase64Char(c0_1)) {
            char c1_1 = map[ec_ind2];
            if (isBase64Char(c1_1)) {
                byte b0_1 = DECODE_TABLE[c0_1];
                byte b1_1 = DECODE_TABLE[c1_1];
                char c2_1 = map[ec_ind2 + 1];
                char c3_1 = map[ec_ind2 + 1 + 1];
                if (isBase64Char(c2_1) && isBase64Char(c3_1)) {
                    byte b2_1 = DECODE_TABLE[c2_1];
                    byte b3_1 = DECODE_TABLE[c3_1];
                    int chunk0 = ec_ind + 1;
                    c_arr[ec_ind] = (byte) ((b0_1 << 2) | (b1_1 >> 4));
                    int chunk1 = chunk0 + 1;
                    c_arr[chunk0] = (byte) (((b1_1 & 15) << 4) | ((b2_1 >> 2) & 15));
                    c_arr[chunk1] = (byte) ((b2_1 << 6) | b3_1);
                    return c_arr;
                } else if (isPadChar(c2_1) && isPadChar(c3_1)) {
                    // With "==" the last group yields one byte, and the low 4 bits of the second
                    // value must be zero or the input is rejected.
                    if ((b1_1 & 15) != 0) {
                        return null;
                    }
                    byte[] tmp = new byte[((i2 * 3) + 1)];
                    System.arraycopy(c_arr, 0, tmp, 0, i2 * 3);
                    tmp[ec_ind] = (byte) ((b0_1 << 2) | (b1_1 >> 4));
                    return tmp;
                } else if (isBase64Char(c2_1) && isPadChar(c3_1)) {
                    byte b2_2 = DECODE_TABLE[c2_1];
                    if ((b2_2 & 3) != 0) {
                        return null;
                    }
                    byte[] tmp2 = new byte[((i2 * 3) + 2)];
                    System.arraycopy(c_arr, 0, tmp2, 0, i2 * 3);
                    tmp2[ec_ind] = (byte) ((b0_1 << 2) | (b1_1 >> 4));
                    tmp2[ec_ind + 1] = (byte) (((b2_2 >> 2) & 15) | ((b1_1 & 15) << 4));
                    return tmp2;
                }
            }
        }
        // Reached when the first or second character of the last group is not in the alphabet, or
        // when padding comes before a data character.
        return null;
    }

    /**
     * Returns null for null input and "" for an empty array. Each 3 bytes become 4 characters; 1
     * or 2 leftover bytes become 2 or 3 characters followed by "==" or "=".
     */
    public static String encode(byte[] raw) {
        if (raw == null) {
            return null;
        }
        int bit_len = raw.length * 8;
        if (bit_len == 0) {
            return "";
        }
        // bit_len is a multiple of 8, so excess_bits is only ever 0, 8 or 16, meaning 0, 1 or 2
        // leftover bytes.
        int excess_bits = bit_len % BITS_PER_GROUP;
        int segments = bit_len / BITS_PER_GROUP;
        // Example: 4 bytes give 32 bits, which is 1 segment with 8 bits left over, so 2 groups and
        // 8 characters.
        char[] c_arr = new char[((excess_bits != 0 ? segments + 1 : segments) * 4)];
        int rip = 0;
        int cip = 0;
        int i = segments;
        while (i > 0) {
            int rip2;
            int m0 = rip + 1;
            byte b0 = raw[rip];
            rip = m0 + 1;
            byte b1 = raw[m0];
            rip2 = rip + 1;
            byte b2 = raw[rip];
            // The low bits of b0 and b1 that do not fit their own output character are kept here
            // and joined into the next character.
            byte l1 = (byte) (b1 & 15);
            byte l0 = (byte) (b0 & 3);
            // Shifts are arithmetic, so clear the sign-extended high bits of negative bytes
            m0 = b0 >> 2;
            if ((b0 & Integer.MIN_VALUE) != 0) {
                m0 ^= 192;
            }
            byte f0 = (byte) m0;
            byte f1 = (byte) (b1 >> 4);
            // For a negative b1, promotion to int, XOR with 240 and the mask with 255 leave only
            // its high nibble, 0..15.
            f1 = (byte) (((b1 & Integer.MIN_VALUE) == 0 ? b1 >> 4 : f1 ^ 240) & 255);
            m0 = b2 >> 6;
            if ((b2 & Integer.MIN_VALUE) != 0) {
                m0 ^= 252;
            }
            byte f2 = (byte) m0;
            int cip2 = cip + 1;
            c_arr[cip] = ENCODE_TABLE[f0];
            int cip3 = cip2 + 1;
            // Example "Man" (77, 97, 110): f0 = 19 gives 'T'; 6 | (1<<4) = 22 gives 'W'; 1 |
            // (1<<2) = 5 gives 'F'; 110 & 63 = 46 gives 'u', so the result is "TWFu".
            c_arr[cip2] = ENCODE_TABLE[(f1 | (l0 << 4)) & 63];
            cip2 = cip3 + 1;
            c_arr[cip3] = ENCODE_TABLE[(f2 | (l1 << 2)) & 63];
            cip = cip2 + 1;
            c_arr[cip2] = ENCODE_TABLE[b2 & 63];
            i--;
            rip = rip2;
        }
        // One leftover byte: its top six bits make one character, and its low two bits moved to
        // the top of a six-bit value make the next. Two '=' characters (code 61) follow.
        if (excess_bits == 8) {
            byte b02 = raw[rip];
            byte l02 = (byte) (b02 & 3);
            rip = b02 >> 2;
            if ((b02 & Integer.MIN_VALUE) != 0) {
                rip ^= 192;
            }
            byte f02 = (byte) rip;
            rip = cip + 1;
            c_arr[cip] = ENCODE_TABLE[f02];
            cip = rip + 1;
            c_arr[rip] = ENCODE_TABLE[(l02 << 4) & 63];
            c_arr[cip] = (char) 61;
            c_arr[cip + 1] = (char) 61;
        } else if (excess_bits == 16) {
            byte b02 = raw[rip];
            rip++;
            byte b12 = raw[rip];
            byte l13 = (byte) (b12 & 15);
            byte l03 = (byte) (b02 & 3);
            rip = b02 >> 2;
            if ((b02 & Integer.MIN_VALUE) != 0) {
                rip ^= 192;
            }
            byte f02 = (byte) rip;
            rip = b12 >> 4;
            if ((b12 & Integer.MIN_VALUE) != 0) {
                rip ^= 240;
            }
            byte f13 = (byte) rip;
            rip = cip + 1;
            c_arr[cip] = ENCODE_TABLE[f02];
            cip = rip + 1;
            // & binds tighter than |, so this reads (l03 << 4) | (f13 & 63); both parts fit within
            // six bits.
            c_arr[rip] = ENCODE_TABLE[(l03 << 4) | f13 & 63];
            c_arr[cip] = ENCODE_TABLE[(l13 << 2) & 63];
            c_arr[cip + 1] = (char) 61;
        }
        return new String(c_arr);
    }
}
