package com.torbedor.iReader.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;

/**
 * File helpers on plain paths. Paths ending in "/" name directories; createDir and
 * createDirWithFile create the directory part of a path (everything up to the last "/").
 */
public class FILE {
    public static final int BUFFER_SIZE = 8192;
    public static final String CHARSET = "UTF-8";

    public static boolean isExist(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    public static boolean isDirExist(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isDirectory();
    }

    /**
     * Creates the directory part of path, e.g. "a/b/c.txt" creates "a/b/" and "a/b/" creates
     * itself. Returns true when the directory exists afterwards.
     */
    public static boolean createDir(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            return false;
        }
        File dir = new File(path.substring(0, index + 1));
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Creates the directory part of path (as createDir) and returns the File for path itself.
     */
    public static File createDirWithFile(String path) {
        createDir(path);
        return new File(path);
    }

    /**
     * Leaves an empty file at path, creating its directory and replacing any file already there.
     */
    public static boolean createEmptyFile(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            return file.createNewFile();
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Deletes the file at path. A path with nothing there counts as deleted.
     */
    public static boolean delete(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Renames the file to a unique name before deleting it, so a new file created at the same
     * path at once is never hit by the pending delete of the old one.
     */
    public static boolean deleteFileSafe(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File renamed = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        if (file.renameTo(renamed)) {
            return renamed.delete();
        }
        return file.delete();
    }

    public static boolean deleteFileSafe(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        return deleteFileSafe(new File(path));
    }

    /**
     * Deletes the directory with everything under it.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * deleteDirectory with every file and directory removed through deleteFileSafe.
     */
    public static boolean deleteDirectorySafe(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectorySafe(child);
                } else {
                    deleteFileSafe(child);
                }
            }
        }
        return deleteFileSafe(dir);
    }

    /**
     * Moves from to to, creating its directory. A file already at to is replaced by the rename
     * itself, so it stays in place when the rename fails.
     */
    public static boolean rename(String from, String to) {
        if (from == null || to == null) {
            return false;
        }
        File src = new File(from);
        if (!src.exists()) {
            return false;
        }
        File dst = new File(to);
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return src.renameTo(dst);
    }

    /**
     * Copies the file src to dst. Returns the number of bytes copied, or -1 on failure.
     */
    public static int copy(String src, String dst) {
        if (src == null || !new File(src).isFile()) {
            return -1;
        }
        try {
            return copy(new FileInputStream(src), dst);
        } catch (IOException e) {
            LOG.e(e);
            return -1;
        }
    }

    /**
     * Writes the whole stream to dst and closes the stream. Returns the number of bytes copied,
     * or -1 on failure.
     */
    public static int copy(InputStream in, String dst) {
        if (in == null || dst == null) {
            close(in);
            return -1;
        }
        OutputStream out = null;
        try {
            File file = new File(dst);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                total += n;
            }
            out.flush();
            return total;
        } catch (IOException e) {
            LOG.e(e);
            return -1;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Copies the app asset assetName to dst. Returns false when the asset cannot be read or
     * written.
     */
    public static boolean copyAssets(String assetName, String dst) {
        Context context = getAppContext();
        if (context == null) {
            return false;
        }
        try {
            return copy(context.getAssets().open(assetName), dst) != -1;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Copies everything under the directory src into dst.
     */
    public static boolean copyFolder(String src, String dst) {
        File srcDir = new File(src);
        if (!srcDir.isDirectory()) {
            return false;
        }
        File dstDir = new File(dst);
        if (!dstDir.exists() && !dstDir.mkdirs()) {
            return false;
        }
        boolean ok = true;
        File[] children = srcDir.listFiles();
        if (children != null) {
            for (File child : children) {
                File target = new File(dstDir, child.getName());
                if (child.isDirectory()) {
                    ok &= copyFolder(child.getAbsolutePath(), target.getAbsolutePath());
                } else {
                    ok &= copy(child.getAbsolutePath(), target.getAbsolutePath()) != -1;
                }
            }
        }
        return ok;
    }

    /**
     * Writes data to path, creating its directory and replacing the file.
     */
    public static boolean writeFile(byte[] data, String path) {
        return writeFileReturnError(data, path).length() == 0;
    }

    public static boolean writeFile(String data, String path) {
        if (data == null) {
            return false;
        }
        try {
            return writeFile(data.getBytes(CHARSET), path);
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Writes data to path as writeFile does. Returns "" on success, otherwise the error text.
     */
    public static String writeFileReturnError(byte[] data, String path) {
        if (data == null || path == null || path.length() == 0) {
            return "no data or path";
        }
        FileOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file, false);
            out.write(data);
            out.flush();
            return "";
        } catch (Exception e) {
            LOG.e(e);
            return String.valueOf(e);
        } finally {
            close(out);
        }
    }

    public static boolean writePathContent(String path, String content) {
        return writeFile(content, path);
    }

    /**
     * The whole file as bytes, or null when it cannot be read.
     */
    public static byte[] readToByte(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            LOG.e(e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readPathContent(String path) {
        byte[] data = readToByte(path);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, CHARSET);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The whole file as UTF-8 text, or "" when it is missing or cannot be read.
     */
    public static String read(String path) {
        String content = readPathContent(path);
        return content == null ? "" : content;
    }

    /**
     * Reads length bytes from position offset of the file into buffer at bufferOffset. Returns
     * true only when all length bytes were read.
     */
    public static boolean readData(String path, long offset, int length, byte[] buffer, int bufferOffset) {
        if (path == null || buffer == null) {
            return false;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            file.seek(offset);
            file.readFully(buffer, bufferOffset, length);
            return true;
        } catch (IOException e) {
            LOG.e(e);
            return false;
        } finally {
            close(file);
        }
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    public static long getSize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }

    /**
     * Total size of all files under the directory.
     */
    public static long getSizeDir(String path) {
        if (path == null) {
            return 0;
        }
        return getSizeDir(new File(path));
    }

    private static long getSizeDir(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getSizeDir(child) : child.length();
            }
        }
        return size;
    }

    /**
     * Size for display, e.g. 512 gives "512B", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    public static String getFormatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024.0 * 1024)) + "MB";
        }
        return format.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /**
     * The name after the last "/", e.g. "a/b/c.txt" gives "c.txt".
     */
    public static String getName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The name without its extension, e.g. "a/b/c.txt" gives "c".
     */
    public static String getNameNoPostfix(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The extension without the dot, e.g. "a/b/c.txt" gives "txt"; "" when there is none.
     */
    public static String getExt(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    /**
     * An installable package name: ends in ".apk", or ".apki" as downloads are stored.
     */
    public static boolean isApk(String path) {
        return path != null && (path.endsWith(".apk") || path.endsWith(".apki"));
    }

    /**
     * Sets the file's permission bits, e.g. chmod("644", path).
     */
    public static boolean chmod(String mode, String path) {
        if (mode == null || path == null) {
            return false;
        }
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", mode, path});
            return process.waitFor() == 0;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * The running application, read from the framework so that these helpers need no context
     * argument.
     */
    private static Context getAppContext() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Context) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
