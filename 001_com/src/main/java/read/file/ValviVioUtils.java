/*
 * Static helpers for books delivered as chapter packs: they build and clear the per-book task ids
 * kept by ConfigManager, check what has already been saved on disk, open a book through a message
 * to the app, and unpack a downloaded zip into the book directory. needsDownload combines the disk
 * checks. tryOpenLocalBook decides from the current screen, the database record and the file on
 * disk whether to open a local copy, restart its download or report nothing done. extractValviVio
 * consumes the zip it is given and deletes it afterwards.
 */
package read.file;

import app.reader.ExpiredResponseHandler;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.valvivio.OnlineDownloadManager;
import app.valvivio.ConfigManager;

import book.BookManager;

import app.util.StringUtil;

public final class ValviVioUtils {

    public static final String TAG = "VALVIVIO";

    /**
     * Throws on construction so the class is used only through its static methods.
     */
    public ValviVioUtils() {
        throw new AssertionError();
    }


    public static void cancelChapPack(int bookId) {
        ConfigManager.getInstance().cancelChapPack(bookId);
    }


    /**
     * Clears all five step ids for the book; removing an id that is not queued is left to
     * ConfigManager.
     */
    public static void removeChapPackTasks(int bookId) {
        String bookIdStr = "" + bookId;
        String taskId = getTaskIdStep1(bookIdStr);
        ConfigManager.getInstance().removeTask(taskId);

        taskId = getTaskIdStep4(bookIdStr);
        ConfigManager.getInstance().removeTask(taskId);
        taskId = getTaskIdStep2(bookIdStr);
        ConfigManager.getInstance().removeTask(taskId);
        taskId = getTaskIdStep3(bookIdStr);
        ConfigManager.getInstance().removeTask(taskId);
        taskId = getTaskIdStep5(bookIdStr);
        ConfigManager.getInstance().removeTask(taskId);
    }

    /**
     * Step ids share one pattern, e.g. book 42, step 4 gives "ChapPackDownloadTask_42_4".
     */
    public static String getTaskIdStep4(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_4";
    }

    public static String getTaskIdStep1(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_1";
    }

    public static String getTaskIdStep2(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_2";
    }

    public static String getTaskIdStep5(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_5";
    }

    public static String getTaskIdStep3(String bookId) {
        return "ChapPackDownloadTask_" + bookId + "_3";
    }


    /**
     * Returns true at the first step id ConfigManager still holds; the check order changes only
     * how many lookups run, not the result.
     */
    public static boolean hasChapPackTasks(int bookId) {
        String bookIdStr = "" + bookId;
        String taskId = getTaskIdStep5(bookIdStr);
        if (ConfigManager.getInstance().hasTask(taskId)) {
            return true;
        }

        taskId = getTaskIdStep1(bookIdStr);
        if (ConfigManager.getInstance().hasTask(taskId)) {
            return true;
        }

        taskId = getTaskIdStep4(bookIdStr);
        if (ConfigManager.getInstance().hasTask(taskId)) {
            return true;
        }

        taskId = getTaskIdStep2(bookIdStr);
        if (ConfigManager.getInstance().hasTask(taskId)) {
            return true;
        }

        taskId = getTaskIdStep3(bookIdStr);
        return ConfigManager.getInstance().hasTask(taskId);
    }


    public static boolean hasChapList(int bookId) {
        String chapListPathName = PATH.getChapListPathName_New(bookId);
        return FILE.isExist(chapListPathName);
    }


    /**
     * Looks for the file named from the url inside the book's directory, not in the general book
     * directory.
     */
    public static boolean hasBookFile(String url, int bookId) {
        String chapPackFileName = PATH.getRealValvivioBookName(url);
        String filePathName = PATH.getValviVioBookDir(bookId) +  chapPackFileName;
        return FILE.isExist(filePathName);
    }


    /**
     * True only when the resource directory exists and lists at least one entry; a null listing
     * counts as empty.
     */
    public static boolean hasResFiles(int bookId) {
        String resDir = PATH.getValviVioBookResDir(bookId);
        File file = new File(resDir);
        boolean ret = false;
        if (FILE.isDirExist(resDir)) {
            String[] files = file.list();
            if (files != null && files.length > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean hasZycpFiles(int bookId) {
        String typefaceDir = PATH.getValviVioBookDir(bookId);
        File file = new File(typefaceDir);
        boolean ret = false;
        if (FILE.isDirExist(typefaceDir)) {
            // Matches any name ending in "zycp", with or without a dot before it.
            File[] files = file.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith("zycp");
                }
            });
            if (files != null && files.length > 0) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean needsDownload(String url, int bookId) {
        // True only when the url is non-empty, the id is positive and none of resources, chapter
        // list or book file exists yet; the cheap argument checks run before any disk access.
        return !StringUtil.isEmpty(url) && bookId > 0 && !hasResFiles(bookId) && !hasChapList(bookId) &&
                !hasBookFile(url, bookId);
    }


    public static void openBook(String bookPathName, int bookId, int chapID, boolean onlineRead) {
        if (!APP.canBookOpen(bookPathName)) {
            return;
        }

        APP.setCurrBook(bookPathName, 3);

        Message msg = new Message();
        msg.what = 110;
        Bundle b = new Bundle();
        b.putString("BookPathName", bookPathName);
        // Turns a one-based chapter number into a zero-based index, e.g. 5 becomes 4, and 0 or a
        // negative value becomes 0.
        b.putInt("ChapID", chapID > 0 ? (chapID - 1) : 0);
        b.putInt("BookId", bookId);
        b.putBoolean("FromWeb", true);
        b.putBoolean("OnlineRead", onlineRead);
        msg.setData(b);
        APP.sendMessage(msg);
    }

    public static void openBookFromStart(String bookPathName, int chapID, boolean onlineRead) {
        // Passes book id 0, so the open message carries no book id.
        openBook(bookPathName, 0, chapID, onlineRead);
    }


    // 尝试打开本地已存在的书籍
    public static boolean tryOpenLocalBook(int mode,
                                           int serialOrder,
                                           String url, int bookId) {
        // False means nothing was opened or started, so the caller goes on to its own handling.
        if (APP.getCurrActivity() == null || StringUtil.isEmpty(url)) {
            return false;
        }

        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
            // TXT阅读界面不进行处理
            return false;
        } else if (APP.getCurrActivity() instanceof ActivityFee) {
            if (((ActivityFee) APP.getCurrActivity()).getStartFrom() == 1) {
                return false;
            }
        }

        // The local copy is expected to have the url's file name with the extension text from
        // FILE.getExt swapped for "epub", placed in the general book directory.
        String fileName = url.replace(FILE.getExt(url), "epub");
        String bookPath = PATH.getBookDir() + fileName;
        BookItem book = DBAdapter.getInstance().queryBook(bookPath, String.valueOf(bookId));
        // A database record that is not a serialized epub and points elsewhere overrides the
        // derived path.
        if (book != null && book.mType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB && !TextUtils.equals(bookPath, book.mFile)) {
            bookPath = book.mFile;
        }
        // A path with no dot cannot be a book file, so nothing is opened.
        if (!bookPath.contains(".")) {
            return false;
        }

        if (FILE.isExist(bookPath)) {
            Book_Property tmpProperty = LayoutCore.getFileBookProperty(bookPath);
            // A file counts as usable only when its properties can be read and it is not marked as
            // a trial copy.
            if (tmpProperty != null && !tmpProperty.isZYEpubTrail()) {
                if (mode == 3 || mode == -1) {
                    OnlineDownloadManager.getInstance().setDispatching(true);
                    APP.sendEmptyMessage(607);
                    // Mode -1 with a positive order also stores a read position at chapter index
                    // serialOrder - 1, e.g. order 3 gives index 2, before opening.
                    if (book != null && mode == -1 && serialOrder > 0) {
                        //标记浏览的位置
                        book.mReadPosition = core.createPosition(serialOrder - 1, 0, false);
                        DBAdapter.getInstance().updateBook(book);
                    }
                    openBookFromStart(bookPath, serialOrder, true);
                    return true;
                }

                // In other modes an existing file with a database record is reported as handled,
                // and only mode 4 shows the toast.
                if (book != null) {
                    if (mode == 4) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.bookshelf_exit_tip));
                    }
                    return true;
                }
            }
        } else if (book != null && book.mType != CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            // When the file is gone, a download status other than 0 or 4 means it did not finish,
            // so the download is restarted.
            if (0 != book.mDownStatus && 4 != book.mDownStatus) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                BookManager.getInstance().startDownload(bookPath);
                return true;
            }
        }
        return false;
    }


    public static boolean extractValviVio(int bookId, String zipFile, String zyepubFile) {
        boolean success = false;
        // A null zip path returns before the try, so nothing is deleted and the failure handler is
        // not called.
        if (zipFile == null) {
            return false;
        }
        ZipFile zf = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String bookDir = PATH.getValviVioBookDir(bookId);
            File fBookDir = new File(bookDir);
            if (!fBookDir.exists()) {
                fBookDir.mkdirs();
            }
            // The trailing separator stops a sibling directory sharing the prefix from passing the
            // check, e.g. /books/123/x does not start with /books/12/.
            String canonicalBookDir = fBookDir.getCanonicalPath() + File.separator;
            zf = new ZipFile(zipFile);
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                // Closes the previous entry's stream before opening the next, since the write
                // branches only close it when they write a file.
                if (in != null) {
                    in.close();
                }
                in = zf.getInputStream(entry);
                if (entry.isDirectory()) {
                    File f = new File(bookDir + entry.getName());
                    // 跳过指向书籍目录之外的条目
                    if (!(f.getCanonicalPath() + File.separator).startsWith(canonicalBookDir)) {
                        continue;
                    }
                    f.setReadable(true);
                    f.setWritable(true);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                } else if (entry.getName().endsWith(".catalog")) {
                    // Catalog and zyepub entries go to fixed targets, so their entry names never
                    // choose where they are written.
                    String unzippedFileName = PATH.getChapListPathName_New(bookId);
                    File f = new File(unzippedFileName);
                    // An existing target is kept, not overwritten; the entry is skipped and its
                    // stream closed on the next pass or in finally.
                    if (!f.exists()) {
                        f.createNewFile();

                        f.setReadable(true);
                        f.setWritable(true);
                        int len = 0;
                        // Each written file gets its own 1024 * 1024 = 1 MiB copy buffer.
                        byte[] buffer = new byte[1024 * 1024];
                        out = new FileOutputStream(f);
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        out.close();
                    }
                } else if (entry.getName().endsWith(".zyepub")) {
                    File f = new File(zyepubFile);
                    if (!f.exists()) {
                        f.createNewFile();
                        f.setReadable(true);
                        f.setWritable(true);
                        int len = 0;
                        byte[] buffer = new byte[1024 * 1024];
                        out = new FileOutputStream(f);
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        out.close();
                    }
                } else {
                    // Any other entry is written under the book directory using its own relative
                    // name.
                    String unzippedFileName = bookDir + entry.getName();
                    File f = new File(unzippedFileName);
                    // 跳过指向书籍目录之外的条目
                    if (!f.getCanonicalPath().startsWith(canonicalBookDir)) {
                        continue;
                    }
                    if (!f.exists()) {
                        f.createNewFile();
                        f.setReadable(true);
                        f.setWritable(true);
                        int len = 0;
                        byte[] buffer = new byte[1024 * 1024];
                        out = new FileOutputStream(f);
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        in.close();
                        out.close();
                    }
                }
            }
            // Reached only after every entry was handled without an exception.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FILE.close(out);
            FILE.close(in);
            FILE.close(zf);
            // Any exception leaves success false, so the zip path is handed to
            // ExpiredResponseHandler before it is removed.
            if (!success) {
                ExpiredResponseHandler.handle(zipFile);
            }
            // The zip is deleted on success and on failure alike, so a second call with the same
            // path has nothing to read.
            FILE.delete(zipFile);
        }
        return success;
    }

}
