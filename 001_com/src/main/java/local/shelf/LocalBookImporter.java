/*
 * Adds local TXT, EPUB and PDF files to the bookshelf database, either one file that is then
 * opened at once, or many files in the background. A single import goes through
 * importWithPermission, which calls addFileToShelf directly or defers it through
 * PermissionImportTask. addFileToShelf checks the path and extension, then calls addBookToShelf
 * inside a DBAdapter transaction and opens the stored book. addBooksToShelf runs the same
 * addBookToShelf for each path on ThreadPool and stops early once running is cleared. Both paths
 * lock the DBAdapter singleton, and each book's cover ends up as a cached image path or a digit
 * from 0 to 2.
 */
package local.shelf;

import android.text.TextUtils;

import app.launch.BookBrowserLauncher;
import app.permission.PermissionUtils;
import app.util.BitmapUtil;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.util.LocalBookAddShelfCallBack;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * 描述：功能 添加 本地书籍 到  书架
 */

public class LocalBookImporter {

    /**
     * Cover indices 0 to 2, the same range that randomCoverIndex returns and getCoverResource
     * accepts.
     */
    public static final int COVER_INDEX_1 = 0;
    public static final int COVER_INDEX_2 = 1;
    public static final int COVER_INDEX_3 = 2;

    /**
     * addBooksToShelf sets this true just before it submits its task, and the background loop
     * checks it before each file and stops once it is false. It is public and volatile so another
     * thread can clear it.
     */
    public volatile boolean running = false;
    //    可设计为 单例模式调用
    public static volatile LocalBookImporter instance = null;
    /**
     * Fetched once when the importer is built and used by addBookToShelf for inserts, while the
     * other methods call DBAdapter.getInstance() directly.
     */
    public DBAdapter dbAdapter = DBAdapter.getInstance();


    /**
     * Static entry that PermissionResultHandler uses to reach the private addFileToShelf after the
     * permission request returns.
     */
    public static void importFile(LocalBookImporter importer, String path) {
        importer.addFileToShelf(path);
    }

    /**
     * 功能 添加文件到 书籍管理器
     */
    private void addFileToShelf(String filePath) {

        // These checks run before any locking, so an empty path or a missing file only shows a
        // toast.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            PluginRely.showToast(APP.getString(R.string.local_book_path_invalid));
            return;
        }
        if (isUnsupportedType(filePath)) {
            PluginRely.showToast(APP.getString(R.string.local_book_type_invalid));
            return;
        }
        // Locking the DBAdapter singleton keeps this transaction from interleaving with the batch
        // import in addBooksToShelf, which locks the same object.
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
//            更新到 书架和数据库
            if (addBookToShelf(filePath)) {
//       从数据库查询到  刚才跟新的 book
                BookItem bi = DBAdapter.getInstance().queryBook(filePath);
                // Branches on the type read back from the database, not on the file extension.
                if (bi.mType == CONSTANT.BOOKTYPE_PDF) {
//  打开 pdf
                    BookBrowserLauncher.openPdfBookItem(bi);
                } else {
//  打开 txt/epub 书籍
                    BookBrowserLauncher.openBookItem(bi, 0);
                }
            } else {
                PluginRely.showToast(APP.getString(R.string.local_book_add_shelf_fail));
            }
            // The transaction is marked successful on both branches, including after the failure
            // toast.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }

    /**
     * Tests the extension of the full path without regard to case: "Book.TXT" and "a.pdf" pass,
     * while "a.mobi" leaves endName empty and is reported as unsupported.
     */
    private boolean isUnsupportedType(String filePath) {

        String endName = "";
        if (!filePath.toLowerCase().endsWith(".txt")) {
            if (filePath.toLowerCase().endsWith(".epub"))
                endName = ".epub";
            else if (filePath.toLowerCase().endsWith(".pdf"))
                endName = ".pdf";
        } else {
            endName = ".txt";
        }
        return TextUtils.isEmpty(endName);
    }

    public LocalBookImporter() {
        super();
    }

    /**
     * Creates the instance lazily with a double check, which relies on instance being volatile.
     * The public constructor still allows other instances, each with its own running flag.
     */
    public static LocalBookImporter getInstance() {
        if (instance == null) {
            synchronized (LocalBookImporter.class) {
                if (instance == null) {
                    instance = new LocalBookImporter();
                }
            }
        }
        return instance;
    }

    /**
     * 获取封面数组索引 对应的 封面资源id (匹配 1-3)
     */
    public static int getCoverResourceFromString(String coverPathName) {
        // "2" maps to the third cover, while "abc", null or "7" fall back to the first: parse
        // failures go to index 0, and getCoverResource clamps numbers that are out of range.
        int iRet;
        try {
            iRet = getCoverResource(Integer.parseInt(coverPathName));
        } catch (Exception e) {
            iRet = getCoverResource(0);
        }
        return iRet;
    }

    /**
     * 根据 封面id 获取图片资源id，超出范围时使用第一个封面
     */
    public static int getCoverResource(int nId) {
        int[] g_cover = new int[]
                {       /** 封面资源 */
                        R.drawable.icon_local_book_cover1,
                        R.drawable.icon_local_book_cover2,
                        R.drawable.icon_local_book_cover3}
                ;
        // Any index outside 0 to 2, negative or too large, gets the first cover instead of
        // throwing.
        if (nId < 0 || nId >= g_cover.length) {
            return g_cover[0];
        }
        return g_cover[nId];
    }

    /**
     * offsetId(5) returns 100000005. The field is a public mutable static, so changing it shifts
     * every later result.
     */
    public static long ID_OFFSET = 100000000L;

    public static long offsetId(long id) {
        return id + ID_OFFSET;
    }

    /**
     * The test ignores case, so "Doc.PDF" counts, and an empty or null name is not a PDF.
     */
    public static boolean isPdf(String filename) {
        if (TextUtils.isEmpty(filename))
            return false;

        if (filename.toLowerCase().endsWith(".pdf"))
            return true;

        return false;
    }

    /**
     * 添加一本书到书架
     */
    public boolean addBookToShelf(String strFileName) {
        if (TextUtils.isEmpty(strFileName))
            return false;

        boolean bRet = false;
        // Defaults to ".txt". Only names with another ending are checked again below, and an
        // unknown ending empties the value so nothing is inserted.
        String fileTypeName = ".txt";
        long fileId = 0;
        BookItem item = null;

        try {
            String bookName;
            File file = new File(strFileName);
            bookName = file.getName();
            if (!bookName.toLowerCase().endsWith(".txt")) {
                if (bookName.toLowerCase().endsWith(".epub"))
                    fileTypeName = ".epub";
                else if (bookName.toLowerCase().endsWith(".pdf"))
                    fileTypeName = ".pdf";
                else
                    fileTypeName = "";
            }

            if (!TextUtils.isEmpty(fileTypeName) && !TextUtils.isEmpty(bookName)) {
                // Removes the extension from the name, so "novel.epub" becomes "novel".
                bookName = bookName.substring(0, bookName.length() - fileTypeName.length());
                boolean success = false;
                String coverPathName = PATH.getCoverPathName(strFileName);
                LOG.E("addBookToBookShelf = ", coverPathName + "");
                Book_Property bookproperty = null;
                // PDFs skip the native parser and get a property built from the name with type
                // code 12. Other files are parsed by LayoutCore, and a null result returns false.
                if (isPdf(file.getName())) {
                    bookproperty = new Book_Property(bookName, 12, 0);
                } else {
                    bookproperty = LayoutCore.getFileBookProperty(strFileName);
                    if (bookproperty == null) {
                        return false;
                    }
                }
                int type = bookproperty.getBookType();



                // Only these three type codes create an item, and code 12 is the one given to the
                // PDF property above.
                if (type == 1 || type == 5 || type == 12) {
                    item = new BookItem(strFileName);
                    item.mAuthor = bookproperty.getBookAuthor();
                    item.mBookID = (int) fileId;
                    item.mName = TextUtils.isEmpty(bookName) ? bookproperty.getBookName() : bookName;
                }
                // fileId stays 0 here, so mBookID is 0 and extraction depends only on whether a
                // cached cover already exists at coverPathName.
                if (item.mBookID == 0 && !new File(coverPathName).exists()) {
                    // 从文件提取封面
                    String outCoverPathName = PATH.getCoverDir() + item.mFile.hashCode();
                    success = core.extractCover(item.mFile, outCoverPathName);
                    try {
                        if (success) {
                            BitmapUtil.cacheScaledImage(outCoverPathName, coverPathName);
                            FILE.delete(outCoverPathName);
                            item.mCoverPath = coverPathName;
                        } else {// 给一个默认封面
                            // Falls back to a digit from 0 to 2, which getCoverResourceFromString
                            // can later turn into a built-in drawable.
                            item.mCoverPath = randomCoverIndex() + "";
                        }
//                    保证一定有 封面
                        if (TextUtils.isEmpty(item.mCoverPath)) {
                            item.mCoverPath = randomCoverIndex() + "";
                        }
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                } else {// 数据库已存在或封面已存在
                    item.mCoverPath = coverPathName;
                }

                // 提取书的信息成功,将书插入到数据库
                if (!item.mName.equals("help")) {
                    // Reached only for names other than "help"; a book with that name is never
                    // inserted and the method returns false.
                    item.mType = bookproperty.getBookType();
                    item.mReadTime = System.currentTimeMillis();
                    item.mClass = "书架";
                    item.mBookOverStatus = 1;
                    // The magazine resource fields are copied only for the OEB type.
                    if (bookproperty != null && item.mType == CONSTANT.BOOKTYPE_OEB) {
                        item.mResourceId = bookproperty.getBookMagazineId();
                        item.mResourceName = bookproperty.getBookMagazineName();
                        item.mResourceType = bookproperty.getZYBookType();
                    }
                    // Inserts through dbAdapter inside the caller's transaction. An exception
                    // anywhere above is caught at the end and turns into a false return.
                    dbAdapter.insertBook(item);
                    bRet = true;
                }
            }
        } catch (Exception ife) {
            LOG.E("LOG", "LocalTryStream tryAnalyBook Error:" + ife.getMessage());
        }
        return bRet;
    }

    /**
     * 功能 真正 添加 本地书到 数据库
     */
    public void addBooksToShelf(final ArrayList<String> fpaths, final LocalBookAddShelfCallBack callback) {
        // A null or empty list returns at once, without calling the callback or setting running.
        if (fpaths == null || fpaths.isEmpty())
            return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.startAdd();
                }
                // Collects only the paths that were added, and these are passed to the callback at
                // the end.
                ArrayList<String> filePaths = new ArrayList<String>();
                //发起添加操作
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    int add = 0;
                    try {
                        int count = fpaths.size();
                        // 逐个添加到数据库中
                        for (int i = 0; i < count; i++) {
                            // Checked before each file, so clearing running stops the loop after
                            // the current book, and the paths left over count as failures.
                            if (!running)
                                break;
                            String fpath = fpaths.get(i);
                            if (!TextUtils.isEmpty(fpath)) {
                                boolean ret = addBookToShelf(fpath);
                                if (ret) {
                                    filePaths.add(fpath);
                                    add++;
                                }
                            }
                        }
                        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - startTime));
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    } finally {
                        // The commit and the callback sit in finally, so the callback fires even
                        // after an exception or an early stop. Failures are fpaths.size() - add:
                        // with 5 paths, 2 added and then a stop, it reports 2 added and 3 failed.
                        DBAdapter.getInstance().setTransactionSuccessful();
                        DBAdapter.getInstance().endTransaction();
                        if (callback != null) {
                            callback.endAddShelf(filePaths, add, fpaths.size() - add);
                        }
                    }
                }
            }
        };
        // Set before submission so the loop does not see false at its first check.
        running = true;
        ThreadPool.submit(r);
    }

    public int randomCoverIndex() {
        // nextInt(3) yields 0, 1 or 2, one for each of the three covers.
        Random rand = new Random();
        int index = rand.nextInt(3);
        // 0-2
        return index;
    }

    public void importWithPermission(String path) {
        // 判断 授权
        boolean hasPermitted = PermissionUtils.isPermissionGranted("android.permission.READ_EXTERNAL_STORAGE");
        if (!hasPermitted) {
            // Without permission, the request is posted to the main thread after 1000 ms, and the
            // import then runs from PermissionResultHandler.
            Util.postDelayedMainThread(new PermissionImportTask(this, path), 1000);
        } else {
            addFileToShelf(path);
        }
    }
}
