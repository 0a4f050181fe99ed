/*
 * Reports unread message counts, either in total or for one user name.
 */
package com.torbedor.iReader.module.idriver.im;

public interface IIMChatManager {


    public int getAllUnreadMsgCount();


    public int getUnreadMsgCount(String username);


}
