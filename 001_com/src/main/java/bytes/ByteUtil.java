package bytes;

import java.nio.charset.Charset;

/**
 * Reads values from the little-endian byte blocks of dictionary files.
 */
public class ByteUtil {

    /**
     * The unsigned little-endian value of length bytes (at most 4) at offset, e.g. {0x34, 0x12}
     * gives 0x1234.
     */
    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * A little-endian 16-bit word; readInt over length bytes (normally 2).
     */
    public static int readWord(byte[] data, int offset, int length) {
        return readInt(data, offset, length);
    }

    /**
     * Text from length bytes at offset, charWidth bytes per character: 2 reads UTF-16LE, any
     * other width reads UTF-8. A trailing zero character and what follows it are dropped.
     */
    public static String decode(byte[] data, int length, int offset, int charWidth) {
        Charset charset = Charset.forName(charWidth == 2 ? "UTF-16LE" : "UTF-8");
        String text = new String(data, offset, length, charset);
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
