/*
 * Carries a callback's manager and context to the main thread, where run opens the maintenance
 * dialog.
 */
package maintain;

public class ShowDialogRunnable implements Runnable{
    public final MaintainCallback callback;

    public ShowDialogRunnable(MaintainCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        MaintainManager.showDialog(callback.manager, callback.context);
    }
}
