/*
 * Runnable posted by LocalBookImporter.importWithPermission. It requests READ_EXTERNAL_STORAGE and
 * passes itself to a PermissionResultHandler, which reads importer and path back to run the
 * import.
 */
package local.shelf;

import app.permission.PermissionUtils;

public class PermissionImportTask implements Runnable {

    public final LocalBookImporter importer;

    public final String path;

    public PermissionImportTask(LocalBookImporter importer, String path) {
        this.importer = importer;
        this.path = path;
    }

    @Override
    public void run() {

        PermissionUtils.requestRuntimePermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                0, new PermissionResultHandler(this));
    }
}
