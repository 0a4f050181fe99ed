/*
 * Loads and charges chapters one at a time for chapter-based books. Every path goes through
 * loadChapterFee, which can skip chapters already on disk, calls
 * OnlineDownloadManager.requestChapFee, and routes the outcome to a FeeSuccessCallback and/or a
 * FeeCallback. loadChapter stores its FeeCallback as the shared listener and records the chapter
 * when the fee step succeeds. onFeeComplete then reloads that chapter in non-preload mode, so the
 * listener gets onChapterReady or onFeeError. downloadChapterByCache prefetches three chapters
 * ahead and uses neither callback.
 */
package tts.fee;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import callback.CallbackTask;
import callback.DownloadCallback;
import app.valvivio.OnlineDownloadManager;
import order.FeeSuccessCallback;
import app.reader.notes.BookSession;
import upload.OpenBookSilentUploader;

import org.json.JSONObject;

public class ChapterFeeHandler extends FeeHandler {


    public ChapterFeeHandler(BookSession book) {
        super(book);
    }

    /**
     * Set only by loadChapter's success callback. Until then it stays 0, so an early onFeeComplete
     * reloads chapter 0.
     */
    private int currentChapter = 0;

    @Override
    public void downloadChapterByCache(int curChapterIndex, final int nextChapterIndex) {
        LOG.E("TTS-MSG-D", "downloadChapterByCache:" + nextChapterIndex);
        // bookProperty comes from the book at construction; without it no book id is known, so
        // nothing is prefetched.
        if (bookProperty == null) {
            return;
        }
        // The requested chapters start one past nextChapterIndex; for example, nextChapterIndex 4
        // requests chapters 5, 6 and 7.
        int chapId = nextChapterIndex + 1;
        loadChapterFee(bookProperty.getBookId(), chapId, true, null, null);
        loadChapterFee(bookProperty.getBookId(), chapId + 1, true, null, null);
        loadChapterFee(bookProperty.getBookId(), chapId + 2, true, null, null);
    }


    private void loadChapterFee(final int bookId, final int nextChapter, final boolean preLoadCache, final FeeSuccessCallback nextCmd, final FeeCallback nextFeeChapterCmd) {
        // The chapter-count bound applies only to pure prefetches with no nextCmd. With 10
        // chapters, index 10 or higher returns here. Calls from loadChapter always pass a nextCmd
        // and skip this check.
        if (preLoadCache && null == nextCmd) {
            if (null != book && nextChapter >= book.getChapterCount()) {
                return;
            }
        }
        //判断本地文件是否已经存在
        String fileName = PATH.getValviVioChapPathName(bookId,
                nextChapter);
        // An existing file short-circuits only preloads; the non-preload reload from onFeeComplete
        // still goes to the server.
        if (FILE.isExist(fileName) && preLoadCache) {
            return;
        }
        OpenBookSilentUploader.getInstance().clearLog();
        // The log records the chapter as one-based, so index 4 is logged as chapter=5.
        OpenBookSilentUploader.getInstance().appendLog("chapFee,onValviVioJNITurnChap,bookId=" + bookId + ",chapter=" + (nextChapter + 1));
        OnlineDownloadManager.getInstance().requestChapFee(bookId, nextChapter, preLoadCache, new DownloadCallback() {
            @Override
            public void update(CallbackTask task, boolean result, Object obj) {
                // In preload mode the result is ignored. nextCmd.onSuccess fires only when both
                // callbacks are present, which happens only for calls from loadChapter.
                if (preLoadCache) {
                    if (null != nextFeeChapterCmd && null != nextCmd) {
                        nextCmd.onSuccess();
                    }
                    return;
                } else {
                    // These defaults stand when obj is null; optInt and optString give 0 and an
                    // empty string for missing keys.
                    int errorCode = -1;
                    String errorMsg = "";
                    if (null != obj) {
                        JSONObject feeObj = (JSONObject) obj;
                        errorCode = feeObj.optInt("errorCode");
                        errorMsg = feeObj.optString("errorMessage");
                    }

                    // A failure with no error message ends silently and the listener is not
                    // notified.
                    if (!result && errorMsg.isEmpty()) {
                        return;
                    }
                    boolean isChapterDownload = false;
                    // A successful response counts as ready only if the chapter file now exists.
                    // Otherwise the listener gets onFeeError, even with result true.
                    if (result) {
                        String fileName = PATH.getValviVioChapPathName(bookId, nextChapter);
                        isChapterDownload = FILE.isExist(fileName);
                    }
                    if (isChapterDownload && null != nextFeeChapterCmd) {
                        nextFeeChapterCmd.onChapterReady(bookId, nextChapter);
                    } else if (null != nextFeeChapterCmd) {
                        nextFeeChapterCmd.onFeeError(errorCode, errorMsg, obj);
                    }
                }

            }
        }, nextCmd, null);
    }

    @Override
    public void loadChapter(final int bookId, final int nextChapter, final boolean preLoadCache, final FeeCallback nextFeeChapterCmd) {
        // Stored on the base class so handleMessage and onFeeComplete reach the same callback
        // later.
        listener = nextFeeChapterCmd;
        loadChapterFee(bookId, nextChapter, preLoadCache, new FeeSuccessCallback() {
            @Override
            public void onSuccess() {
                // Remembers the chapter so onFeeComplete can reload it once payment finishes.
                currentChapter = nextChapter;
                nextFeeChapterCmd.onOrderPageShown();
            }
        }, nextFeeChapterCmd);
    }

    @Override
    public void onFeeComplete() {
        // Non-preload mode bypasses both skip checks and delivers the outcome to the stored
        // listener.
        loadChapterFee(bookProperty.getBookId(), currentChapter, false, null, listener);
    }
}
