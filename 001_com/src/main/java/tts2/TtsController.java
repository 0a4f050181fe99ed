/*
 * Drives a book engine for text-to-speech: it opens the book, builds its catalog, hands out TTS
 * text and positions, and recovers from missing chapters, DRM tokens, DRM time and EPUB resources.
 * Engine events arrive as messages on the main-looper handler, which starts the matching download
 * or token request. Each recovery step ends in handleEventCode on success or notifyRequestFail on
 * failure. Two waiters share that outcome: openLiveData for an open in progress and pendingContent
 * for a TTS read that must be retried. openBook must run before content is requested, and release
 * drops the engine and the session.
 */
package tts2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.EngineBaseCore;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.List;

import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.valvivio.ConfigManager;
import app.valvivio.DrmTokenTask;
import app.valvivio.EpubDownloadTask;
import app.util.StringUtil;
import app.voice3.VoicePlayer;
import drm.path.DrmPaths;
import drm.path.SimpleCallback;
import read.file.ValviVioUtils;
import tts.fee.FeeHandler;
import upload.OpenBookSilentUploader;

public class TtsController implements JNITokenLoader {
    public TtsSession session;
    public String bookPath;
    public Book_Property bookProperty;
    public EngineBaseCore engine = null;
    /**
     * Observer of the current open. It receives status 2 while the catalog is still loading; after
     * a final 1 or 3 it is set to null, so it hears the result only once.
     */
    public MsgLiveData<Object> openLiveData = null;
    /**
     * A read that failed for a recoverable reason and is retried by handleEventCode. It is reset
     * at the start of every getTtsContent call and cleared once it completes or fails.
     */
    public PendingRequest<JNIPositionContent[], TtsCallback> pendingContent = null;
    public String sessionKey;
    /**
     * True once the open finished with a usable start position; while it is false, handleEventCode
     * retries the open instead of the pending read.
     */
    public boolean bookOpened;
    /**
     * Runs on the main looper because the engine is given this handler; each code is mapped here
     * to a chapter download, a token request, a DRM time sync, a resource download, a reopen or a
     * whole-book download.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            LOG.D("tts-msg", String.format("handleMessage:%s", msg.toString()));
            switch (msg.what) {
                case 111:
                case 112:
                case 600:
                case 90071:
                case 90072:
                    LOG.D("tts-msg", String.format("handleMessage:%s", msg.toString()));
                    if (chapterDownloader != null) {
                        chapterDownloader.handleMessage(msg);
                    }
                    break;
                case core.MSG_BOOK_OPEN_SUCCESS:
                    // Reset so that success events from later downloads re-run onBookOpened until
                    // the open completes.
                    bookOpened = false;
                    onBookOpened(true);
                    break;
                case 410:
                    // Reopens the book with no observer, so failures are reported only through
                    // toasts or pendingContent.
                    openBook(null);
                    break;
                case 90009:
                case 90010:
                case 90050:
                    // The chapter passed on is arg2 plus one, the same shift reportChapterStart
                    // applies.
                    downloadChapter(msg.arg1, msg.arg2 + 1);
                    break;
                case 90056:
                    // Both token codes share requestChapterToken; the boolean records whether
                    // 90058 or 90056 is reported back on success, and only special books send a
                    // real chapter number.
                    requestChapterToken(msg.arg1, isSpecialBook() ? msg.arg2 + 1 : -9527, false);
                    break;
                case 90058:
                    requestChapterToken(msg.arg1, isSpecialBook() ? msg.arg2 + 1 : -9527, true);
                    break;
                case 90057: {
                    downloadDrmTime();
                    break;
                }
                case 90067: {
                    downloadEpubRes();
                    break;
                }
                case 90063: {
                    if (chapterDownloader != null) {
                        // This return leaves handleMessage at once, so no whole-book download
                        // starts for book type 5 while the TTS player is on top.
                        if (TtsManager.isTtsPlayerTop() && bookSource != null && bookSource.obtainBookProperty() != null && bookSource.obtainBookProperty().getBookType() == 5) {
                            notifyRequestFail(90009, -1, APP.getString(R.string.tts_need_fee), null);
                            return;
                        }
                        if (bookSource != null && bookSource.getBookItem() != null) {
                            chapterDownloader.downloadBook(bookSource.getBookItem().mBookID, bookSource.getBookItem().mName);
                        }
                    }
                    break;
                }

            }
        }
    };
    public BookSession bookSource;
    /**
     * Guards against parallel token requests: other books skip while fetchingToken is set, and
     * special books skip a repeat of the same currentChapter. Both values are reset when the task
     * answers.
     */
    public boolean fetchingToken = false;
    public int currentChapter = -1;
    /**
     * Filled by loadToken on the main thread after the token call returns.
     */
    public String token;
    public FeeHandler chapterDownloader;
    public ChapterLoader catalogLoader;

    public TtsController(TtsSession session) {
        this.session = session;
        // Wraps the main-looper handler so that engine events reach handleMessage.
        this.engine = new EngineBaseCore(new JNIHandler() {
            @Override
            public Handler getHandler() {
                return handler;
            }
        });
        this.engine.setTokenLoader(this);
        this.bookPath = session.saveBean.getFilePath();
        this.bookProperty = LayoutCore.getFileBookProperty(bookPath);
        this.sessionKey = session.getPositionKeyOrDefault();
        // The book source shares this engine, so TtsSession.setPositionKey can resolve chapter and
        // catalog indexes through it.
        this.session.bookSource.setEngine(engine);
        bookSource = session.bookSource;
    }

    private boolean isSpecialBook() {
        return bookProperty != null && 24 == bookProperty.getBookType();
    }

    private final void requestChapterToken(final int bookId, final int chapter, final boolean token) {
        if (Device.getNetType() == -1) {
            this.notifyRequestFail(90009, -1, APP.getString(R.string.online_net_error_tip), null);
            return;
        }
        if (isSpecialBook()) {
            if (currentChapter == chapter) {
                return;
            }
        } else {
            if (fetchingToken) {
                return;
            }
        }
        OpenBookSilentUploader.getInstance().appendLog("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapter);
        fetchingToken = true;
        currentChapter = chapter;
        DrmTokenTask drmTokenTask = new DrmTokenTask(bookId, chapter, token);
        // The result callback resets both guards before acting, so a new request may start from
        // within it.
        ConfigManager.getInstance().submit(drmTokenTask, (task, result, data) -> {
            fetchingToken = false;
            currentChapter = -1;
            if (result) {
                if (token) {
                    handleEventCode(90058);
                } else {
                    handleEventCode(90056);
                }
            } else {
                // For special books, a failed token deletes the cached chapter file and downloads
                // that chapter again instead of reporting failure.
                if (isSpecialBook()) {
                    String chapPathName = PATH.getValviVioChapPathName(bookId, chapter);
                    if (FILE.isExist(chapPathName)) {
                        FILE.delete(chapPathName);
                    }
                    downloadChapter(bookId, chapter);
                } else {
                    this.notifyRequestFail(90056, -1, "获取token失败", null);
                }
            }

        });
    }

    /**
     * Fetches one chapter through the fee handler and reports 90009 through handleEventCode once
     * it is ready.
     */
    private final void downloadChapter(final int bookId, final int chapter) {
        if (TtsManager.isTtsPlayerTop()) {
            if (bookSource != null && bookSource.obtainBookProperty() != null && bookSource.obtainBookProperty().getBookType() == 5) {
                this.notifyRequestFail(90009, -1, APP.getString(R.string.tts_need_fee), null);
                return;
            }
        }
        if (Device.getNetType() == -1) {
            this.notifyRequestFail(90009, -1, APP.getString(R.string.online_net_error_tip), null);
            return;
        }

        // Without a fee handler, which openBook creates, the request is dropped and no waiter is
        // told.
        if (chapterDownloader == null) {
            return;
        }

        // The flag is true only when neither the TTS player nor the book browser is on top.
        chapterDownloader.loadChapter(bookId, chapter, !TtsManager.isTtsPlayerTop() && !TtsManager.isBookBrowserTop(),
                new FeeHandler.FeeCallback() {
                    @Override
                    public void onChapterReady(int bookId, int chapter) {
                        handleEventCode(90009);
                    }

                    @Override
                    public void onFeeError(int errCode, String errMsg, Object data) {
                        notifyRequestFail(90009, errCode, errMsg, data);
                    }

                    @Override
                    public void onOrderPageShown() {
                        // When an order page appears outside the player, the voice player gets
                        // status 4; inside the player, the pending read's callback receives
                        // progress for this chapter.
                        if (!TtsManager.isTtsPlayerTop()) {
                            VoicePlayer.getInstance().changeStatus(4, false);
                        } else if (pendingContent != null) {
                            pendingContent.getCallback().onProgress(bookId, chapter);
                        }
                    }
                });
    }


    /**
     * Sets the engine's DRM clock through syncDrmTime, using the server time when online and the
     * phone clock otherwise.
     */
    private final void downloadDrmTime() {
        LOG.E("LOG", "down DRM TimeStamp");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            syncDrmTime(null, "NET_TYPE_INVALID=true");
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        SimpleCallback callback = new SimpleCallback() {
            @Override
            public void onSuccess(String timeStamp) {
                // Results are passed to the main thread, so syncDrmTime runs on the same thread as
                // the handler.
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        syncDrmTime(timeStamp, "onComplete");

                    }
                });
            }

            @Override
            public void onError(String errorMsg) {
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(errorMsg)) {
                            syncDrmTime(null, "onError=" + (errorMsg.length() > 500 ? errorMsg.substring(0, 500) : errorMsg));
                        }
                    }
                });
            }

        };
        drmHelper.setListener(callback);
        drmHelper.fetchTimeStamp();

    }

    /**
     * Tries the server timestamp first. No timestamp, or a nonzero result from setMemTime, falls
     * back to the phone clock in whole seconds, e.g. 12345 ms becomes 12. Returns true when either
     * call returned 0, and in that case also reports 90057 through handleEventCode.
     */
    private boolean syncDrmTime(String timeStamp, String info) {
        int retry = -1;
        if (!StringUtil.isEmpty(timeStamp)) {
            retry = core.setMemTime(timeStamp);
        }
        if (retry != 0) {
            // 如果拿远程失败就拿本地时间
            long timeStampLong = System.currentTimeMillis() / 1000L;
            retry = core.setPhoneCurtTime(timeStampLong);
        }
        String extra = "";
        if (retry == 0) {
            this.handleEventCode(90057);
        } else {
            this.notifyRequestFail(90057, 0, extra, null);
        }
        return retry == 0;
    }

    /**
     * Finishes an open in two passes. With success true it first asks catalogLoader for chapters;
     * if requestChapters returns false, it posts status 2 and waits for onLoaded, which calls back
     * with false to skip that step. It then sets the catalog status, restores sessionKey as the
     * read position, and posts 1 if the source supports that position.
     */
    private final void onBookOpened(boolean success) {
        LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:%s", success ? "true" : "false"));

        if (success) {
            if (catalogLoader != null && !catalogLoader.requestChapters(new ChapterLoader.ChapterListener() {
                @Override
                public void onError(int errCode, String errMsg) {
                    if (openLiveData != null) {
                        openLiveData.postText(3, errMsg);
                        LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:onFail00"));
                        openLiveData = null;
                    }
                }

                @Override
                public void onLoaded(List<ChapterItem> list) {
                    onBookOpened(false);
                    LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:onSuccess00"));

                }

                @Override
                public void onUpdated(List<ChapterItem> list) {

                }
            })) {
                if (openLiveData != null) {
                    openLiveData.postStatus(2);
                }
                return;
            }
        }
        if (bookSource == null) {
            return;
        }
        // For a ZyEpubBook the catalog counts as complete only when the book is ready for
        // chapters, and mBookOverStatus is set to match.
        if (bookSource instanceof ZyEpubBook) {
            engine.setCatalogStatus(((ZyEpubBook) bookSource).isReadyForChapters());
            if (bookSource.getBookItem() != null) {
                bookSource.getBookItem().mBookOverStatus = (((ZyEpubBook) bookSource).isReadyForChapters() ? 1 : 0);
            }
        }
        // Any book item whose mBookOverStatus is 1 also marks the catalog complete.
        if (bookSource.getBookItem() != null && bookSource.getBookItem().mBookOverStatus == 1) {// 全本
            engine.setCatalogStatus(true);
        }
        engine.setCatalogUpdated();// 更新完成
        bookSource.setReadPosition(sessionKey);

        if (bookSource.supportsOpenPosition()) {
            bookOpened = true;
            if (openLiveData != null) {
                openLiveData.postStatus(1);
                LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:onSuccess"));
                openLiveData = null;
            }
        } else {
            // Open errors with one of these codes are left without telling the observer, so a
            // later handleEventCode can retry the open; any other error fails the observer with
            // status 3.
            int error = EngineBaseCore.mapCodeInJava(engine.getOpenError().code);
            switch (error) {
                case 90009:
                case 90056:
                case 90057:
                case 90058:
                case 90063:
                case 90067:
                    LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:%d", error));
                    break;
                default:
                    if (openLiveData != null) {
                        openLiveData.postStatus(3);
                        LOG.D("tts-msg", String.format("onJNIEventTTSBookOpenSuccess:onFail"));
                        openLiveData = null;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the DRM file path only for book type 5 when that file exists; otherwise null is
     * passed to engine.openBook.
     */
    private String getDrmFilePath() {
        if (bookProperty == null) {
            return null;
        }
        if (bookProperty.getBookType() != 5) {
            return null;
        }
        String drmfile = DrmPaths.getZyesnPath(bookProperty.getBookId());
        boolean isDrmExist = FILE.isExist(drmfile);
        if (isDrmExist) {
            return drmfile;
        } else {
            return null;
        }
    }


    /**
     * Reads count items of TTS content from position in the given direction. Without a callback,
     * an empty result just returns null. With a callback, errors -1 and 510 go to onError, and the
     * listed recoverable codes store a PendingRequest and call onFinish. For example, an error
     * mapped to 90009 waits until downloadChapter reports 90009, which reruns the same query. Any
     * other code gives the callback nothing.
     */
    public JNIPositionContent[] getTtsContent(String position, LoadDirction direction, int count,
                                              final TtsCallback callback) {
        // Any earlier pending read is dropped, so only the latest request is retried.
        pendingContent = null;
        LOG.D("tts-msg", String.format("getTTSContent::%s::%s", position, direction));

        if (position == null) {
            return null;
        }
        ZLError err = new ZLError();
        JNIPositionContent[] chapter = engine.getTTSContent(position, direction.ordinal(), 10000, count,
                callback != null, err);
        if ((chapter == null || chapter.length == 0) && callback != null) {
            int error = EngineBaseCore.mapCodeInJava(err.code);
            LOG.D("tts-msg", String.format("getTTSContent::error::%d-%d", err.code, error));
            switch (error) {
                case -1:
                    callback.onError(0, "", null);
                    break;
                case 510:
                    callback.onError(0, APP.getString(R.string.tts_already_is_last_chapter), null);
                    break;
                case 90009:
                case 90063:
                case 90067:
                case 90056:
                case 90057:
                case 90058:
                    pendingContent = createTtsContentFetcher(position, direction, count, callback);
                    callback.onFinish();
                    break;

            }
            return null;
        }
        if (chapter != null && chapter.length > 0) {
            LOG.D("tts-msg", String.format("getTTSContent::%s", chapter.toString()));
        }
        return chapter;
    }

    /**
     * Downloads the EPUB public resources to the version-0 path, then renames the file to the path
     * for the version read from the file itself.
     */
    public void downloadEpubRes() {
        int bookId = bookSource.obtainBookProperty().getBookId();
        String path = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + bookId;
        String resPath = PATH.getValviVioResPathName(bookId, 0);
        try {

            EpubDownloadTask downloadTask = new EpubDownloadTask(bookId, path, resPath);
            ConfigManager.getInstance().submit(downloadTask, (task, result, data) -> {
                // The progress dialog is hidden before the result is handled, whether the download
                // succeeded or not.
                APP.hideProgressDialog();
                if (result) {
                    // If the open is still pending, the downloaded file is missing and resource
                    // files already exist, the open resumes directly and no rename is done.
                    if (!bookOpened && !FILE.isExist(resPath)) {
                        if (ValviVioUtils.hasResFiles(bookId)) {
                            onBookOpened(false);
                            return;
                        }
                    }
                    int version = core.getSerialEpubPubResVersion(resPath);
                    String targetPath = PATH.getValviVioResPathName(bookId, version);
                    // A failed rename still counts as success when the target already exists.
                    result = FILE.rename(resPath, targetPath);
                    if (!result) {
                        result = FILE.isExist(targetPath);
                    }
                    if (result) {
                        this.handleEventCode(90067);
                    }

                }
                // Covers both a failed download and a failed rename.
                if (!result) {
                    this.notifyRequestFail(90067, 0, "", null);
                }


            });
        } catch (Exception e) {
            LOG.E("Exception:", e.getMessage());
        }
    }


    /**
     * Reports a failure to whoever is waiting. With no open observer and no pending read, it stops
     * the player and shows errMsg, or a generic toast when errMsg is empty. Otherwise the observer
     * gets status 3 with errMsg and the pending read gets onError; each is cleared so it hears
     * only once.
     */
    public void notifyRequestFail(int msgCode, int errCode, String errMsg, Object data) {
        if (openLiveData == null && pendingContent == null) {
            if (TtsManager.getInstance() != null && TtsManager.getInstance().ttsPlayer != null) {
                TtsManager.getInstance().ttsPlayer.stopPlayer(BID.RecordType.notRecord, true);
            }
            if (errMsg != null && errMsg.length() > 0) {
                APP.showToast(errMsg);
            } else {
                PluginRely.showToast(R.string.str_tts_play_failed);
            }
        }
        if (openLiveData != null) {
            openLiveData.postText(3, errMsg);
            LOG.D("tts-msg", String.format("onRequestFail::mMsgLiveOpenBook::%d", msgCode));
            openLiveData = null;
        }
        if (pendingContent != null && pendingContent.getCallback() != null) {
            pendingContent.getCallback().onError(errCode, errMsg, data);
            pendingContent = null;
            LOG.D("tts-msg", String.format("onRequestFail::mGetTTSCallbackData::%d", msgCode));
        }

    }


    /**
     * Success path for every recovery step: an unfinished open is retried through
     * onBookOpened(false); otherwise the pending read retries with this event code and is cleared
     * if tryComplete returns true.
     */
    public void handleEventCode(int event) {
        if (!bookOpened) {
            this.onBookOpened(false);
        } else if (pendingContent != null) {
            if (pendingContent.tryComplete(event)) {
                pendingContent = null;
            }
        }
    }


    /**
     * Opens bookPath with the DRM file, if there is one. A nonzero engine result posts status 3
     * and leaves openLiveData null. The fee handler and catalog loader are created once, on the
     * first successful open.
     */
    public void openBook(MsgLiveData<Object> msgLiveData) {
        if (engine.openBook(bookPath, getDrmFilePath()) != 0) {
            if (msgLiveData != null) {
                msgLiveData.postStatus(3);
                msgLiveData = null;
            }
        } else {
            if (catalogLoader == null) {
                this.chapterDownloader = FeeHandler.create(session.bookSource);
                this.catalogLoader = ChapterLoader.create(session.bookSource);
            }
        }
        openLiveData = msgLiveData;
    }


    /**
     * Closes the engine and detaches this controller from its book source and session, also
     * clearing the session's listener.
     */
    public void release() {
        if (getEngine() != null) {
            getEngine().close();
            engine = null;
        }
        bookSource = null;

        if (session != null) {
            session.listener = null;
            session = null;
        }
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }


    @Override
    public byte[] loadToken(int bookId, int chapterOffset) {
        byte[] data1;
        final StringBuilder b = new StringBuilder();
        data1 = DrmTokenTask.getDrmToken(bookId, chapterOffset, b);
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                token = b.toString();
            }
        });
        return data1;
    }

    /**
     * 获取引擎
     */
    public EngineBaseCore getEngine() {
        return engine;
    }


    /**
     * Asks the fee handler to prepare chapter plus one from its cache, the same shift the
     * handler's download messages use.
     */
    public void reportChapterStart(int chapter) {
        if (chapterDownloader != null) {
            chapterDownloader.downloadChapterByCache(bookProperty.getBookId(), chapter + 1);
        }
    }


    /**
     * Returns null for an index outside 0 to catalog count minus one. A null position for a trial
     * ZY EPUB sends 90063, which starts a whole-book download in the handler.
     */
    public String getCatalogPosition(int index) {
        if (index < engine.getCatalogCount() && index >= 0) {
            String result = engine.createPositionByCatalog(index, false);
            if (result == null && bookSource.obtainBookProperty().isZYEpubTrail()) {
                handler.sendEmptyMessage(90063);
            }
            return result;
        }

        return null;
    }

    /**
     * Builds the retry for a read; tryComplete reruns the same query. Content goes to onContent.
     * An error equal to the event that just arrived means the recovery did not help, so onError
     * ends the request. Any other error keeps it waiting. Returns null when there is no callback.
     */
    public PendingRequest<JNIPositionContent[], TtsCallback> createTtsContentFetcher(
            final String position, final LoadDirction direction, final int count, final TtsCallback callback) {
        if (callback == null) {
            return null;
        }
        return new PendingRequest<JNIPositionContent[], TtsCallback>(callback) {
            @Override
            public boolean tryComplete(int event) {
                ZLError err = new ZLError();
                JNIPositionContent[] chapter = engine.getTTSContent(position, direction.ordinal(), 10000, count,
                        true, err);
                if (chapter != null) {
                    callback.onContent(chapter);
                    return true;
                }
                int error = EngineBaseCore.mapCodeInJava(err.code);
                if (error == event) {
                    callback.onError(0, "获取章节内容失败！", null);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Prefers the session's catalog index, which is derived from the current position, and falls
     * back to the engine's when it is negative.
     */
    public int getCurrentCatalogIndex() {
        if (session.getCatalogIndex() >= 0) {
            return session.getCatalogIndex();
        }
        return engine.getCatalogIndexCur();
    }

    public int getCurrentChapterIndex() {
        return session.getChapterIndex();
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Null at the last catalog entry; otherwise the position of the next entry, through
     * getCatalogPosition.
     */
    public String getNextCatalogPosition() {
        if (getCurrentCatalogIndex() + 1 < engine.getCatalogCount()) {
            return getCatalogPosition(getCurrentCatalogIndex() + 1);
        }

        return null;
    }

    /**
     * Null when the engine returns -1, meaning there is no next chapter.
     */
    public String getNextChapterPosition() {
        int nextChapter = engine.getNextChapterIndex(getCurrentChapterIndex(), false);
        if (nextChapter == -1) {
            return null;
        }
        return engine.createPositionByChapter(nextChapter, false);
    }

    public String getPrevCatalogPosition() {
        if (getCurrentCatalogIndex() - 1 >= 0) {
            return getCatalogPosition(getCurrentCatalogIndex() - 1);
        }
        return null;
    }

    public String getPrevChapterPosition() {
        int prevChapter = engine.getPrevChapterIndex(getCurrentChapterIndex(), false);
        if (prevChapter == -1) {
            return null;
        }
        return engine.createPositionByChapter(prevChapter, false);
    }


    /**
     * Holds the callback of a request that waits for an event code; the base tryComplete completes
     * on the first event it receives.
     */
    public static abstract class PendingRequest<T, C> {
        public C callback = null;

        public PendingRequest(C callback) {
            this.callback = callback;
        }

        public C getCallback() {
            return callback;
        }

        public boolean tryComplete(int event) {
            return true;
        }

    }

}
