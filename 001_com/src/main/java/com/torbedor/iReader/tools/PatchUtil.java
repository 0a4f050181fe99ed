package com.torbedor.iReader.tools;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Rebuilds a file from an older version of it and a diff package in the bsdiff format ("BSDIFF40"
 * header, then bzip2-compressed control, diff and extra blocks). Used for the incremental updates
 * of plugins and of the app.
 */
public class PatchUtil {

    private static final byte[] MAGIC = {'B', 'S', 'D', 'I', 'F', 'F', '4', '0'};

    /**
     * Writes newPath from oldPath and patchPath. On any failure nothing is left at newPath and
     * false is returned.
     */
    public static boolean patch(String oldPath, String newPath, String patchPath) {
        File target = new File(newPath);
        File temp = new File(newPath + ".patching");
        try {
            byte[] oldData = FILE.readToByte(oldPath);
            byte[] patchData = FILE.readToByte(patchPath);
            if (oldData == null || patchData == null) {
                return false;
            }
            byte[] newData = apply(oldData, patchData);
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(newData);
            } finally {
                out.close();
            }
            if (target.exists() && !target.delete()) {
                return false;
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    public static byte[] apply(byte[] oldData, byte[] patch) throws IOException {
        if (patch.length < 32 || !Arrays.equals(Arrays.copyOf(patch, 8), MAGIC)) {
            throw new IOException("not a bsdiff patch");
        }
        long ctrlLen = readOffset(patch, 8);
        long diffLen = readOffset(patch, 16);
        long newSize = readOffset(patch, 24);
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE
                || 32 + ctrlLen + diffLen > patch.length) {
            throw new IOException("broken bsdiff header");
        }
        DataInputStream ctrl = block(patch, 32, ctrlLen);
        DataInputStream diff = block(patch, 32 + ctrlLen, diffLen);
        DataInputStream extra = block(patch, 32 + ctrlLen + diffLen, patch.length - 32 - ctrlLen - diffLen);
        try {
            byte[] newData = new byte[(int) newSize];
            byte[] triple = new byte[24];
            int newPos = 0;
            long oldPos = 0;
            while (newPos < newSize) {
                ctrl.readFully(triple);
                long addLen = readOffset(triple, 0);
                long copyLen = readOffset(triple, 8);
                long seek = readOffset(triple, 16);
                if (addLen < 0 || copyLen < 0 || newPos + addLen > newSize) {
                    throw new IOException("broken bsdiff control data");
                }
                // Diff bytes are added to the old bytes at the same offset.
                diff.readFully(newData, newPos, (int) addLen);
                for (int i = 0; i < addLen; i++) {
                    long at = oldPos + i;
                    if (at >= 0 && at < oldData.length) {
                        newData[newPos + i] += oldData[(int) at];
                    }
                }
                newPos += addLen;
                oldPos += addLen;
                if (newPos + copyLen > newSize) {
                    throw new IOException("broken bsdiff control data");
                }
                // Extra bytes are new as they are.
                extra.readFully(newData, newPos, (int) copyLen);
                newPos += copyLen;
                oldPos += seek;
            }
            return newData;
        } finally {
            FILE.close(ctrl);
            FILE.close(diff);
            FILE.close(extra);
        }
    }

    private static DataInputStream block(byte[] patch, long offset, long length) throws IOException {
        InputStream raw = new ByteArrayInputStream(patch, (int) offset, (int) length);
        return new DataInputStream(new BZip2CompressorInputStream(raw));
    }

    /**
     * An 8-byte little-endian number whose top bit is the sign.
     */
    private static long readOffset(byte[] buf, int at) {
        long value = buf[at + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            value = (value << 8) | (buf[at + i] & 0xFF);
        }
        return (buf[at + 7] & 0x80) != 0 ? -value : value;
    }
}
