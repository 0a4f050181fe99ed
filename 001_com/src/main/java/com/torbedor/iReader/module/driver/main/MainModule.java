/*
 * Module that getModule resolves for the name "main". Its hooks do nothing, each getBinder call
 * creates a fresh MainBinder, and getEnterName and dependency return null.
 */
package com.torbedor.iReader.module.driver.main;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

import mainbinder.MainBinder;

public class MainModule implements IModule<MainBinder> {
    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public MainBinder getBinder() {
        return new MainBinder();
    }

    @Override
    public String getEnterName(String className) {
        return null;
    }


    @Override
    public ArrayList<String> dependency() {
        return null;
    }
}
