/*
 * Sends main-project services (event reporting, APK downloads, preference reads and writes,
 * dialogs, toasts and navigation) through the bound main binder. Each method checks mBinder first.
 * When it is null, void calls are dropped. Queries then fall back to a neutral answer (false, 0,
 * null or an empty string), to the caller's default for preference reads, or to the app's own
 * helpers for the handler, the pendant directory and the server time. Its module id is the fixed
 * string "main".
 */
package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.module.idriver.main.IMainBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

/**
 * 主工程 */
public class MainProxy extends Proxy<IMainBinder> implements IMainBinder {

    @Override
    public void bEvent(boolean useEventId, Map map, boolean scp) {
        // Events are thrown away, not queued, when no binder is set, so anything reported before
        // binding is lost.
        if (mBinder != null) {
            mBinder.bEvent(useEventId, map, scp);
        }
    }

    @Override
    public void bEvent1(String eid, Object val) {
        if (mBinder != null) {
            mBinder.bEvent1(eid, val);
        }
    }

    @Override
    public void bEventExt(boolean zero, EventMapData val) {
        if (mBinder != null) {
            mBinder.bEventExt(zero, val);
        }
    }

    @Override
    public void changeDownloadStatus(String url) {
        if (mBinder != null) {
            mBinder.changeDownloadStatus(url);
        }
    }

    @Override
    public void downloadApk(String downloadUrl, String icon, String name, String headerUrl, String fileName, String cat, boolean silent, boolean clear) {
        if (mBinder != null) {
            mBinder.downloadApk(downloadUrl, icon, name, headerUrl, fileName, cat, silent, clear);
        }
    }

    @Override
    public boolean enableNight() {
        return mBinder != null ? mBinder.enableNight() : false;
    }

    @Override
    public void event(String evt) {
        if (mBinder != null) {
            mBinder.event(evt);
        }
    }

    @Override
    public String getCacheDir() {
        // Falls back to an empty string rather than null, so a missing binder gives no usable
        // cache path.
        return mBinder != null ? mBinder.getCacheDir() : "";
    }

    @Override
    public Handler getCurrentHandler() {
        // Unlike most queries here, a missing binder still gives a real handler taken from APP.
        return mBinder != null ? mBinder.getCurrentHandler() : APP.getCurrHandler();
    }

    @Override
    public DownloadInfo getDownloadInfo(String downloadUrl) {
        return mBinder != null ? mBinder.getDownloadInfo(downloadUrl) : null;
    }

    @Override
    public int getDownloadStatus(String url) {
        // 0 is the fallback status for any url when unbound; what 0 means depends on the binder's
        // status codes.
        return mBinder != null ? mBinder.getDownloadStatus(url) : 0;
    }

    @Override
    public String getReadingPendantDir() {
        // This method and getServerTimeOrPhoneTime fall back to local helpers (PATH, Util), so
        // they return real values even before a binder exists.
        return mBinder != null ? mBinder.getReadingPendantDir() : PATH.getReadingPendantDir();
    }

    @Override
    public long getServerTimeOrPhoneTime() {
        return mBinder != null ? mBinder.getServerTimeOrPhoneTime() : Util.getServerTimeOrPhoneTime();
    }

    @Override
    public boolean getSpBoolean(String xml, String key, boolean def) {
        // Preference reads hand back the caller's def unchanged when unbound; for example,
        // getSpInt(xml, key, 5) returns 5.
        return mBinder != null ? mBinder.getSpBoolean(xml, key, def) : def;
    }

    @Override
    public int getSpInt(String xml, String key, int def) {
        return mBinder != null ? mBinder.getSpInt(xml, key, def) : def;
    }

    @Override
    public long getSpLong(String xml, String key, long def) {
        return mBinder != null ? mBinder.getSpLong(xml, key, def) : def;
    }

    @Override
    public String getSpString(String xml, String key, String def) {
        return mBinder != null ? mBinder.getSpString(xml, key, def) : def;
    }

    @Override
    public boolean isApkInstalled(String packageName) {
        return mBinder != null ? mBinder.isApkInstalled(packageName) : false;
    }

    @Override
    public boolean isInMultiWindowMode() {
        return mBinder != null ? mBinder.isInMultiWindowMode() : false;
    }

    @Override
    public boolean isWelcomeStop() {
        return mBinder != null ? mBinder.isWelcomeStop() : false;
    }

    @Override
    public void setSpBoolean(String xml, String key, boolean value) {
        // Writes are dropped when unbound, and this proxy keeps no copy to replay once a binder
        // arrives.
        if (mBinder != null) {
            mBinder.setSpBoolean(xml, key, value);
        }
    }

    @Override
    public void setSpInt(String xml, String key, int value) {
        if (mBinder != null) {
            mBinder.setSpInt(xml, key, value);
        }
    }

    @Override
    public void setSpLong(String xml, String key, long value) {
        if (mBinder != null) {
            mBinder.setSpLong(xml, key, value);
        }
    }

    @Override
    public void setSpString(String xml, String key, String value) {
        if (mBinder != null) {
            mBinder.setSpString(xml, key, value);
        }
    }

    @Override
    public void showDialog(String title, String msg, IDefaultFooterListener listener, Object cookie) {
        // Dialog and toast requests are dropped when unbound, so the listener is never called in
        // that case.
        if (mBinder != null) {
            mBinder.showDialog(title, msg, listener, cookie);
        }
    }

    @Override
    public void showToast(String msg) {
        if (mBinder != null) {
            mBinder.showToast(msg);
        }
    }

    @Override
    public boolean startActivityOrFragment(Activity activity, String clz, Bundle bundle) {
        // Returns false when unbound, since no launch was attempted.
        return mBinder != null ? mBinder.startActivityOrFragment(activity, clz, bundle) : false;
    }

    @Override
    public String getModuleId() {
        return "main";
    }
}
