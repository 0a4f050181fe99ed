package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Binder of the business module: the reading widget and its own URLs.
 */
public interface IBusinessBinder extends IBinder {

    IReadWidget getReadWidget(Activity activity, ViewGroup vgTrans);

    boolean processUrl(String url);
}
