package com.torbedor.iReader.module;

import com.torbedor.iReader.module.idriver.IBinder;

/**
 * Told the binder of a module once ModuleManager.bindModule has it.
 */
public interface IModuleListener<T extends IBinder> {
    void onBinded(T binder);
}
