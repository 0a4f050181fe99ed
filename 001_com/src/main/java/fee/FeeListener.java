package fee;

import app.valvivio.ChapDownloadTask;

/**
 * Result of a chapter fee request: the chapter's download task when it may be downloaded, or an
 * error when it cannot (it has to be bought first, or the request failed).
 */
public interface FeeListener {
    void onFeeSuccess(ChapDownloadTask task);

    void onFeeError();
}
