package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.torbedor.iReader.core.softUpdate.HotfixInstallReceiver;

import app.util.CrashCleaner;

/**
 * 安装热修复补丁
 */
public class InstallHotfixService extends IntentService {

    public static final String FILE_PATH_KEY = "file_path";

    public InstallHotfixService() {
        super("InstallHotfixService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the IntentService worker thread. filePath may be null. The result is delivered
     * synchronously before killProcess, which ends every component in this process, not only this
     * service, so a queued broadcast would never reach its receiver.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(FILE_PATH_KEY);
        boolean isSuccess = CrashCleaner.installHotfix(this, filePath);
        Intent broadcast =
                new Intent(HotfixInstallReceiver.installResultAction);
        broadcast.putExtra(HotfixInstallReceiver.resultExtraKey, isSuccess);
        broadcast.putExtra(HotfixInstallReceiver.filePathExtraKey, filePath);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(broadcast);
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
