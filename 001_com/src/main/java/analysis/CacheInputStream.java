package analysis;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an event cache file written with {@link #mask}: every byte is stored XOR-ed with a fixed
 * key, so the cache is not plain text on the shared external cache directory.
 */
public class CacheInputStream extends FilterInputStream {

    private static final int KEY = 0x5A;

    public CacheInputStream(InputStream in) {
        super(in);
    }

    /**
     * Masks (and, applied again, unmasks) bytes the way cache files are stored.
     */
    public static byte[] mask(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ KEY);
        }
        return out;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        return b == -1 ? -1 : (b ^ KEY) & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        for (int i = 0; i < n; i++) {
            buffer[offset + i] = (byte) (buffer[offset + i] ^ KEY);
        }
        return n;
    }
}
