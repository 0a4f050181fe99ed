/*
 * Reacts to system broadcasts in three steps, run in order inside one try block, so a throwable
 * from any step is logged and the steps after it are skipped. Only a CONNECTIVITY_ACTION broadcast
 * updates the global network type and URL. When the type has really changed, that step also
 * restores book-shelf sync, notifies the read log, restarts plugin and font download checks, and
 * announces the change by app message and broadcast. The toast check and the batch-download
 * refresh run whatever action the broadcast carries.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import app.bookshelf2.BookShelfAutoSync;

import app.download3.PluginAutoDownloader;

import app.voice3.VoicePlayer;

import readlog.ReadLogListener;

/**
 * 网络状态改变
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleConnectivityAction(context, intent);
            showMobileNetworkToast(context, intent);
            refreshBatchDownloads(context, intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void handleConnectivityAction(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {  // 网络变化才有效
            return;
        }

        // Read before setNetType stores the new value below, so the comparison can tell whether
        // the type changed.
        int lastType = DeviceInfor.getLastNetType(context);

        // Stays null when the intent has no extras, and getNetTypeImmediately is still called with
        // it.
        NetworkInfo info = null;
        if (intent.getExtras() != null) {
            info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
        }

        int newType = DeviceInfor.getNetTypeImmediately(APP.getAppContext(), info);
        DeviceInfor.setNetType(newType); // 手动设置全局NetType变量
        DeviceInfor.setURL(APP.getAppContext());	//设置URL

        LOG.E("LOG", "New Type:" + newType + " lastType: " + lastType);

        // Type and URL are already updated at this point. An unchanged type skips sync, download
        // checks, the message and the broadcast.
        if (lastType == newType) {
            return;
        }

        // Book-shelf sync state is restored only while PluginRely does not report the network as
        // invalid.
        if (!PluginRely.isNetInvalid()) {
            BookShelfAutoSync.getInstance().restoreState();
        }

        if (lastType == -1) { // 由断网变为连网
            ReadLogListener.notifyEvent("网络变化");
        }

        //确定网络状态改变，开始检查下载任务
        PluginAutoDownloader.startAutoDownload();
        //确定网络状态改变，开始检查字体下载任务
        PluginAutoDownloader.scheduleFontDownloadDelayed(0);

        // The message carries the previous and the new type as its two arguments.
        APP.sendMessage(910026, lastType, newType);

        // 发送广播记录网络变化情况
        Intent netIntent = new Intent("com.torbedor.iReader.net.change");
        netIntent.putExtra("lastType", lastType);
        netIntent.putExtra("newType", newType);
        context.sendBroadcast(netIntent);
    }

    private void showMobileNetworkToast(Context context, Intent intent) {
        // Because isAudioPlaying returns false, the toast appears when Device.getNetType is
        // neither -1 nor 3 and isMobileNetwork holds.
        if (isNetworkAvailable() && (isAudioPlaying() || isMobileNetwork())) {
            APP.showToast("已切换为移动网络播放");
        }
    }

    private void refreshBatchDownloads(Context context, Intent intent) {
        BatchDownloaderManager.instance().handleConnectivityChange();
    }

    private boolean isAudioPlaying() {
        return false;
    }

    private boolean isMobileNetwork() {
        int currentState = VoicePlayer.getInstance().getPlayState();
        int netType = VoicePlayer.getInstance().getNetType();
        // True only when the voice player's net type is 1 and its play state is neither 0 nor 4.
        if (netType == 1 && currentState != 0
                                   && currentState != 4) {
            return true;
        }
        return false;
    }

    private boolean isNetworkAvailable() {
        int netType = Device.getNetType();
        return netType != -1 && netType != 3;
    }
}
