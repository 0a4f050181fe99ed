package app.download;

/**
 * 下载任务的状态
 */
 public enum TaskStatus {
    /**
     * 下载中
     */
    RUNNING,
    /**
     * 等待/排队
     */
    PENDING,
    /**
     * 暂停状态
     */
    PAUSED,
    /**
     * 结束状态
     */
    STOPPED
}
