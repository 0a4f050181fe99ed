/*
 * Runs one online settings backup and one restore through a shared singleton. backup zips the
 * config to configZipPath and uploads it with a BackupTask, while restore downloads into the same
 * path with a RestoreTask. Both tasks get the single listener built in the constructor. On either
 * outcome that listener clears the matching in-progress flag, shows a toast and deletes the zip.
 * It also hides the progress dialog unless the user cancelled it, and the busy flag is what links
 * the dialog to that callback.
 */
package app.backup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupManager {
    public BackupTask   backupTask;
    public RestoreTask  restoreTask;
    public BackupListener listener;
    public String             configZipPath;
    /**
     * True while the progress dialog is open; the dialog's cancel clears it, so the listener then
     * skips hiding a dialog already gone.
     */
    public boolean            busy;
    /**
     * Blocks a second backup; it is set only once the zip is written and is cleared by either
     * listener callback.
     */
    public boolean            backingUp;
    public boolean			   restoring;
    public static BackupManager instance;

    public BackupManager() {
        initListener();
        configZipPath = PATH.getConfigZipFile_Baidu();
    }

    /**
     * Creates the shared instance on the first call; later calls return that same one.
     */
    public static BackupManager getInstance() {
        if (null == instance) {
            instance = new BackupManager();
        }
        return instance;
    }

    private void initListener() {
        listener = new BackupListener() {
            @Override
            public void onSuccess(TransferType transferType) {
                switch (transferType) {
                    case BACKUP:
                        backingUp = false;
                        APP.showToast(APP.getString(R.string.backup_success));
                        FILE.delete(configZipPath); // 删除压缩文件
                        break;
                    case RESTORE:
                        restoring = false;
                        APP.showToast(APP.getString(R.string.restore_success));
                        FILE.delete(configZipPath); // 删除压缩文件
                        break;
                    default:
                        break;
                }
                if (busy) {
                    APP.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(TransferType transferType) {
                switch (transferType) {
                    case BACKUP:
                        backingUp = false;
                        APP.showToast(APP.getString(R.string.backup_error));
                        FILE.delete(configZipPath); // 删除压缩文件
                        break;
                    case RESTORE:
                        restoring = false;
                        APP.showToast(APP.getString(R.string.restore_error));
                        FILE.delete(configZipPath); // 删除压缩文件
                        break;
                    default:
                        break;

                }
                if (busy)
                    APP.hideProgressDialog();
            }
        };
    }

    public void backup(String url) {
        if (backingUp) {
            APP.showToast(APP.getString(R.string.waiting_backup));
            return;
        }
        // A failed zip returns before backingUp is set, so the user can retry at once.
        if (!ConfigMgr.getInstance().saveToZipFile(configZipPath)) {
            APP.showToast(APP.getString(R.string.backup_data));
            return;
        }
        backingUp = true;
        backupTask = new BackupTask();
        // Uploads the zip under the name localSet; the listener is attached before start so no
        // outcome is missed.
        backupTask.init(configZipPath, url, "localSet", true);
        backupTask.setListener(listener);
        APP.showProgressDialog(APP.getString(R.string.online_back_up), new APP.ProgressDialogListener( ) {
            @Override
            public void onCancel(Object o) {
                busy = false;
            }
        }, backupTask.toString());
        // busy is set after the dialog is shown and before the task starts, so even a fast
        // callback finds it true and hides the dialog.
        busy = true;
        backupTask.start();
    }

    public void restore(String url) {
        if (restoring) {
            APP.showToast(APP.getString(R.string.waiting_restore));
            return;
        }
        restoring = true;
        restoreTask = new RestoreTask();
        restoreTask.init(url, configZipPath, 0, true);
        restoreTask.setListener(listener);
        APP.showProgressDialog(APP.getString(R.string.online_back_restore), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object o) {
                busy = false;
            }
        }, restoreTask.toString());
        busy = true;
        restoreTask.start();
    }
}
