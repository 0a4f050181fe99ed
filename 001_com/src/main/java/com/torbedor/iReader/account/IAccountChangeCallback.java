package com.torbedor.iReader.account;

/**
 * Told around a change of the signed-in account (user names before and after). A false answer
 * from onBeforeAccountChange stops the change.
 */
public interface IAccountChangeCallback {
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
