package batchview;

import com.torbedor.iReader.batch.model.DownloadData;

/**
 * Receives the clicks on a row of the downloading list: the row itself (start or stop its
 * download) and its clear button (remove its download).
 */
public interface IDownloadView {
    void onItemClick(DownloadData data);

    void onClearClick(DownloadData data);
}
