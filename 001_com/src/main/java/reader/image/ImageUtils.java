/*
 * Static helpers for the image loader: cache-key building, null-or-recycled checks, hex and MD5
 * string hashing, exact-length stream reads and in-memory gunzip.
 */
package reader.image;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public final class ImageUtils {

    public static char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    // converts the first 16 bytes (an MD5 digest) to a 32-char hex string
    public static String bytesToHex(byte[] bytes) {
        int i = 0;
        char[] chars = new char[32];
        int j = 0;
        while (i < 16) {
            int m = bytes[i];
            int k = j + 1;
            char[] digits = HEX_DIGITS;
            // m is sign-extended, so m >>> 4 & 0xF takes the high nibble and m & 0xF the low one;
            // e.g. byte 0xAB gives m = -85, then 'a' and 'b'. Arrays shorter than 16 bytes throw
            // ArrayIndexOutOfBoundsException.
            chars[j] = digits[(m >>> 4 & 0xF)];
            j = k + 1;
            chars[k] = digits[(m & 0xF)];
            i++;
        }
        return new String(chars);
    }

    /**
     * Returns the decimal String.hashCode of the url, e.g. "a" gives "97"; a null url's exception
     * falls back to a fixed name.
     */
    public static final String hashKey(String url)
    {
        try
        {
            String str = String.valueOf(url.hashCode());

            return str;
        }
        catch (Exception e)
        {
        }
        return "generateName";
    }

    /**
     * Plain concatenation with no separator, e.g. ("/a.png", 100, 200) gives "/a.png100200".
     */
    public static final String buildKey(String url, int sizeWidth, int height) {
        return url + sizeWidth + height;
    }

    public static String toHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        // %02x pads each byte to two lowercase digits, e.g. -1 gives "ff".
        for (int i = 0; i < b.length; ++i)
            sb.append(String.format("%02x", b[i]));
        return sb.toString();
    }

    public static boolean isEmpty(String key) {
        return key == null || key.equals("");
    }

    public static boolean isRecycled(Bitmap bitmap) {
        return bitmap == null || bitmap.isRecycled();
    }

    /**
     * Null input gets a fixed placeholder and a missing MD5 algorithm an empty string; otherwise
     * the url's default-charset bytes are digested to 32 hex characters.
     */
    public static final String md5(String url)
    {
        if (url == null) {
            return "123456789";
        }
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        digest.update(url.getBytes());
        return bytesToHex(digest.digest());
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (isRecycled(bitmap)) return;
        bitmap.recycle();
    }

    public static byte[] readFully(InputStream stream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int i = 0;
        // read may return fewer bytes than asked, so this loops until length is reached or the
        // stream ends; a short stream, e.g. 6 of 10 bytes, throws IOException.
        while (i < length) {
            int j = stream.read(buffer, i, length - i);
            if (j == -1)
                break;
            i += j;
        }
        if (i != length)
            throw new IOException("Expected " + length + " bytes, read " + i + " bytes");
        return buffer;
    }

    /**
     * Inflates in 1024-byte chunks; any failure, such as non-gzip input, is printed and returns
     * null because bytes is set only after the whole stream is read.
     */
    public static final byte[] gunzip(byte[] content) {
        byte[] bytes = null;
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(content);
            GZIPInputStream gzipInput = new GZIPInputStream(byteInput);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            while (true) {
                int i = gzipInput.read(buffer, 0, 1024);
                if (i == -1)
                    break;
                byteOutput.write(buffer, 0, i);
            }
            bytes = byteOutput.toByteArray();
            byteOutput.flush();
            byteOutput.close();
            gzipInput.close();
            byteInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }
}
