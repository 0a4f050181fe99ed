/*
 * Upload that reports its outcome to a BackupListener, always tagged BackupType.BACKUP, by turning
 * upload event codes into onFailure or onSuccess calls.
 */
package app.download;

import com.torbedor.iReader.core.download.OnUploadEventListener;
import com.torbedor.iReader.core.download.Upload;

/**
 * 备份数据
 */
public class BackupUpload extends Upload {

    public BackupListener backupListener;

    public void setListener(BackupListener listener) {
        this.backupListener = listener;
    }

    @Override
    public void init(String strURL, String filePath, String fieldName, boolean delete) {
        super.init(strURL, filePath, fieldName, delete);
        // The anonymous listener reads backupListener when each event fires, so setListener works
        // before or after init; with no listener set, events are dropped.
        setOnUploadEventListener(new OnUploadEventListener() {
            @Override
            public void onUploadEvent(int eventType, Object objValue) {
                // Only code 0 (failure) and code 5 (success) are handled; every other event type
                // is ignored.
                switch (eventType) {
                    case 0:
                        if (null != backupListener) {
                            backupListener.onFailure(BackupType.BACKUP);
                        }
                        break;

                    case 5:
                        if (null != backupListener) {
                            backupListener.onSuccess(BackupType.BACKUP);
                        }
                        break;

                }
            }
        });
    }

}
