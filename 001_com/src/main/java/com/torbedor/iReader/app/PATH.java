/*
 * Builds the absolute file and directory paths the app reads and writes, split between a work
 * folder on shared storage (getWorkDir) and a parallel internal tree under the package's
 * /data/data root (getDataDataRoot). Nearly every getter concatenates onto getWorkDir, getBookDir,
 * getCacheDir or getDataDataRoot, so changing one of those moves every path built on it. Book and
 * chapter getters switch to the internal tree when a book counts as internal, either by id through
 * LoginSuccessHelper or by a path under /data/data/. init creates the whole directory tree in one
 * pass; apart from it, only getSegDictPath and getBookCachePathName create a folder themselves.
 */
package com.torbedor.iReader.app;

import plugin.ReadTheme;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.File;

import main.LoginSuccessHelper;

import app.util.PackageUtils;
import app.util.StorageUtils;
import app.util.StringUtil;

@SuppressLint("SdCardPath")
public class PATH {
    /**
     * 工作路径
     **/
    public static final String FOLDER_NAME = "iReaderPro";

    /**
     * Holds the storage root last read by updatePluginBaseDir or getPluginBaseDir; both overwrite
     * it on every call.
     */
    public static String pluginBaseDir;
    public static final String CACHE = ".cache";
    public static final String CUSTOM_READ_STYLE_BG = "user_Reader_theme_bg";

    /**
     * Computed once at class initialization, so it keeps the package name seen then, while
     * getDataDataRoot recomputes on every call.
     */
    public static String shared_Prefs = getDataDataRoot() + "shared_prefs/";

    public static String databse_path = getDataDataRoot() + "databases/";

    public static String getWorkDir() {
        return StorageUtils.getStorageDir() + FOLDER_NAME + "/";
    }

    // 书籍路径
    public static String getBookDir() {
        return getWorkDir() + "books/";
    }

    public static String getBookDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/books/";
    }

    /**
     * Any path under /data/data/ counts, whatever package follows, so it is a prefix test only;
     * null is never internal.
     */
    public static boolean isInternalBook(String path) {
        if (path == null) {
            return false;
        }
        if (path.startsWith("/data/data/")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isInternalBook(int bookId) {
        return LoginSuccessHelper.getInstance().isInternalBook(bookId);
    }

    // 章节目录索引路径-存章节信息
    public static String getChapListDir() {
        return getBookDir() + ".chap_l/";
    }

    public static String getChapListDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/books/.chap_l/";
    }

    /**
     * The book id alone picks the tree, giving e.g. <books>/.chap_l/12.ix for book 12 when it is
     * not internal.
     */
    public static String getChapListPathName_New(int id) {
        String sPath = PATH.getChapListDir();
        if (isInternalBook(id)) {
            sPath = PATH.getChapListDirInternal();
        }
        String bookPathMD5 = sPath + id + ".ix";
        return bookPathMD5;
    }

    // 临时文件路径
    public static String getCacheDir() {
        return getWorkDir() + "tmp/";
    }

    public static String getCacheDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/tmp/";
    }

    // 临时文件路径
    public static String getBetaDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/tmp/beta/";
    }

    // 字库路径
    public static String getFontDir() {
        return getWorkDir() + "font/";
    }

    // app文件下载路径
    public static String getAppDownloadPathName() {
        return getCacheDir() + "iReader_new.apk";
    }

    // 封面路径
    public static String getCoverDir() {
        return getWorkDir() + "cover/";
    }

    public static String getCoverDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/cover/";
    }

    public static String getCoverNomedia() {
        return getCoverDir() + ".nomedia";
    }

    // 皮肤包路径
    public static String getSkinDir() {
        return getWorkDir() + "skins/";
    }

    // 章节文件路径
    public static String getChapDir() {
        return getBookDir() + ".chap/";
    }

    public static String getChapDirInternal() {
        return getDataDataRoot() + FOLDER_NAME + "/books/.chap/";
    }

    /**
     * Chapter files are named bookId_chapId.chap2, which is the shape getChapIDByChapPathName
     * parses back.
     */
    public static String getChapPathName(int bookID, int chapID) {
        String sPath = PATH.getChapDir();
        if (isInternalBook(bookID)) {
            sPath = PATH.getChapDirInternal();
        }
        String chapPath = sPath + bookID + "_" + chapID + ".chap2";
        return chapPath;
    }

    /**
     * Takes the digits between the last '_' and the last '.', so "12_34.chap2" gives 34. A null
     * name, a missing '.', or non-numeric text is swallowed and yields 0, so callers cannot tell a
     * failure from chapter 0.
     */
    public static int getChapIDByChapPathName(String name) {
        int index = 0;
        try {
            int start = name.lastIndexOf('_') + 1;
            int end = name.lastIndexOf('.');
            String chapIdStr = name.substring(start, end);
            index = Integer.parseInt(chapIdStr);
        } catch (Exception e) {

        }
        return index;
    }


    /**************************
     * ---------- 本地数据库
     *************************/
    public static String getDataDataRoot() {
        // Rebuilt on every call from the current context's package name; the internal book,
        // chapter, cover and cache dirs all hang off this root.
        return "/data/data/" + PackageUtils.getAppPackageName(APP.getAppContext()) + "/";
    }

    public static String getDexCacheParentDirectPath() {
        return ReadTheme.getDexCacheDir();
    }

    public static String getDataBaseDir() {
        return databse_path;
    }

    /**
     * Ensures the plugin folder exists before handing back the dictionary path, so callers can
     * open the file location directly.
     */
    public static String getSegDictPath() {
        String pluginDir = PluginUtil.getPlugDir("plugin_dict2");
        FILE.createDir(pluginDir);
        return pluginDir + "seg_dict.xdb";
    }

    public static String getDumpChapFootDBPath() {
        return getDataBaseDir() + "chapfoot.db";
    }

    public static String getWebViewCacheDir() {
        return getExternalCacheDir() + "webview" + File.separator;
    }

    public static String getEmotDir() {
        return getWorkDir() + ".a" + File.separator;
    }

    public static String getCollectApk() {
        return "/data/data/" + APP.getPackageName() + "/cache/info.txt";
    }

    public static String getInstallApk() {
        return "/data/data/" + APP.getPackageName() + "/apks.txt";
    }

    public static String getDownloadAtt() {
        return getMarketDir() + "check.tmp";
    }

    public static String getMarketDir() {
        return getWorkDir() + "iDown/";
    }

    public static final String getMonitorLogPath() {
        return getDataDataRoot() + "mt/";
    }

    public static final String getMonitorHttpChannelErrLogPath() {
        return getDataDataRoot() + "cl/";
    }

    public static String getCloudCachePath() {
        return "/data/data/" + APP.getPackageName() + "/cache/cloudCache";
    }

    public static String getSharePrefsDir() {
        return shared_Prefs;
    }

    public static String getSharePrefsPathName(String str) {
        return getSharePrefsDir() + str + ".xml";
    }

    /**
     * Creates each parent before its children (work dir before books, books before .chap_l and
     * .esn, cover before its .nomedia).
     */
    public static void init() {
        FILE.createDir(getWorkDir());
        FILE.createDir(getBookDir());
        FILE.createDir(getChapListDir());
        FILE.createDir(getDRMDir());
        FILE.createDir(getCacheDir());
        FILE.createDir(getCoverDir());
        FILE.createDir(getFontDir());
        FILE.createDir(getSkinDir());
        FILE.createDir(getBackupDir());
        FILE.createDir(getBookDirInternal());
        FILE.createDir(getCoverDirInternal());
        FILE.createDir(getChapDirInternal());
        FILE.createDir(getCacheDirInternal());
        FILE.createDir(getChapListDirInternal());
        FILE.createDir(getImageSaveDir());
        FILE.createDir(getOpenFailDir());
        FILE.createDir(getBetaDirInternal());
        FILE.createDir(getMarketDir());
        FILE.createDir(getLogDir());
        // The .nomedia marker is removed from the work root but created in the cover dir, so media
        // scanners index the work folder while skipping downloaded covers.
        FILE.delete(getNomedia());
        FILE.createEmptyFile(getCoverNomedia());
        FILE.createDir(getMonitorLogPath());
        FILE.createDir(getMonitorHttpChannelErrLogPath());
        FILE.createDir(getDexCacheParentDirectPath());
        FILE.createDir(getValviVioRootDir());
        // The serialized epub root is created first, then passed to the native core, which then
        // works with a folder that exists.
        core.setSerialEpubDataPath(getValviVioRootDir());
        FILE.createDir(getAdDir());
        FILE.createDir(getReadCoverPath());
    }

    /**
     * The key is a book file path; its /data/data/ prefix, via the String overload, chooses the
     * internal cache dir, which is created here.
     */
    public static String getBookCachePathName(String key) {
        String path = PATH.getCacheDir();
        if (PATH.isInternalBook(key)) {
            path = PATH.getCacheDirInternal();
        }
        FILE.createDir(path);
        // .ebk3 books hash the path alone; others hash the path plus the current file size, so
        // replacing a file with one of a different size gives a new cache name. Both variants end
        // with "4".
        if (key.toLowerCase().endsWith(".ebk3")) {
            return path + MD5.getMD5(key) + "4";
        } else {
            return path + MD5.getMD5(key + FILE.getSize(key)) + "4";
        }
    }

    public static String getBookCachePathNamePostfix(String name) {
        return getBookCachePathName(name) + ".cache";
    }

    public static String getNomedia() {
        return getWorkDir() + ".nomedia";
    }

    public static String getUsrHeadPicPath(String account) {
        return getCacheDir() + MD5.getMD5(account);
    }

    public static String getUsrHeadPicPath() {
        return getUsrHeadPicPath(Account.getInstance().getUserName());
    }

    public static String getDRMDir() {
        return getWorkDir() + "books/.esn/";
    }

    public static void updatePluginBaseDir() {
        pluginBaseDir = StorageUtils.getStorageDir();
    }

    public static String getPluginBaseDir() {
        // Refreshes the shared pluginBaseDir as a side effect, so the result follows the storage
        // dir current at call time.
        pluginBaseDir = StorageUtils.getStorageDir();
        return pluginBaseDir + FOLDER_NAME + "/plugins/";
    }

    @VersionCode(10600)
    public static String getAdDir() {
        return FileDownloadConfig.DOWNLOAD_ROOT_PATH + ".ad/";
    }

    @VersionCode(10600)
    public static String getAdPath(String url) {
        // Uses String.hashCode, which can be negative, so a file name may begin with '-', and two
        // URLs with the same hash share one file.
        return getAdDir() + url.hashCode();
    }

    public static String getBackupDir() {
        return getWorkDir() + "backup/";
    }

    public static String getGuideFilePath() {
        return getBackupDir() + "guide.gd";
    }

    /**
     * An empty or null URL yields "" rather than a path, so callers must check before using it as
     * a file.
     */
    public static String getCover(String url) {
        if (StringUtil.isEmpty(url)) {
            return "";
        }
        return getCoverDir() + url.hashCode() + ".jpg";
    }

    /**
     * Strips one pair of wrapping marks: "<<abc>>" becomes "abc" and "《abc》" becomes "abc"; a name
     * wrapped on one side only is returned unchanged.
     */
    public static String getBookNameNoQuotation(String bookName) {
        if (bookName == null)
            return "";
        else if (bookName.startsWith("<<") && bookName.endsWith(">>"))
            return bookName.substring(2, bookName.length() - 2);
        else if (bookName.startsWith("《") && bookName.endsWith("》"))
            return bookName.substring(1, bookName.length() - 1);

        return bookName;
    }

    /**
     * 给书名加上书名号《》
     *
     * @param bookName
     * @return 书名为空返回空字符，否则返回加上书名号的书名
     */
    public static String getBookNameWithQuotation(String bookName) {
        // Names already wrapped in either style come back as they are, so repeated calls never
        // double the marks.
        if (bookName == null)
            return "";
        else if ((bookName.startsWith("<<") && bookName.endsWith(">>"))
                || (bookName.startsWith("《") && bookName.endsWith("》")))
            return bookName;
        return "《" + bookName + "》";
    }

    public static String getNoteBook() {
        return getWorkDir() + "NoteBook/";
    }

    public static String getLogDir() {
        return getWorkDir() + "logs/";
    }

    //查找失败的
    public static String getOpenFailDir() {
        return getWorkDir() + "books/.openfail/";
    }

    public static String getBookNameCheckOpenFail(String strName) {
        return getOpenFailDir() + MD5.getMD5(strName);
    }

    public static String getCoverPathName(String key) {
        return getCoverDir() + FILE.getNameNoPostfix(key) + ".jpg";
    }

    /**
     * Named by the hash of "bookId_chapterId", e.g. book 12 chapter 34 hashes the text "12_34"; no
     * extension is added.
     */
    public static String getCoverPathName(int bookId, int chapterId) {
        return getCoverDir() + (bookId + "_" + chapterId).hashCode();
    }

    public static String getReadCoverPath() {
        return getCoverDir() + "/readCover/";
    }

    /**
     * Only the last path segment of key is kept, so books with the same file name from different
     * folders map to one path.
     */
    public static final String getBookPath(String key) {
        File file = new File(key);
        return getBookDir() + file.getName();
    }

    public static String getIdeaDir() {
        return getBookDir() + "/.idea/";
    }

    public static String getChapPageAdvDir() {
        return getBookDir() + ".pageadv/";
    }

    public static String getChapPageAdvBookDir(int bookID) {
        return getChapPageAdvDir() + bookID;
    }

    public static String getChapPageAdvConfPath(int bookID) {
        return getChapPageAdvBookDir(bookID) + File.separator + "conf.json";
    }

    public static String getChapPageAdvTemplatePath(int bookID, int chapterId) {
        return getChapPageAdvBookDir(bookID) + File.separator + "ad_" + chapterId + ".html";
    }

    /**
     * The image name is the URL's MD5 plus the suffix Util derives from the URL, so one URL maps
     * to one file per book.
     */
    public static String getChapPageAdvImagePath(int bookID, String url) {
        String name = MD5.md5(url) + "." + Util.getImageSuffix(url);
        return getChapPageAdvBookDir(bookID) + File.separator + name;
    }


    public static String getReadingPendantDir() {
        return getBookDir() + ".readingPendant/" + "1433684600/";
    }

    public static String getConfigZipFile_Baidu() {
        return getCacheDir() + "config_baidu.bak";
    }

    public static String getValviVioRootDir() {
        return getBookDir() + "zyepub" + File.separator;
    }

    public static String getValviVioBookDir(int bookId) {
        return getValviVioRootDir() + bookId + File.separator;
    }

    public static String getValviVioChapPathName(int bookId, int chapterId) {
        return getValviVioBookDir(bookId) + "c-" + chapterId + ".zycp";
    }

    public static String getValviVioPreResPathName(int bookId) {
        return getValviVioBookDir(bookId) + "preRes.zip";
    }

    public static String getValviVioBookResDir(int bookId) {
        return getValviVioBookDir(bookId) + "pubres" + File.separator;
    }

    public static String getValviVioResPathName(int bookId, int resId) {
        return getValviVioBookResDir(bookId) + "public-" + resId + ".zyres";
    }

    /**
     * 根据用户拿到的原始书名获取轻epub书名
     */
    public static String getRealValvivioBookName(String bookname) {
        // Null or empty input returns null. With no extension, ".zyepub" is appended; a different
        // extension has that many trailing characters swapped for "zyepub"; an existing zyepub
        // name is returned as is.
        if (StringUtil.isEmpty(bookname)) {
            return null;
        }
        String postfix = FILE.getExt(bookname);
        if (StringUtil.isEmpty(postfix)) {
            return bookname + ".zyepub";
        } else if (!TextUtils.equals("zyepub", postfix)) {
            return bookname.substring(0, bookname.length() - postfix.length()) + "zyepub";
        } else {
            return bookname;
        }
    }

    public static String getImageSaveDir() {
        return getWorkDir() + "saveImage/";
    }

    /**
     * getExternalCacheDir can return null when external storage is unavailable; the resulting
     * exception is caught and the path is rebuilt under Android/data/<package>/cache/download/ on
     * the sd card dir.
     */
    public static String getSdcardCache() {
        String path;
        try {
            path = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator + "download" + File.separator;
        } catch (Throwable e) {
            path = StorageUtils.getSdCardDir() + "Android/data/" + APP.getAppContext().getPackageName() + "/cache" + "/download" + "/";
        }
        return path;
    }

    public static String getEditorDraftDir() {
        return getExternalCacheDir() + "editorDraft" + File.separator;
    }

    /**
     * Same fallback as getSdcardCache without the download segment; the result always ends with a
     * separator so callers append names directly.
     */
    public static String getExternalCacheDir() {
        String path;
        try {
            path = APP.getAppContext().getExternalCacheDir().getAbsolutePath() + File.separator;
        } catch (Throwable e) {
            path = StorageUtils.getSdCardDir() + "Android/data/" + APP.getAppContext().getPackageName() + "/cache" + "/";
        }
        return path;
    }

    public static String getInsidePluginPath() {
        return ReadTheme.getInsidePluginDir();
    }

}
