/*
 * Binder that gives module callers access to the IM client.
 */
package com.torbedor.iReader.module.idriver.im;

import com.torbedor.iReader.module.idriver.IBinder;

public interface IIMBinder extends IBinder {
    public IIMClient getIMClient();
}
