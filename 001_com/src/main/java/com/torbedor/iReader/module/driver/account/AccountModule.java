/*
 * Module for the account binder. attach and dettach do nothing, getBinder returns a new
 * AccountBinder on each call, and getEnterName and dependency return null.
 */
package com.torbedor.iReader.module.driver.account;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

import accountbinder.AccountBinder;

public class AccountModule implements IModule<AccountBinder> {
    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public AccountBinder getBinder() {
        return new AccountBinder();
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
