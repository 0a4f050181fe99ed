package com.torbedor.iReader.module.idriver.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.main.bean.DownloadInfo;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.Map;

/**
 * What the host app offers to the modules: events, stored values, downloads, dialogs and pages.
 */
public interface IMainBinder extends IBinder {

    void bEvent(boolean useEventId, Map map, boolean scp);

    void bEvent1(String eid, Object val);

    void bEventExt(boolean zero, EventMapData val);

    void event(String evt);

    void changeDownloadStatus(String url);

    void downloadApk(String downloadUrl, String icon, String name, String headerUrl, String fileName, String cat, boolean silent, boolean clear);

    DownloadInfo getDownloadInfo(String downloadUrl);

    int getDownloadStatus(String url);

    boolean isApkInstalled(String packageName);

    boolean enableNight();

    String getCacheDir();

    String getReadingPendantDir();

    Handler getCurrentHandler();

    long getServerTimeOrPhoneTime();

    boolean getSpBoolean(String xml, String key, boolean def);

    int getSpInt(String xml, String key, int def);

    long getSpLong(String xml, String key, long def);

    String getSpString(String xml, String key, String def);

    void setSpBoolean(String xml, String key, boolean value);

    void setSpInt(String xml, String key, int value);

    void setSpLong(String xml, String key, long value);

    void setSpString(String xml, String key, String value);

    boolean isInMultiWindowMode();

    boolean isWelcomeStop();

    void showDialog(String title, String msg, IDefaultFooterListener listener, Object cookie);

    void showToast(String msg);

    boolean startActivityOrFragment(Activity activity, String clz, Bundle bundle);
}
