/*
 * Callback for download status changes, plus the integer status constants that DownloadManager
 * compares against mDownloadInfo.status.
 */
package app.download;

/**
 * 任务下载回调
 */
public interface DownloadEventListener {

    /**
     * 初始化数据
     */
    public static final int STATUS_INVALID = -1;
    /**
     * 下载中
     */
    public static final int STATUS_RUNNING = 1;
    /**
     * 等待
     */
    public static final int STATUS_PENDING = 2;
    /**
     * 暂停状态
     */
    public static final int STATUS_PAUSED = 3;
    /**
     * 下载错误
     */
    public static final int STATUS_ERROR = 16;
    /**
     * 需要重试
     */
    public static final int STATUS_ERROR_RETRY = 17;
    /**
     * 下载被取消
     */
    public static final int STATUS_ERROR_CANCELLED = 18;
    /**
     * 超时
     */
    public static final int STATUS_ERROR_TIMEOUT = 19;

    /**
     * Receives the event type, new state, URL, target path, completed and total amounts and an
     * error code in a single call.
     */
    void onStatusChanged(int eventType, int state, String strUrl, String filePath, int completed, int total, int error);

}
