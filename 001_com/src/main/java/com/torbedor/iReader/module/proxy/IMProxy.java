/*
 * Hands out the private-message client from the bound binder, or null when no binder is bound, and
 * reports a fixed module id string.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.idriver.im.IIMBinder;
import com.torbedor.iReader.module.idriver.im.IIMClient;

/**
 * 私信 */
public class IMProxy extends Proxy<IIMBinder> implements IIMBinder {

    @Override
    public IIMClient getIMClient() {
        return mBinder != null ? mBinder.getIMClient() : null;
    }

    @Override
    public String getModuleId() {
        return "pluginweb_pub_im";
    }
}
