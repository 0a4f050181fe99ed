/*
 * Downloads a settings zip and unpacks it into the shared preferences directory, reporting the
 * result to a BackupListener.
 */
package app.backup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadTask;
import app.util.CodecUtil;

public class RestoreTask extends DownloadTask {

    public String         localPath;
    public BackupListener listener;

    @Override
    public void init(String url, String path, int tp, boolean delete) {
        String requestUrl = "";
        requestUrl += URL.appendURLParam(url);
        localPath = path;
        super.init(requestUrl, path, tp, delete);
    }

    @Override
    public void notifyError() {
        super.notifyError();
        if (listener != null)
            listener.onFailure(TransferType.RESTORE);
    }

    @Override
    public void notifyFinish() {
        // A finished download still fails the restore if the unzip fails. On success the zip is
        // deleted, the listener is told and message 621 is posted.
        super.notifyFinish();
        CodecUtil code = new CodecUtil();
        if (code.unzip(localPath, PATH.getSharePrefsDir(), true)) { // 把压缩文档复制到sharepref目录下
            FILE.delete(localPath); // 删除下载的zip
            if (listener != null)
                listener.onSuccess(TransferType.RESTORE);
            APP.sendEmptyMessage(621);
        } else {
            if (listener != null)
                listener.onFailure(TransferType.RESTORE);
        }
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }
}
