package com.torbedor.iReader.module.idriver;

/**
 * What a module hands out from IModule.getBinder(); each module's binder interface extends it.
 */
public interface IBinder {
}
