/*
 * Reacts to the "install_result" broadcast for a hotfix file. A true result applies the patch only
 * when the reported path equals HotfixManager's current path, while a false or missing result
 * always rolls back. Afterwards it looks up the download record for the reported path and for its
 * paired path in FileDownloadManager, and moves any record whose status is 5 to status 4.
 */
package com.torbedor.iReader.core.softUpdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.iReader.fileDownload.FileDownloadManager;

import app.download.DownloadInfo2;

import hotfix.HotfixManager;

import download.list.DownloadTask;

public class HotfixInstallReceiver extends BroadcastReceiver {

    /**
     * Intent action that onReceive filters on; every other action is ignored.
     */
    public static String installResultAction = "install_result";

    /**
     * Boolean extra read with a default of false, so a broadcast without it takes the rollback
     * branch.
     */
    public static String resultExtraKey ="result";

    /**
     * String extra naming the installed file; it may be null, which skips both the apply branch
     * and the record updates.
     */
    public static String filePathExtraKey = "file_path";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (installResultAction.equals(action)){
            String filePath = intent.getStringExtra(filePathExtraKey);
            if (intent.getBooleanExtra(resultExtraKey,false)){
                // A success result for any path other than the current one applies nothing and
                // does not roll back.
                if (filePath != null && filePath.equals(HotfixManager.getCurrentPath())){
                    HotfixManager.applyPatch();
                }
            }else {
                HotfixManager.rollbackPatch();
            }
            // Runs after both the success and the failure branch, so the records are updated
            // whatever the result was.
            if (!TextUtils.isEmpty(filePath)) {
                DownloadTask fileProperty = FileDownloadManager.getInstance().getProperty(filePath);
                if (fileProperty != null){
                    DownloadInfo2 downloadInfo = fileProperty.progress;
                    if (downloadInfo != null) {
                        if (downloadInfo.status == 5) {
                            downloadInfo.status = 4;
                        }
                    }
                }
                // The same status change is repeated for the path HotfixManager pairs with the
                // reported file, so both records end up in the same state.
                fileProperty = FileDownloadManager.getInstance()
                        .getProperty(HotfixManager.getPairedPath(filePath));
                if (fileProperty != null){
                    DownloadInfo2 downloadInfo = fileProperty.progress;
                    if (downloadInfo != null) {
                        if (downloadInfo.status == 5) {
                            downloadInfo.status = 4;
                        }
                    }
                }
            }

        }
    }
}
