package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.business.IBusinessBinder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;

/**
 * Passes reading-widget and URL requests to the business binder when one is set. Without it, no
 * widget is returned (null) and processUrl returns false.
 */
public class BusinessProxy extends Proxy<IBusinessBinder> implements IBusinessBinder {

    @Override
    public IReadWidget getReadWidget(Activity activity, ViewGroup vgTrans) {
        return mBinder != null ? mBinder.getReadWidget(activity, vgTrans) : null;
    }

    @Override
    public boolean processUrl(String url) {
        return mBinder != null ? mBinder.processUrl(url) : false;
    }

    @Override
    public String getModuleId() {
        return null;
    }
}
