/*
 * Thin facade over one DownloadTask created in the constructor: every method delegates straight to
 * that task, and info exposes the task's mDownloadInfo as it was at construction time.
 */
package app.download;

import java.util.HashMap;

public class DownloadController {
    public DownloadTask task;
    public DownloadInfo2 info;

    public DownloadController() {
        task = new DownloadTask();
        // Assigned only here, so it is not re-read after initWithInfo or the init methods run.
        info = task.mDownloadInfo;
    }

    public void dispose() {

    }

    public void cancel() {
        task.cancel();
    }

    public void cancelDownload() {
        task.cancelDownload();
    }

    public Object getParamByKey(String key) {
        return task.getParamByKey(key);
    }

    public void initWithInfo(DownloadInfo2 info) {
        task.init(info);
    }

    /**
     * Same as initTaskWithFlags with useTmpFile set to true, e.g. initTask(u, p, t, false) calls
     * task.init(u, p, t, false, true).
     */
    public void initTask(String strUrl, String filePath, int fileType, boolean completeAppend) {
        task.init(strUrl, filePath, fileType, completeAppend, true);
    }

    public void initTaskWithFlags(String strUrl, String filePath, int fileType, boolean completeAppend, boolean useTmpFile) {
        task.init(strUrl, filePath, fileType, completeAppend, useTmpFile);
    }

    /**
     * Triggers the task's error notification; restore triggers notifyFinish and finishTask
     * triggers notifyProgress.
     */
    public void prepareRestore() {
        task.notifyError();
    }

    public void reset() {

    }

    public void restore() {
        task.notifyFinish();
    }

    public void finishTask() {
        task.notifyProgress();
    }

    public void pause() {
        task.pause();
    }

    public void restart() {
        task.reStart();
    }

    public void setDownloadStatus(int status) {
        task.setDownloadStatus(status);
    }

    public void setParamsMap(HashMap<String, Object> paramsMap) {
        task.setParamsMap(paramsMap);
    }

    public void setURL(String strUrl) {
        task.setURL(strUrl);
    }

    public void start() {
        task.start();
    }

    public void waiting() {
        task.waiting();
    }
}
