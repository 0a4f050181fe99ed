package valvivio;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;

import app.valvivio.EpubDownloadTask;
import app.valvivio.OnlineDownloadManager;
import app.valvivio.ValviVioTaskManager;

import callback.DownloadCallback;

/**
 * Brings the chapter list of a serialized book up to date after an order, so newly bought
 * chapters are known to the reader. The book is the one of the last order seen.
 */
public final class ChapterListManager {

    private static final ChapterListManager INSTANCE = new ChapterListManager();

    private ChapterListManager() {
    }

    public static ChapterListManager getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the whole chapter list again over the local copy. It runs as the current task, so
     * a progress dialog's cancel stops it. Without a known book the callback fails at once.
     */
    public void syncChapterList(DownloadCallback callback) {
        int bookId = OnlineDownloadManager.getInstance().getLastBookId();
        if (bookId <= 0) {
            if (callback != null) {
                callback.update(null, false, null);
            }
            return;
        }
        String url = URL.URL_CHAP_LIST_NEW + "&bid=" + bookId + "&sid=1&vs=" + 0;
        EpubDownloadTask task = new EpubDownloadTask(bookId, url, PATH.getChapListPathName_New(bookId));
        ValviVioTaskManager.getInstance().runTask(task, callback);
    }
}
