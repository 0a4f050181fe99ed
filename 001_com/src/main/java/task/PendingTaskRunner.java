package task;

import android.content.Context;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

/**
 * Runs the work left pending until the app is in the foreground: the file downloads marked for
 * automatic download whose file is still missing. They start only on Wi-Fi (net type 3), since
 * nobody asked for them at that moment. The manager is read on the TaskRunner thread, because its
 * first use loads the stored tasks.
 */
public final class PendingTaskRunner {

    private static final PendingTaskRunner INSTANCE = new PendingTaskRunner();

    private PendingTaskRunner() {
    }

    public static PendingTaskRunner getInstance() {
        return INSTANCE;
    }

    public void run(final Context context) {
        if (context == null || Device.getNetTypeOf(context) != 3) {
            return;
        }
        TaskRunner.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                FileDownloadManager.getInstance().startAutoApk();
            }
        });
    }
}
