package com.torbedor.iReader.module.proxy;

import accountbinder.AccountBinder;

/**
 * 账户
 */
public class AccountProxy extends Proxy<AccountBinder> {

    /**
     * Phone number bound to the signed-in account; null while no binder is set.
     */
    public String getUserPhone() {
        return mBinder != null ? mBinder.getUserPhone() : null;
    }

    @Override
    public String getModuleId() {
        // Reached as com.torbedor.iReader.module.driver.account.AccountModule.
        return "account";
    }
}
