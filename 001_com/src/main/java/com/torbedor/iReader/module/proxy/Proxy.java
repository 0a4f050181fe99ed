package com.torbedor.iReader.module.proxy;

import android.text.TextUtils;

import com.torbedor.iReader.module.IModuleListener;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Base of the module proxies. On creation it binds the module named by getModuleId() and keeps
 * its binder in mBinder; the subclasses forward their calls to mBinder and answer themselves
 * while it is null (no module id, or the module could not be loaded).
 */
public abstract class Proxy<T extends IBinder> {

    public T mBinder;

    public Proxy() {
        bind();
    }

    /**
     * Entry name of the module for ModuleManager, or null when the proxy has no module.
     */
    public abstract String getModuleId();

    public void bind() {
        String moduleId = getModuleId();
        if (TextUtils.isEmpty(moduleId)) {
            return;
        }
        ModuleManager.instance().bindModule(moduleId, new IModuleListener<T>() {
            @Override
            public void onBinded(T binder) {
                mBinder = binder;
            }
        });
    }
}
