package com.torbedor.iReader.module.idriver.ad;

import android.content.Context;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Binder of the ad module.
 */
public interface IAdBinder extends IBinder {

    ISplashView getSplashView(Context context, Handler handler);

    boolean isSwitchOn();

    void loadAdStrategy(String type);

    void onEventMsg(int evt, String msg);

    boolean showAd(String id);
}
