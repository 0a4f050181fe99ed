/*
 * Forwards ad requests to the bound ad binder when there is one. Without a binder, the splash view
 * lookup gives null, the switch and show checks both report true, and the load and event calls do
 * nothing.
 */
package com.torbedor.iReader.module.proxy;

import android.content.Context;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.ISplashView;

/**
 * 广告 */
public class AdProxy extends Proxy<IAdBinder> implements IAdBinder {

    @Override
    public ISplashView getSplashView(Context context, Handler handler) {
        return mBinder != null ? mBinder.getSplashView(context, handler) : null;
    }

    @Override
    public boolean isSwitchOn() {
        // When no binder is set, the switch reads as on rather than off.
        return mBinder != null ? mBinder.isSwitchOn() : true;
    }

    @Override
    public void loadAdStrategy(String type) {
        if (mBinder != null) mBinder.loadAdStrategy(type);
    }

    @Override
    public void onEventMsg(int evt, String msg) {
        if (mBinder != null) mBinder.onEventMsg(evt, msg);
    }

    @Override
    public boolean showAd(String id) {
        // As with isSwitchOn, a missing binder makes this answer true rather than false.
        return mBinder != null ? mBinder.showAd(id) : true;
    }

    @Override
    public String getModuleId() {
        return null;
    }
}
