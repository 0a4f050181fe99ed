/*
 * On any broadcast, hands work to the shared TaskRunner that asks ServiceManager to check
 * liveness, but only while ForegroundChecker reports the app in the foreground; the intent itself
 * is not read.
 */
package perf.alive.check.receiver;

import task.TaskRunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import service.ServiceManager;

import state.ForegroundChecker;

public class AliveCheckReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(final Context context, Intent intent) {
        TaskRunner.Holder.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                if (!ForegroundChecker.isForeground(context)) {
                    return;
                }

                ServiceManager.getInstance().checkAlive();

            }
        });
    }
}
