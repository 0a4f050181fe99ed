/*
 * A single chapter's audio download, built on DownloadTask. The constructors derive the loader and
 * the audio and token paths from type, book id and chapter id. startDownload hands the media URL
 * to the base task and starts it. Base-class events are forwarded to an optional DownloadListener,
 * with progress throttled, and numeric status codes are mirrored into a DownloadStatus value.
 */
package album.download;

import app.download.DownloadTask;

import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class ChapterDownloadTask extends DownloadTask implements Serializable {
    public boolean resumable = true;
    public int progress;

    public AlbumLoader loader;
    public String mediaUrl;
    public String tokenFilePath;
    public String mediaToken;
    public String mediaFilePath;
    public int bookId;
    public String bookName;
    public int chapterId;
    public String chapterName;
    public int type;
    public long fileSize;
    public DownloadStatus status2;

    /**
     * Loaded size at the last progress report; notifyProgress compares against it to throttle.
     */
    public int lastNotifiedSize = 0;
    public album.download.DownloadListener listener;


    public ChapterDownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.type = type;
        // type must be 26 or 27. For any other value the factory returns null and the next line
        // throws NullPointerException.
        this.loader = DownloadTaskFactory.createLoader(type, bookId);
        tokenFilePath = this.loader.getPathProvider().getTokenPath(String.valueOf(bookId), chapterId);
        mediaFilePath = this.loader.getPathProvider().getAudioFilePath(String.valueOf(bookId), chapterId);

        // Called only after mediaFilePath is set, since that path is passed in here.
        init("", mediaFilePath, 0, true, true);
    }

    @Override
    public void notifyError() {
        super.notifyError();
        // Base behaviour always runs first; the listener is optional and skipped when null.
        if (listener == null) return;
        listener.onError(bookId, chapterId, type, new Exception("文件下载异常"));
    }

    @Override
    public void onDownloadBegin() {
        super.onDownloadBegin();
        if (listener == null) return;
        listener.onStart(this);
    }

    @Override
    public void notifyFinish() {
        super.notifyFinish();
        if (listener == null) return;
        listener.onFinish(this);
    }

    @Override
    public void notifyProgress() {
        super.notifyProgress();
        if (listener != null && mDownloadInfo != null) {
            int size = mDownloadInfo.loadedSize;
            // Reports only when the loaded size has grown by more than 102400 since the last
            // report. From 0, a size of 102400 is silent, while 102401 fires and becomes the new
            // baseline.
            if (size - lastNotifiedSize > 100 * 1024) {
                lastNotifiedSize = size;
                listener.onProgress(this);
            }
        }
    }

    public AlbumLoader getLoader() {
        return loader;
    }

    public int getStatus() {
        // -1 without download info, which equals the ERROR code used by setStatus.
        if (mDownloadInfo != null) {
            return mDownloadInfo.status;
        }
        return -1;
    }

    public void setStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.status = status;
        }
        // Codes outside this list still update mDownloadInfo.status but leave status2 as it was.
        switch (status) {
            case -2:
                status2 = DownloadStatus.DEFAULT;
                break;
            case 1:
                status2 = DownloadStatus.RUN;
                break;
            case 4:
                status2 = DownloadStatus.FINISH;
                break;
            case 3:
                status2 = DownloadStatus.WAIT;
                break;
            case 8:
                status2 = DownloadStatus.LOADING_FEE;
                break;
            case 2:
                status2 = DownloadStatus.STOP;
                break;
            case -1:
                status2 = DownloadStatus.ERROR;
                break;
            default:
        }
    }

    public void startDownload(album.download.DownloadListener listener) {
        this.listener = listener;
        // mediaUrl must be set before this call, since it is copied into the download info just
        // before the base task starts.
        mDownloadInfo.url = mediaUrl;
        super.start();
    }


    /**
     * Same setup as the five-argument constructor, also recording fileSize.
     */
    public ChapterDownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type, long fileSize) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.fileSize = fileSize;
        this.type = type;
        this.loader = DownloadTaskFactory.createLoader(type, bookId);
        tokenFilePath = this.loader.getPathProvider().getTokenPath(String.valueOf(bookId), chapterId);
        mediaFilePath = this.loader.getPathProvider().getAudioFilePath(String.valueOf(bookId), chapterId);
        init("", mediaFilePath, 0, true, true);
    }
}
