/*
 * Reads, writes, checks and deletes small text files in the app's internal files directory, one
 * file per type constant. getFilePath maps TOKEN_TYPE to token.db and GUIDE_TYPE to guide.db and
 * returns null for any other type. Every other method stops with false or null when it gets that
 * null. Writing and reading also require StorageUtils.isSdCardMounted to return true, while
 * fileExists and deleteFile do not check it.
 */
package app.reader.util;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.util.StorageUtils;
import app.util.StringUtil;

public class DbFileStore {
    public static final int TOKEN_TYPE = 1;  //保存token用到的数据文件
    public static final int GUIDE_TYPE = 2;
    public static final String TOKEN_DB_NAME = "token.db";
    public static final String GUIDE_DB_NAME = "guide.db";

    /**
     * Throwing here makes any instantiation fail; the class is used only through its static
     * methods.
     */
    public DbFileStore() {
        throw new AssertionError();
    }

    public static boolean writeToFile(int type, @Nullable String text) {
        // Null or empty text writes nothing and returns false, so an existing file is not
        // overwritten with empty content.
        if (!StringUtil.isEmpty(text) && StorageUtils.isSdCardMounted()) {
            String fileDir = getFilePath(type);
            if (fileDir == null) return false;

            byte[] data;
            try {
                // getBytes with a charset name declares UnsupportedEncodingException. The try
                // block turns that, or any failure inside FILE.writeFile, into false.
                data = text.getBytes("utf-8");
                return FILE.writeFile(data, fileDir);
            } catch (Exception e) {
                LOG.E("backUpToFile", "getBytes error");
                return false;
            }
        }
        return false;
    }

    public static boolean deleteFile(int type) {
        String filePath = getFilePath(type);
        return filePath != null && FILE.delete(filePath);
    }

    @Nullable
    public static String getFilePath(int type) {
        String fileName = null;
        switch (type) {
            case TOKEN_TYPE:
                fileName = TOKEN_DB_NAME;
                break;
            case GUIDE_TYPE:
                fileName = GUIDE_DB_NAME;
                break;
            default:
                break;
        }
        if (fileName == null) {
            return null;
        }
        //"/data/user/0/包名/files/token.db"
        return APP.getAppContext().getFilesDir() + File.separator +
                fileName;
    }

    public static boolean fileExists(int type) {
        String filePath = getFilePath(type);
        return filePath != null && FILE.isExist(filePath);
    }

    @Nullable
    public static String readFile(int type) {
        // An unmounted storage state and an unknown type both return null, so callers cannot tell
        // them apart.
        if (!StorageUtils.isSdCardMounted()) {
            return null;
        }
        String filePath = getFilePath(type);
        if (filePath == null) {
            return null;
        }
        return FILE.read(filePath);
    }
}
