package com.torbedor.iReader.module.idriver;

import java.util.ArrayList;

/**
 * A driver module, found by ModuleManager from its entry name and created through its public
 * no-argument constructor.
 */
public interface IModule<T extends IBinder> {

    void attach();

    void dettach();

    T getBinder();

    /**
     * Class name of the page to open for the given page name of the module.
     */
    String getEnterName(String className);

    /**
     * Entry names of the modules this one needs.
     */
    ArrayList<String> dependency();
}
