/*
 * Download task that fetches a backup file, unpacks it into the shared-preferences directory on
 * completion and reports the restore outcome to a BackupListener tagged RESTORE.
 */
package app.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;

import app.util.CodecUtil;

/**
 * 恢复数据
 */
public class RestoreDownloadTask extends DownloadTask {

    public String backupPath;
    public BackupListener listener;

    @Override
    public void init(String strUrl, String filePath, int fileType, boolean completeAppend) {
        strUrl = "" + URL.appendURLParam(strUrl);
        // Kept so notifyFinish can extract and then delete the downloaded file.
        backupPath = filePath;
        super.init(strUrl, filePath, fileType, completeAppend);
    }

    @Override
    public void notifyError() {
        super.notifyError();
        if (null != listener){
            listener.onFailure(BackupType.RESTORE);
        }
    }

    @Override
    public void notifyFinish() {
        // Base finish handling runs first; the file is deleted and success reported only if
        // extract returns true, otherwise onFailure fires and the file is kept.
        super.notifyFinish();
        CodecUtil codecUtil = new CodecUtil();
        boolean result = codecUtil.extract(backupPath, PATH.getSharePrefsDir(), true);
        if (result){
            FILE.delete(backupPath);

            if (null != listener){
                listener.onSuccess(BackupType.RESTORE);
            }
            APP.sendEmptyMessage(621);
        }else {
            if (null != listener){
                listener.onFailure(BackupType.RESTORE);
            }
        }
    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }
}
