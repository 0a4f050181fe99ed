package app.download;

/**
 * 下载任务的结果状态
 */
 public enum ResultState {
    /**
     * 下载成功
     */
    SUCCEEDED,
    /**
     * 下载失败
     */
    FAILED,
    /**
     * 未完成或中断
     */
    UNFINISHED
}
