package app.util;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Byte codecs and zip archives.
 * <ul>
 * <li>encode/decode: the body codec of the cloud requests and replies (zlib deflate).</li>
 * <li>compress/decompress and compressGzip/decompressGzip: gzip, as the bookshelf upload
 * ("a.gzip") and the gzip cache files use.</li>
 * <li>zipFiles, unzip/extract and unzipPlugin: zip archives on disk.</li>
 * </ul>
 * The byte methods return null when the input is null or cannot be converted.
 */
public class CodecUtil {
    public static final int BUFFER_SIZE = 8192;

    public static byte[] encode(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        try {
            deflater.write(data);
            deflater.finish();
            deflater.close();
            return out.toByteArray();
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    public static byte[] compress(byte[] data) {
        return compressGzip(data);
    }

    public static byte[] decompress(byte[] data) {
        return decompressGzip(data);
    }

    public static byte[] compressGzip(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            return out.toByteArray();
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    public static byte[] decompressGzip(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            LOG.e(e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Writes the files to a new zip at zipPath, each stored under its own name without folders.
     * Files that do not exist are left out.
     */
    public static void zipFiles(List<String> files, String zipPath) throws IOException {
        FILE.createDir(zipPath);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            for (String path : files) {
                File file = new File(path);
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Unpacks the zip at zipPath into the directory toDir. With overwrite false, files already
     * present are kept. Entries that would land outside toDir are skipped. Returns false when
     * the archive is missing or cannot be read.
     */
    public boolean unzip(String zipPath, String toDir, boolean overwrite) {
        return unzipEntries(zipPath, toDir, overwrite, null);
    }

    /**
     * The same as unzip.
     */
    public boolean extract(String zipPath, String toDir, boolean overwrite) {
        return unzip(zipPath, toDir, overwrite);
    }

    /**
     * Unpacks a plugin package into its directory as unzip does. It succeeds only when the
     * archive holds the plugin's manifest entry (e.g. "plugin.meta").
     */
    public boolean unzipPlugin(String pluginId, String manifest, String zipPath, String toDir, boolean overwrite) {
        boolean ok = unzipEntries(zipPath, toDir, overwrite, manifest);
        if (!ok) {
            LOG.E("CodecUtil", "unzipPlugin fail:" + pluginId);
        }
        return ok;
    }

    private boolean unzipEntries(String zipPath, String toDir, boolean overwrite, String requiredEntry) {
        if (zipPath == null || toDir == null || !new File(zipPath).isFile()) {
            return false;
        }
        boolean foundRequired = requiredEntry == null;
        ZipInputStream zip = null;
        try {
            File dir = new File(toDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String dirPath = dir.getCanonicalPath() + File.separator;
            zip = new ZipInputStream(new FileInputStream(zipPath));
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.equals(requiredEntry)) {
                    foundRequired = true;
                }
                File target = new File(dir, name);
                if (!target.getCanonicalPath().startsWith(dirPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                if (target.exists() && !overwrite) {
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            return foundRequired;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            FILE.close(zip);
        }
    }
}
