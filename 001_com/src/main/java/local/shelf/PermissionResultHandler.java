/*
 * Receives the permission result and imports the task's path whatever grant says. addFileToShelf
 * still rejects a missing file.
 */
package local.shelf;

import app.permission.PermissionUtils;

/**
 * 描述：请求授权结果 响应
 */
public class PermissionResultHandler implements PermissionUtils.PermissionCallback {

    public final PermissionImportTask task;

    public PermissionResultHandler(PermissionImportTask task) {
        this.task = task;
    }

    @Override
    public void onRequested(boolean grant) {
        LocalBookImporter.importFile(task.importer, task.path);
    }
}
