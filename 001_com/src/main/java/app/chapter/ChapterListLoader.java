/*
 * Keeps the chapter catalog of one book in step between a locally stored XML chapter list and a
 * server. getChapters and reloadChapters first run loadLocalChapters to parse the stored file into
 * mChapters, then requestChapListOnline downloads the chapters after those held into a shared
 * cache file. The download's completion event drives onFinishChapList, which parses the download
 * with ChapterXmlHandler and either copies it over the stored file or merges it in through
 * writeChapListXml before updating mChapters. Results reach callers through notifyResult, either
 * as app messages or on mLiveData when that is set. The version fields and mChapterCount are state
 * that each step reads and rewrites, so a local load must come before a request, whose URL is
 * built from them.
 */
package app.chapter;

import android.text.TextUtils;
import android.util.Xml;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.db.TmpBookPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serializable with a fixed serialVersionUID, so serialized instances keep matching as long as the
 * field set stays compatible.
 */
public class ChapterListLoader implements Serializable {
    public static final long serialVersionUID = -384668919236586013L;
    public static final String LOG_TAG = "ValviVioChapterListXML";
    public static final int FIELD_ID = 18;                                  // 章节内部ID
    public static final int FIELD_NAME = 17;                                // 章节名称
    public static final int FIELD_DELETED = 19;                             // 在线删除标识 1-标识明确已经删除
    public static final int FIELD_EDIT_VERSION = 20;                        // 编辑版本
    public static final int FIELD_WORD_COUNT = 25;                          // 字数
    public static final int FIELD_LEVEL = 21;                              // 层次
    public static final int FIELD_CHAP_FILES = 22;                          // 段落文件信息
    public static final int FIELD_CHAP_WORDS = 23;                          // 段落字数
    public static final int FIELD_CHAP_SIZES = 24;                          // 段落文件大小
    /**
     * These are state codes rather than independent bits. Each chapter field code from 17 to 25
     * already contains the chapter bit 16, and each header code from 288 to 336 contains bit 256.
     * ORing a field code into a state of 0 or 16 therefore gives exactly that code, which lets
     * endElement's equality tests match one open field at a time. For example, cn gives 16|17 = 17
     * on open and 17 & ~17 = 0 on close.
     */
    public static final int MASK_CHAPTER = 16;
    public static final int MASK_CHAPTER_NAME = 17;
    public static final int MASK_ID = 18;
    public static final int MASK_DELETED = 19;
    public static final int MASK_EDIT_VERSION = 20;
    public static final int MASK_LEVEL = 21;
    public static final int MASK_CHAP_FILES = 22;
    public static final int MASK_CHAP_WORDS = 23;
    public static final int MASK_CHAP_SIZES = 24;
    public static final int MASK_WORD_COUNT = 25;
    public static final int MASK_VERSION = 256;
    public static final int MASK_TOTAL_RECORD = 288;
    public static final int MASK_BOOK_STATE = 304;
    public static final int MASK_CONTENT_VERSION = 320;
    public static final int MASK_PREV_VERSION = 336;
    /**
     * Element names shared by ChapterXmlHandler for reading and writeChapListXml for writing: root
     * cb holds vs, pvs, ccv, bs, page/totalRecord, and cls with one cp element per chapter.
     */
    public static final String TAG_TOTAL_RECORD = "totalRecord";
    public static final String TAG_VERSION = "vs";
    public static final String TAG_PREV_VERSION = "pvs";
    public static final String TAG_CHAPTER = "cp";
    public static final String TAG_CHAPTER_NAME = "cn";
    public static final String TAG_ID = "id";
    public static final String TAG_DELETED = "cs";
    public static final String TAG_WORD_COUNT = "wc";                      // 字数
    public static final String TAG_EDIT_VERSION = "cv";
    public static final String TAG_LEVEL = "lev";
    public static final String TAG_CHAP_FILES_KEY = "cdu";
    public static final String TAG_CHAP_WORDS_KEY = "cwc";
    public static final String TAG_CHAP_SIZES_KEY = "csz";
    public static final String TAG_CONTENT_VERSION_KEY = "ccv";
    public static final String TAG_BOOK_STATE = "bs";
    /**
     * mBookID picks the stored file path and the request's bid, and mNewChapCount decides whether
     * a refetch is needed.
     */
    public BookItem mBook;
    /**
     * Stays 0 until a download is parsed, so until then loadLocalChapters reuses a non-empty
     * in-memory list whenever the local version is at least 0.
     */
    public int mServerVersion;                                             // 服务器版本号
    public String mCatalogKey;
    /**
     * Set by the progress dialog's cancel callback and reset at every request; when true it
     * suppresses the user-facing success and failure notifications.
     */
    public boolean mCancelled;
    /**
     * Null until the first load or response. Once created, the same list object is kept and
     * refilled with clear and addAll, so its copy-on-write iteration never sees a half-built list.
     */
    public CopyOnWriteArrayList<ChapterItem> mChapters;
    /**
     * True only for getChapters(true), which enables the progress dialog and the 113/114
     * notifications.
     */
    public boolean mFromUser;
    /**
     * Only the newest request is kept; starting another one cancels this one first.
     */
    public HttpRequest2 mHttpTask;
    /**
     * Re-synced to mChapters.size() after each load or merge; it feeds the request's sid and
     * getLastChapterIndex.
     */
    public int mChapterCount;
    /**
     * Static, so every loader instance downloads into the same cache file.
     */
    public static final String CACHE_FILE_PATH = PATH.getCacheDir() + "cl.cache2";
    /**
     * The vs value of the stored file as last parsed; only loadLocalChapters sets it, and the
     * request sends it as vs.
     */
    public int mLocalVersion;
    public int mPrevVersion;
    /**
     * Stays -1 until a stored file is parsed, and while it is -1 onFinishChapList never raises the
     * content upgrade.
     */
    public int mContentVersion = -1;
    /**
     * Raw text of the bs element; it may be null when the file had no or an empty bs element.
     */
    public String mFlag = "";
    /**
     * When null, results go out as app messages; when set, they are posted on it. The listener
     * clears it after each response, so one instance serves only one request.
     */
    public MsgLiveData<ArrayList<ChapterItem>> mLiveData = null;

    public ChapterListLoader(BookItem book) {
        mBook = book;
        mChapterCount = 0;
        mServerVersion = 0;
        mPrevVersion = 0;
    }

    /**
     * Joins non-empty parts with "_" and never adds a leading separator; TextUtils.isEmpty treats
     * null as empty, so null parts are skipped as well.
     */
    private void appendKeyPart(StringBuilder sb, String value) {
        if (!TextUtils.isEmpty(value)) {
            if(sb.length() == 0) {
                sb.append(value);
            }else {
                sb.append("_");
                sb.append(value);
            }
        }
    }
    /**
     * Returns a snapshot, so callers cannot modify mChapters; it returns null if no list was ever
     * built.
     */
    private ArrayList<ChapterItem> copyChapters() {
        return mChapters == null ? null : new ArrayList<>(mChapters);
    }

    /**
     * Builds the identity used for de-duplication from content fields only, not the id. For
     * example, name "Ch1", edit version 3, 2000 words, level 1, files "a" and null words and sizes
     * give "Ch1_3_2000_1_a". Two chapters alike in all these fields therefore count as duplicates
     * wherever they sit.
     */
    private String chapterKey(SerialEpubChapterItem chapter) {// 取一个chapter的key
        StringBuilder keyBuilder = new StringBuilder();
        if (chapter != null) {
            appendKeyPart(keyBuilder, chapter.mName);
            appendKeyPart(keyBuilder, String.valueOf(chapter.getEditVersion()));
            appendKeyPart(keyBuilder, String.valueOf(chapter.mWordCount));
            appendKeyPart(keyBuilder, String.valueOf(chapter.mLevel));
            appendKeyPart(keyBuilder, chapter.mChapFiles);
            appendKeyPart(keyBuilder, chapter.mChapWords);
            appendKeyPart(keyBuilder, chapter.mChapSizes);
        }
        return keyBuilder.toString();
    }

    /**
     * Fills mChapters from the stored XML file and returns a snapshot. On any failure it deletes
     * the file and empties the list rather than keeping partial data.
     */
    private ArrayList<ChapterItem> loadLocalChapters() {
        LOG.D(LOG_TAG, "loadChapList_Local:" + (mChapters == null ? 0 : mChapters.size()));
        // Skips the reparse while memory is at least as new as the last server version. For
        // example, with local 5 and server 7 the file is parsed again; with local 7 and server 7
        // the cached list is returned.
        if (mLocalVersion >= mServerVersion && mChapters != null && !mChapters.isEmpty()) {
            return copyChapters();
        }
        String bookPath = PATH.getChapListPathName_New(mBook.mBookID);
        try {
            if (FILE.isExist(bookPath)) {
                LOG.I(LOG_TAG, "-------Start XML Parser-------");
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                final SAXParser parser = factory.newSAXParser();
                final XMLReader reader = parser.getXMLReader();
                ChapterXmlHandler chapterXmlHandler = new ChapterXmlHandler();

                reader.setContentHandler(chapterXmlHandler);
                // The stream is closed in finally, so the file handle is released even when
                // parsing throws and the catch below deletes the file.
                final FileInputStream fis = new FileInputStream(bookPath);
                final InputSource inputSource = new InputSource(fis);
                try {
                    reader.parse(inputSource);
                } finally {
                    fis.close();
                }

                // Refills the existing list instead of replacing it, so references already held to
                // mChapters keep seeing current data.
                if (mChapters == null) {
                    mChapters = new CopyOnWriteArrayList<>();
                } else {
                    mChapters.clear();
                }
                mChapters.addAll(chapterXmlHandler.mChapters);
                mLocalVersion = chapterXmlHandler.mCatalogVersion;
                mPrevVersion = chapterXmlHandler.mPrevVersion;
                // Maps -1 (no ccv element) to 0, so after any local load the content upgrade check
                // in onFinishChapList can fire.
                mContentVersion = chapterXmlHandler.mContentVersion == -1 ? 0 : chapterXmlHandler.mContentVersion;
                mFlag = chapterXmlHandler.mFlag;
                mChapterCount = mChapters.size();
                // A duplicate key is treated like a corrupt file: the throw lands in the catch
                // below, which deletes the file.
                if (hasDuplicateChapters()) {
                    throw new Exception("\u7ae0\u8282\u51fa\u73b0\u91cd\u590d");
                }
                LOG.I(LOG_TAG, "-------ZYEPUB End XML Parser-------");
            }
        } catch (Exception e) {
            // 出错则清空
            final boolean delete = FILE.delete(bookPath);
            LOG.E(LOG_TAG, "loadChapList_Local delete:" + delete);
            if (mChapters != null) {
                mChapters.clear();
            }
            mChapterCount = 0;
            LOG.E(LOG_TAG, "loadChapList_Local error:" + e.getMessage());
        }
        return copyChapters();
    }

    /**
     * Starts an asynchronous download of the catalog tail. Nothing is returned; the outcome
     * arrives in the listener.
     */
    private void requestChapListOnline() {
        // Cancels a pending download and removes its cache file, so a partial file from that
        // download is not parsed as the new answer.
        if (mHttpTask != null) {
            mHttpTask.cancel();
            mHttpTask = null;
            FILE.delete(CACHE_FILE_PATH);
        }
        mCancelled = false;
        // Book id 0 gets no request, matching the early returns in getChapters and reloadChapters.
        if (mBook.mBookID == 0) {
            return;
        }
        // sid is one past the count held, in line with the 1-based ids in the file. For example,
        // 120 chapters held at version 5 give sid=121&vs=5.
        String requestUrl = URL.URL_CHAP_LIST_NEW + "&bid=" + mBook.mBookID + "&sid=" + (mChapterCount + 1) + "&vs=" + mLocalVersion;
        // The timestamp parameter is added only when the book reports new chapters.
        if (mBook.mNewChapCount > 0) {
            requestUrl += "&timestamp=" + DATE.getFixedTimeStamp();
        }
        requestUrl = URL.appendURLParam(requestUrl);
        final String requestUrl2 = requestUrl;
        // Captured now, so onFinishChapList receives the sid that was actually sent even if
        // mChapterCount changes before the response.
        final int sid = mChapterCount + 1;
        mHttpTask = new HttpRequest2();
        mHttpTask.setListener(new HttpListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventId, Object data) {
                switch (eventId) {
                    // Event 0 is handled as a failure: it sends message codes when there is no
                    // LiveData, otherwise it posts the network error text with state 3.
                    case 0:
                        if(mLiveData == null) {
                            APP.sendEmptyMessage(920002);
                            // The 114 code is sent only for user-started requests that were not
                            // cancelled.
                            if (mFromUser && !mCancelled)
                                APP.sendEmptyMessage(114);
                        }else {
                            mLiveData.postText(3,APP.getString(R.string.network_general_error));
                        }
                        mLiveData = null;
                        break;
                    case 7:
                        // Event 7 hands the downloaded cache file to onFinishChapList; the
                        // LiveData is cleared only after notifyResult has used it there.
                        onFinishChapList(requestUrl2, sid);
                        mLiveData = null;
                        break;
                    default:
                        break;
                }
            }
        });
        LOG.D(LOG_TAG, "loadChapList_Online:" + requestUrl2);
        mHttpTask.downloadToFile(requestUrl2, CACHE_FILE_PATH);
    }

    /**
     * synchronized so two completions on this instance cannot interleave their file rewrites and
     * list updates.
     */
    private synchronized void onFinishChapList(final String requestUrl, final int sid) {
        LOG.D(LOG_TAG, "onFinishChapList start");
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            final SAXParser parser = factory.newSAXParser();
            final XMLReader reader = parser.getXMLReader();
            final String filePathName = PATH.getChapListPathName_New(mBook.mBookID);
            final File newFile = new File(CACHE_FILE_PATH);
            if (newFile.exists()) {
                ChapterXmlHandler chapterXmlHandler = new ChapterXmlHandler();
                reader.setContentHandler(chapterXmlHandler);
                // A cancelled request still reports 920002 (or a state 3 post) and leaves the
                // stored file and the list untouched.
                if (mCancelled) {
                    notifyResult(920002, false);
                    return;
                }

                if (!newFile.exists()) {
                    notifyResult(920002, false);
                    return;
                }
                final FileInputStream fis = new FileInputStream(CACHE_FILE_PATH);
                final InputSource inputSource = new InputSource(fis);
                try {
                    reader.parse(inputSource);
                } finally {
                    fis.close();
                }
                // Overwrites the server version even when nothing is stored below, so the next
                // loadLocalChapters reparses if this exceeds mLocalVersion.
                mServerVersion = chapterXmlHandler.mCatalogVersion;
                LOG.D(LOG_TAG, "mServerChapListVersion:" + mServerVersion + " mLocalContentVersion:" + mLocalVersion + " chapterXmlHandler.mContentVersion:" + chapterXmlHandler.mContentVersion);
                boolean needUpgrade = false;
                // Both sides must know a content version, and only a strictly higher one counts.
                // For example, local 2 and server 3 set needUpgrade, while server 2 or -1 does
                // not.
                if (mContentVersion != -1 && chapterXmlHandler.mContentVersion != -1 && chapterXmlHandler.mContentVersion > mContentVersion) {
                    needUpgrade = true;
                    // The per-book preference limits message 920017 to once per book; needUpgrade
                    // itself is still set every time.
                    if (!TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog" + mBook.mBookID, false)) {
                        TmpBookPrefs.getInstance().putBoolean("chapter_content_delete_dialog" + mBook.mBookID, true);
                        APP.sendEmptyMessage(920017);
                    }
                }
                boolean needToSerializer = false;
                // A response with no chapters is still stored when the content version rose, so
                // the new ccv is persisted.
                if (chapterXmlHandler.mChapters != null && (!chapterXmlHandler.mChapters.isEmpty() || needUpgrade)) {
                    LOG.D(LOG_TAG, "needToUpdate");
                    // A version change discards the stored file, which sends control to the copy
                    // branch below. If the delete fails, the method stops here and the cache file
                    // is kept.
                    if (mServerVersion != mLocalVersion) {
                        LOG.D(LOG_TAG, "needToUpdate delete file");
                        if (!FILE.delete(filePathName)) {
                            LOG.D(LOG_TAG, "needToUpdate delete file fail");
                            return;
                        }
                    }
                    mPrevVersion = chapterXmlHandler.mPrevVersion;
                    needToSerializer = true;
                    // Same version with a stored file means a merge through writeChapListXml;
                    // otherwise the download becomes the stored file as is.
                    if (FILE.isExist(filePathName)) {
                        LOG.D(LOG_TAG, "needToUpdate tryXmlSerializer");
                        // Must run before the merge below. It drops from chapterXmlHandler.mChapters
                        // every remote chapter whose key is already held, so only new chapters get
                        // appended to mChapters afterwards; it also renumbers and dedups mChapters
                        // itself.
                        writeChapListXml(chapterXmlHandler.mChapters, mServerVersion, chapterXmlHandler.mPrevVersion, chapterXmlHandler.mContentVersion, chapterXmlHandler.mFlag);
                    } else {
                        // The stored file is replaced byte for byte by the server response,
                        // including its vs, pvs and ccv.
                        LOG.D(LOG_TAG, "needToUpdate copy file");
                        FILE.createEmptyFile(filePathName);
                        new File(filePathName).createNewFile();
                        FILE.copy(CACHE_FILE_PATH, filePathName);
                    }
                    FILE.delete(CACHE_FILE_PATH);
                }
                // With both lists empty, a user request reports 114 and returns before
                // mChapterCount and the final notification are updated.
                if (mFromUser) {
                    if ((mChapters == null || mChapters.size() == 0) && (chapterXmlHandler.mChapters == null || chapterXmlHandler.mChapters.isEmpty())) {
                        notifyResult(114, false);
                        return;
                    }
                    if (!mCancelled) {
                        notifyResult(113, true);
                    }
                }
                if (mChapters != null && mChapters.size() > 0 && chapterXmlHandler.mChapters != null && chapterXmlHandler.mChapters.size() > 0) { // 刷新成功后合并本地内容和下载的内容
                    SerialEpubChapterItem chapterLocal = (SerialEpubChapterItem) mChapters.get(0);
                    SerialEpubChapterItem chapterRemote = (SerialEpubChapterItem) chapterXmlHandler.mChapters.get(0);
                    LOG.D(LOG_TAG, "chapterRemote:" + chapterRemote.getChapIndex() + " chapterLocal:" + chapterLocal.getChapIndex());
                    LOG.D(LOG_TAG, "chapterRemote size:" + chapterXmlHandler.mChapters.size() + " chapterLocal size:" + mChapters.size());
                    LOG.D(LOG_TAG, "chapterRemote name:" + chapterRemote.getName() + " chapterLocal name:" + chapterLocal.getName());
                    // 首章序号不同时追加下载的章节
                    if(chapterRemote.getChapIndex() != chapterLocal.getChapIndex()) {
                        // Remote indices come from the server's ids, not from the renumbering in
                        // writeChapListXml. For example, a local first index of 0 against a remote
                        // first index of 120 appends, while a remote list that again starts at
                        // index 0 is not merged into memory.
                        mChapters.addAll(mChapters.size(), chapterXmlHandler.mChapters);
                    }
                    mServerVersion = chapterXmlHandler.mCatalogVersion;
                    mPrevVersion = chapterXmlHandler.mPrevVersion;
                    mFlag = chapterXmlHandler.mFlag;
                } else if (chapterXmlHandler.mChapters.size() > 0) {
                    if (mChapters == null) {
                        mChapters = new CopyOnWriteArrayList<>();
                    } else {
                        mChapters.clear();
                    }
                    mChapters.addAll(chapterXmlHandler.mChapters);
                    mServerVersion = chapterXmlHandler.mCatalogVersion;
                    mPrevVersion = chapterXmlHandler.mPrevVersion;
                    mFlag = chapterXmlHandler.mFlag;
                    LOG.D(LOG_TAG, "mAbsChapters:" + mChapters.size());
                }
                mChapterCount = mChapters == null ? 0 : mChapters.size();
                // An empty result reports failure. Otherwise success is reported only when
                // something was stored above, and the success post carries a snapshot of
                // mChapters.
                if (mChapters == null || mChapters.isEmpty()) {
                    notifyResult(920002, false);
                } else if (needToSerializer) {
                    notifyResult(1141, true);
                }
            } else {
                // A missing cache file reports like a failed download.
                notifyResult(920002, false);
                if (mFromUser && !mCancelled) {
                    notifyResult(114, false);
                }
            }
        } catch (Exception e) {
            // Any parse or file error ends the same way as a missing download; mChapters keeps
            // whatever state it had reached.
            LOG.e(e);
            notifyResult(920002, false);
            if (mFromUser && !mCancelled) {
                notifyResult(114, false);
            }
        }
        LOG.D(LOG_TAG, "onFinishChapList end");
    }

    /**
     * With LiveData set, the callback code is ignored: success posts state 1 with a snapshot of
     * the chapters, and failure posts state 3 with empty text.
     */
    private void notifyResult(int callback, boolean isSuccess) {
        if(mLiveData == null) {
            APP.sendEmptyMessage(callback);
        }else {
            if(isSuccess){
                mLiveData.postData(1,copyChapters());
            }else {
                mLiveData.postText(3,"");
            }
        }

    }

    /**
     * Rewrites the stored file as the de-duplicated local chapters followed by the remote chapters
     * not already present. As side effects it renumbers ids 1..n, replaces mChapters with the kept
     * local chapters, and trims chapterList in place to the new remote chapters only.
     */
    private void writeChapListXml(ArrayList<ChapterItem> chapterList, int catalogVersion, int prevVersion, int contentVersion, String flag) throws Exception {
        // Writes to a .tmp sibling and renames only at the end, so an exception while writing
        // leaves the stored file untouched.
        final String savePathNameString = PATH.getChapListPathName_New(mBook.mBookID) + ".tmp";
        File saveBook = new File(savePathNameString);
        saveBook.createNewFile();
        FileOutputStream fosw = new FileOutputStream(saveBook);
        try {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        final long t = System.currentTimeMillis();
        xmlSerializer.setOutput(fosw, "UTF-8");
        int chapterRemoteLenth = chapterList == null ? 0 : chapterList.size();// 远程下载的
        int chapterLocalLenth = mChapters == null ? 0 : mChapters.size();
        xmlSerializer.startDocument("UTF-8", Boolean.valueOf(false));
        xmlSerializer.startTag(null, "cb");
        xmlSerializer.startTag(null, TAG_VERSION);
        xmlSerializer.text(String.valueOf(catalogVersion));
        xmlSerializer.endTag(null, TAG_VERSION);
        xmlSerializer.startTag(null, TAG_PREV_VERSION);
        xmlSerializer.text(String.valueOf(prevVersion));
        xmlSerializer.endTag(null, TAG_PREV_VERSION);
        xmlSerializer.startTag(null, TAG_CONTENT_VERSION_KEY);
        xmlSerializer.text(String.valueOf(contentVersion));
        xmlSerializer.endTag(null, TAG_CONTENT_VERSION_KEY);
        xmlSerializer.startTag(null, TAG_BOOK_STATE);
        xmlSerializer.text(flag);
        xmlSerializer.endTag(null, TAG_BOOK_STATE);

        xmlSerializer.startTag(null, "page");
        xmlSerializer.startTag(null, TAG_TOTAL_RECORD);
        // The total is the sum of both input sizes before duplicates are dropped.
        int count = chapterRemoteLenth + chapterLocalLenth;
        xmlSerializer.text(String.valueOf(count));
        xmlSerializer.endTag(null, TAG_TOTAL_RECORD);
        xmlSerializer.endTag(null, "page");
        xmlSerializer.startTag(null, "cls");
        ArrayList<ChapterItem> serverChapters = new ArrayList<ChapterItem>();
        int newId = 0;
        ChapterItem chapItem = null;
        HashMap<String, ChapterItem> chapKeys = new HashMap<String, ChapterItem>();
        // The first occurrence of a key wins and later local duplicates are dropped; ids follow
        // the kept order, so 3 kept chapters get ids 1, 2 and 3.
        for (int i = 0; i < chapterLocalLenth; i++) {
            chapItem = mChapters.get(i);
            String key = chapterKey((SerialEpubChapterItem) chapItem);
            if (chapKeys.containsKey(key)) {
                LOG.D(LOG_TAG, "local containsKey:" + key);
                continue;
            }
            chapKeys.put(key, chapItem);
            serverChapters.add(chapItem);
            xmlSerializer.startTag(null, TAG_CHAPTER);
            xmlSerializer.startTag(null, TAG_ID);
            newId = serverChapters.size();
            xmlSerializer.text(String.valueOf(newId));
            xmlSerializer.endTag(null, TAG_ID);
            xmlSerializer.startTag(null, TAG_CHAPTER_NAME);
            xmlSerializer.text(chapItem.mName);
            xmlSerializer.endTag(null, TAG_CHAPTER_NAME);
            xmlSerializer.startTag(null, TAG_EDIT_VERSION);
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).getEditVersion()));
            xmlSerializer.endTag(null, TAG_EDIT_VERSION);
            xmlSerializer.startTag(null, TAG_DELETED);
            xmlSerializer.text(String.valueOf(chapItem.isDeleted() ? 1 : 0));
            xmlSerializer.endTag(null, TAG_DELETED);
            xmlSerializer.startTag(null, TAG_WORD_COUNT);
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).mWordCount));
            xmlSerializer.endTag(null, TAG_WORD_COUNT);
            xmlSerializer.startTag(null, TAG_LEVEL);
            // Levels of 0 or below are written as 1, the same clamp the parser applies.
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).mLevel > 0 ? ((SerialEpubChapterItem) chapItem).mLevel : 1));
            xmlSerializer.endTag(null, TAG_LEVEL);

            xmlSerializer.startTag(null, TAG_CHAP_FILES_KEY);
            xmlSerializer.text(((SerialEpubChapterItem) chapItem).mChapFiles);
            xmlSerializer.endTag(null, TAG_CHAP_FILES_KEY);

            xmlSerializer.startTag(null, TAG_CHAP_WORDS_KEY);
            String chapWords = ((SerialEpubChapterItem) chapItem).mChapWords;
            // Null paragraph words and sizes are written as empty elements; the parser then leaves
            // the field at its default, because empty text is skipped.
            xmlSerializer.text(chapWords == null ? "" : chapWords);
            xmlSerializer.endTag(null, TAG_CHAP_WORDS_KEY);

            xmlSerializer.startTag(null, TAG_CHAP_SIZES_KEY);
            String chapSizes = ((SerialEpubChapterItem) chapItem).mChapSizes;
            xmlSerializer.text(chapSizes == null ? "" : chapSizes);
            xmlSerializer.endTag(null, TAG_CHAP_SIZES_KEY);

            xmlSerializer.endTag(null, TAG_CHAPTER);
        }
        int keptChapterCount = serverChapters.size();
        // Memory now mirrors the kept local part of the file, and keptChapterCount is the base for
        // the remote ids.
        if (mChapters != null) {
            mChapters.clear();
            mChapters.addAll(serverChapters);
            keptChapterCount = mChapters.size();
            LOG.D(LOG_TAG, "getChapterKey local max ID:" + keptChapterCount);
        }
        serverChapters = new ArrayList<ChapterItem>();
        // Remote chapters whose key matches a local one or an earlier remote one are skipped, so
        // only genuinely new chapters are written.
        for (int i = 0; i < chapterRemoteLenth; i++) {
            chapItem = chapterList.get(i);
            String key = chapterKey((SerialEpubChapterItem) chapItem);
            if (chapKeys.containsKey(key)) {
                LOG.D(LOG_TAG, "server containsKey:" + key);
                continue;
            }
            chapKeys.put(key, chapItem);
            serverChapters.add(chapItem);
            // Remote ids continue after the local ones. For example, 3 kept local chapters and 2
            // new remote ones give ids 4 and 5, which read back as indices 3 and 4.
            int remoteChapterId = keptChapterCount + serverChapters.size();
            LOG.D(LOG_TAG, "getChapterKey server ID:" + remoteChapterId);
            xmlSerializer.startTag(null, TAG_CHAPTER);
            xmlSerializer.startTag(null, TAG_ID);
            xmlSerializer.text(String.valueOf(remoteChapterId));
            xmlSerializer.endTag(null, TAG_ID);
            xmlSerializer.startTag(null, TAG_CHAPTER_NAME);
            xmlSerializer.text(chapItem.mName);
            xmlSerializer.endTag(null, TAG_CHAPTER_NAME);
            xmlSerializer.startTag(null, TAG_EDIT_VERSION);
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).getEditVersion()));
            xmlSerializer.endTag(null, TAG_EDIT_VERSION);
            xmlSerializer.startTag(null, TAG_DELETED);
            xmlSerializer.text(String.valueOf(chapItem.isDeleted() ? 1 : 0));
            xmlSerializer.endTag(null, TAG_DELETED);
            xmlSerializer.startTag(null, TAG_WORD_COUNT);
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).mWordCount));
            xmlSerializer.endTag(null, TAG_WORD_COUNT);
            xmlSerializer.startTag(null, TAG_LEVEL);
            xmlSerializer.text(String.valueOf(((SerialEpubChapterItem) chapItem).mLevel > 0 ? ((SerialEpubChapterItem) chapItem).mLevel : 1));
            xmlSerializer.endTag(null, TAG_LEVEL);

            xmlSerializer.startTag(null, TAG_CHAP_FILES_KEY);
            xmlSerializer.text(((SerialEpubChapterItem) chapItem).mChapFiles);
            xmlSerializer.endTag(null, TAG_CHAP_FILES_KEY);

            xmlSerializer.startTag(null, TAG_CHAP_WORDS_KEY);
            String chapWords = ((SerialEpubChapterItem) chapItem).mChapWords;
            xmlSerializer.text(chapWords == null ? "" : chapWords);
            xmlSerializer.endTag(null, TAG_CHAP_WORDS_KEY);

            xmlSerializer.startTag(null, TAG_CHAP_SIZES_KEY);
            String chapSizes = ((SerialEpubChapterItem) chapItem).mChapSizes;
            xmlSerializer.text(chapSizes == null ? "" : chapSizes);
            xmlSerializer.endTag(null, TAG_CHAP_SIZES_KEY);

            xmlSerializer.endTag(null, TAG_CHAPTER);
        }
        // The caller depends on this trimming, because onFinishChapList appends chapterList to
        // mChapters afterwards.
        if (chapterList != null) {
            chapterList.clear();
            chapterList.addAll(serverChapters);
        }
        xmlSerializer.endTag(null, "cls");

        xmlSerializer.endTag(null, "cb");
        xmlSerializer.endDocument();
        final long t2 = System.currentTimeMillis();
        final long d = t2 - t;
        LOG.I("LOG", "ZYEPUB Chap 2 XML parser Time :" + d);
        fosw.flush();
        } finally {
            fosw.close();
        }
        FILE.rename(savePathNameString, PATH.getChapListPathName_New(mBook.mBookID));
    }

    /**
     * Returns a snapshot right away and may start an online request whose result arrives later
     * through messages or mLiveData. mFromUser is stored for that request.
     */
    public ArrayList<ChapterItem> getChapters(boolean fromUser, final int readChapIdx, final boolean imageBook) {
        mFromUser = fromUser;
        if (mBook.mBookID == 0) {
            return copyChapters();
        }
        boolean async = false;
        loadLocalChapters();
        if (mChapters != null && !mChapters.isEmpty()) {
            // The book announces more new chapters than the list holds, so the list may be
            // incomplete and a refresh is started even though local data exists.
            if (mBook.mNewChapCount > mChapters.size()) { // 目录可能不全
                LOG.D(LOG_TAG, "getChapters newChapCount:" + mBook.mNewChapCount + " mAbsChapters size:" + mChapters.size());
                async = true;
            } else if (imageBook && mChapters.size() > readChapIdx) {
                APP.sendEmptyMessage(1141);
            }
        }
        if (mChapters == null || mChapters.isEmpty() || async) {
            // 检测当前网络情况，无网络则提示用户
            if (Device.getNetType() == -1) {
                if(mLiveData == null){
                    APP.showToast(R.string.network_general_error);
                    APP.sendEmptyMessage(920002);
                }else {
                    if (mChapters == null || mChapters.isEmpty())
                        mLiveData.postText(3,APP.getString(R.string.network_general_error));
                }
                return copyChapters();
            }
            // Only user-started loads show the dialog; cancelling it sets mCancelled and does not
            // stop the download itself.
            if (mFromUser) {
                APP.showProgressDialog(APP.getString(R.string.refresh_tip),new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object data) {
                        mCancelled = true;
                    }
                },null);
            }
            requestChapListOnline();
        }
        return copyChapters();
    }

    /**
     * Only a bs value of "Y", in any case, counts; a null or empty value gives false.
     */
    public boolean isFlagged() {
        return !TextUtils.isEmpty(mFlag) && mFlag.equalsIgnoreCase("Y");
    }

    /**
     * Counts of 0 or 1 give Integer.MAX_VALUE; otherwise the result is the last 0-based index, so
     * 10 chapters give 9.
     */
    public int getLastChapterIndex() {
        return mChapterCount <= 1 ? Integer.MAX_VALUE : mChapterCount - 1;
    }

    /**
     * Uses the same keys as writeChapListXml, so it reports exactly the chapters that a rewrite
     * would drop.
     */
    public boolean hasDuplicateChapters() {
        if (mChapters == null || mChapters.size() == 0) {
            return false;
        }
        try {
            ChapterItem chapItem = null;
            HashMap<String, ChapterItem> chapKeys = new HashMap<String, ChapterItem>();
            for (int i = 0; i < mChapters.size(); i++) {
                chapItem = mChapters.get(i);
                String key = chapterKey((SerialEpubChapterItem) chapItem);
                if (chapKeys.containsKey(key)) {
                    return true;
                }
                chapKeys.put(key, chapItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always requests online after the local load, whatever the versions or counts, and never
     * shows the dialog or the user messages.
     */
    public ArrayList<ChapterItem> reloadChapters() {
        mFromUser = false;
        if (mBook.mBookID == 0) {
            return copyChapters();
        }
        loadLocalChapters();
        requestChapListOnline();
        return copyChapters();
    }

    /**
     * SAX handler that turns one chapter-list XML document into chapter items and header values. A
     * state code set in startElement tells endElement which field the buffered text belongs to.
     */
    public class ChapterXmlHandler extends DefaultHandler2 {
        public ArrayList<ChapterItem> mChapters;
        public int mCatalogVersion;
        /**
         * Defaults stay in place when an element is missing or empty: 0 for pvs, -1 for ccv and
         * null for mFlag.
         */
        public int mPrevVersion = 0;
        public int mContentVersion = -1;
        public String mFlag;
        public int mTagState;
        public SerialEpubChapterItem mCurrentChapter;
        public StringBuilder mTextBuffer;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            mTextBuffer.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Empty text is skipped, which keeps defaults for empty elements and ignores the
            // whitespace-only state between sibling tags.
            if (mTextBuffer.length() > 0) {

                String text = mTextBuffer.toString();
                if (mTagState == MASK_VERSION) {
                    mCatalogVersion = Integer.parseInt(text);
                } else if (mTagState == MASK_PREV_VERSION) {
                    mPrevVersion = Integer.parseInt(text);
                } else if (mTagState == MASK_CONTENT_VERSION) {
                    mContentVersion = Integer.parseInt(text);
                } else if (mTagState == MASK_TOTAL_RECORD) {
                } else if (mTagState == MASK_BOOK_STATE) {
                    mFlag = text;
                } else if (mTagState == MASK_CHAPTER_NAME) {
                    mCurrentChapter.mName = text;
                } else if (mTagState == MASK_ID) {
                    // Ids in the file are 1-based, and the chapter index is 0-based, so id 1
                    // becomes index 0.
                    mCurrentChapter.setIndex(Integer.parseInt(text) - 1);
                } else if (mTagState == MASK_DELETED) {
                    int deleted = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
                    mCurrentChapter.setDeleted(deleted == 1 ? true : false);
                } else if (mTagState == MASK_EDIT_VERSION) {
                    mCurrentChapter.setEditVersion(Integer.parseInt(text));
                } else if (mTagState == MASK_WORD_COUNT) {
                    mCurrentChapter.mWordCount = Integer.parseInt(text);
                } else if (mTagState == MASK_LEVEL) {
                    int level = Integer.parseInt(text);
                    // Levels of 0 or below become 1.
                    mCurrentChapter.mLevel = level > 0 ? level : 1;
                } else if (mTagState == MASK_CHAP_FILES) {
                    mCurrentChapter.mChapFiles = text;
                } else if (mTagState == MASK_CHAP_WORDS) {
                    mCurrentChapter.mChapWords = text;
                } else if (mTagState == MASK_CHAP_SIZES) {
                    mCurrentChapter.mChapSizes = text;
                }
                mTextBuffer.setLength(0);
            }

            // Closing a field also clears the chapter bit, so the next field opens from state 0.
            if (localName.compareTo(TAG_CHAPTER) == 0) {
                mTagState &= (~MASK_CHAPTER);
                // Chapters are added in document order when their cp closes, and that order
                // defines mChapters' order.
                mChapters.add(mCurrentChapter);
            } else if (localName.compareTo(TAG_DELETED) == 0) {
                mTagState &= (~(MASK_CHAPTER | MASK_DELETED));
            } else if (localName.compareTo(TAG_EDIT_VERSION) == 0) {
                mTagState &= (~(MASK_CHAPTER | MASK_EDIT_VERSION));
            } else if (localName.compareTo(TAG_WORD_COUNT) == 0) {
                mTagState &= (~(MASK_CHAPTER | MASK_WORD_COUNT));
            } else if (localName.compareTo(TAG_CHAPTER_NAME) == 0) {
                mTagState &= (~(MASK_CHAPTER | MASK_CHAPTER_NAME));
            } else if (localName.compareTo(TAG_ID) == 0) {
                mTagState &= (~(MASK_ID | MASK_CHAPTER));
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                mTagState &= (~(MASK_TOTAL_RECORD));
            } else if (localName.compareTo(TAG_VERSION) == 0) {
                mTagState &= (~(MASK_VERSION));
            } else if (localName.compareTo(TAG_PREV_VERSION) == 0) {
                mTagState &= (~(MASK_PREV_VERSION));
            } else if (localName.compareTo(TAG_CONTENT_VERSION_KEY) == 0) {
                mTagState &= (~(MASK_CONTENT_VERSION));
            } else if (localName.compareTo(TAG_BOOK_STATE) == 0) {
                mTagState &= (~(MASK_BOOK_STATE));
            } else if (localName.compareTo(TAG_LEVEL) == 0) {
                mTagState &= (~(MASK_LEVEL));
            } else if (localName.compareTo(TAG_CHAP_FILES_KEY) == 0) {
                mTagState &= (~(MASK_CHAP_FILES));
            } else if (localName.compareTo(TAG_CHAP_WORDS_KEY) == 0) {
                mTagState &= (~(MASK_CHAP_WORDS));
            } else if (localName.compareTo(TAG_CHAP_SIZES_KEY) == 0) {
                mTagState &= (~(MASK_CHAP_SIZES));
            }
        }

        @Override
        public void startDocument() throws SAXException {
            // Fresh containers per parse; a handler instance is used for one document.
            mChapters = new ArrayList<ChapterItem>();
            mTextBuffer = new StringBuilder();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Clears text gathered before this tag, such as indentation, so it does not prefix the
            // field value.
            mTextBuffer.setLength(0);
            if (localName.compareTo(TAG_CHAPTER) == 0) {
                // Each cp restarts the state and creates a blank chapter that its child elements
                // then fill.
                mTagState = 0;
                mCurrentChapter = new SerialEpubChapterItem("", 0);
                mTagState |= MASK_CHAPTER;
            } else if (localName.compareTo(TAG_DELETED) == 0) {
                mTagState |= MASK_DELETED;
            } else if (localName.compareTo(TAG_EDIT_VERSION) == 0) {
                mTagState |= MASK_EDIT_VERSION;
            } else if (localName.compareTo(TAG_WORD_COUNT) == 0) {
                mTagState |= MASK_WORD_COUNT;
            } else if (localName.compareTo(TAG_CHAPTER_NAME) == 0) {
                mTagState |= MASK_CHAPTER_NAME;
            } else if (localName.compareTo(TAG_ID) == 0) {
                mTagState |= MASK_ID;
            } else if (localName.compareTo(TAG_TOTAL_RECORD) == 0) {
                mTagState |= MASK_TOTAL_RECORD;
            } else if (localName.compareTo(TAG_VERSION) == 0) {
                mTagState |= MASK_VERSION;
            } else if (localName.compareTo(TAG_PREV_VERSION) == 0) {
                mTagState |= MASK_PREV_VERSION;
            } else if (localName.compareTo(TAG_CONTENT_VERSION_KEY) == 0) {
                mTagState |= MASK_CONTENT_VERSION;
            } else if (localName.compareTo(TAG_BOOK_STATE) == 0) {
                mTagState |= MASK_BOOK_STATE;
            } else if (localName.compareTo(TAG_LEVEL) == 0) {
                mTagState |= MASK_LEVEL;
            } else if (localName.compareTo(TAG_CHAP_FILES_KEY) == 0) {
                mTagState |= MASK_CHAP_FILES;
            } else if (localName.compareTo(TAG_CHAP_WORDS_KEY) == 0) {
                mTagState |= MASK_CHAP_WORDS;
            } else if (localName.compareTo(TAG_CHAP_SIZES_KEY) == 0) {
                mTagState |= MASK_CHAP_SIZES;
            }
        }
    }

}
