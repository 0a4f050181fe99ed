/*
 * Callback that receives a task and one of these state codes.
 */
package download.list;

public interface DownloadListener {

    int STATE_FAILED = 1;
    int STATE_DOWNLOADING = 3;
    int STATE_FINISHED = 4;
    int STATE_CANCELLED = 5;

    void onStateChanged(DownloadTask task, int state);

}
