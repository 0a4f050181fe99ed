/*
 * Compares the process name carried in a broadcast with the name of the process receiving it, and
 * notifies the listener when both are known and differ.
 */
package perf.monitor.device.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import common.AppHolder;

import listener.ProcessListener;

import util.ProcessUtil;

public class ProcessNameReceiver extends BroadcastReceiver {

    public final ProcessListener listener;

    public ProcessNameReceiver(ProcessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                String processName = intent.getStringExtra("PROCESS_NAME");
                Context _context = AppHolder.context;
                // An empty name on either side counts as no information, so no mismatch is
                // reported.
                String pName = ProcessUtil.getProcessName();
                //检查进程
                if (!TextUtils.isEmpty(processName)
                        && !TextUtils.isEmpty(pName)
                        && !processName.equals(pName)
                ) {
                    listener.onProcessMismatch();
                }

            } catch (Exception e) {
            }
        }
    }
}
