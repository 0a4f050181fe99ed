/*
 * Reacts to certain IM disconnect codes by logging the user out locally; a successful connection
 * does nothing.
 */
package com.torbedor.iReader.module.idriver.im;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;

import app.bookshelf2.BookshelfSync;

public class CommonImConnectionListener implements IIMConnectionListener {

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected(int code) {
        // Codes 206, 207, 216 and 217 trigger the local logout; 305 and any other code are
        // ignored.
        if (code == 207) {
            syncLogoutStatus();
        } else if (code == 206) {
            syncLogoutStatus();
        } else if (code == 305) {
            // nothing to do for this code
        } else if (code == 216) {
            syncLogoutStatus();
        } else if (code == 217) {
            syncLogoutStatus();
        }
    }

    /**
     * Static, so it runs without a listener instance. It stops all batch downloads, logs out the
     * account, then clears the bookshelf sync cache, in that order.
     */
    public static void syncLogoutStatus() {
        BatchDownloaderManager.instance().stopAllDownloads();
        Account.getInstance().logout();
        BookshelfSync.clearCache();
    }

}
