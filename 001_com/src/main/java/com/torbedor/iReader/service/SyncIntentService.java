/*
 * Runs each received intent on the IntentService worker thread and syncs the book extra table at
 * most once per calendar day, and only when a network is available. The date of the last sync is
 * stored in SPHelper under bookExtraTimeKey.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.DATE;

import app.bookshelf2.BookUtils;

import app.util.StringUtil;

public class SyncIntentService extends IntentService {
    /**
     * Preference key holding the year-month-day string of the last extra-table sync.
     */
    public final static String bookExtraTimeKey = "book_extra_time";

    public SyncIntentService() {
        super("ExtraSync");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        syncExtraTime();
    }


    /**
     * 有网络时检查是否需要同步extra表
     * 一天之内最多同步一次
     */
    private void syncExtraTime() {
        int net = Device.getNetType();
        // A net type of -1 is taken as no network, so nothing is synced or recorded.
        if (net == -1) {
            return ;
        }
        String retExtraTime = SPHelper.getInstance().getString(bookExtraTimeKey, "");
        // When no date is stored yet, the table is synced at once and today's date is recorded.
        if (StringUtil.isEmpty(retExtraTime)) {
            BookUtils.syncExtraTable();
            SPHelper.getInstance().setString(bookExtraTimeKey, DATE.getDateYMD());
            return;
        }
        // Syncs only when the stored date differs from today, e.g. stored yesterday, synced now
        // and today recorded; a second call the same day returns without syncing.
        if (DATE.compareYMD(DATE.getDateYMD(), retExtraTime) != 0) {
            BookUtils.syncExtraTable();
            SPHelper.getInstance().setString(bookExtraTimeKey, DATE.getDateYMD());
            return;
        }
    }
}
