/*
 * Module that getModule resolves for the name "net". Its hooks are empty, getBinder creates a new
 * HttpBinder each time, and getEnterName and dependency both return null.
 */
package com.torbedor.iReader.module.driver.net;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

import app.net.HttpBinder;

public class NetModule implements IModule<HttpBinder> {
    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public HttpBinder getBinder() {
        return new HttpBinder();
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
