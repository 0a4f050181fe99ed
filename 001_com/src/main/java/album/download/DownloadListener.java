/*
 * Callbacks that a ChapterDownloadTask forwards its error, start, finish and throttled progress
 * events to.
 */
package album.download;

public interface DownloadListener {
    void onError(int bookId, int chapterId, int type, Exception e);

    void onStart(ChapterDownloadTask task);

    void onFinish(ChapterDownloadTask task);

    void onProgress(ChapterDownloadTask task);
}
