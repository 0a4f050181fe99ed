/*
 * Caches book-news switches read from preferences and keeps an in-memory list of subscribed book
 * ids. isBookNewsSupport reloads its three flags only while the refresh flag is set, so code that
 * changes the stored switches calls needRefreshBookNewsState first, or the old cached values stay
 * in use. updateBookNewsModeLocalPosition stores an entry position of 0 or 1 based on login,
 * company and new-user state. Book ids are kept as decimal strings in a list that starts null and
 * is created on the first add.
 */
package com.torbedor.iReader.app.manage;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

import java.util.ArrayList;

public class BookNewsStateManager {
    public static ArrayList<String> sSubscribedList;
    public static boolean sBookNewsOpen;
    public static boolean sIsCompanyOpen;
    public static boolean sBookNewsInviteHide;

    /**
     * Starts true, so the first isBookNewsSupport call loads the flags from preferences.
     */
    public static boolean sNeedRefreshBookNewsState = true;

    @VersionCode(20100)
    public static void needRefreshBookNewsState() {
        sNeedRefreshBookNewsState = true;
    }

    @VersionCode(20100)
    public static boolean isBookNewsSupport() {
        return isBookNewsSupport(false);
    }

    @VersionCode(20400)
    public static boolean isBookNewsSupport(boolean dy) {
        // The flag is cleared before reading, so later calls use the cached statics until the next
        // refresh request.
        if (sNeedRefreshBookNewsState) {
            sNeedRefreshBookNewsState = false;
            sBookNewsOpen = SPHelperTemp.getInstance().getBoolean("KEY_BOOK_NEWS_OPEN", false);
            // With no stored company key, the company switch takes the value of the open switch
            // that was just loaded.
            sIsCompanyOpen = SPHelperTemp.getInstance().getBoolean("KEY_BOOK_NEWS_COMPANY_OPEN", sBookNewsOpen);

            sBookNewsInviteHide = SPHelperTemp.getInstance().getBoolean("BOOK_NEWS_INVITE_CODE_HIDE", false);
        }
        // When dy is true the invite-hide flag is ignored. For example, open=true, company=true
        // and inviteHide=false give true with dy and false without it.
        if (dy) {
            return sBookNewsOpen && sIsCompanyOpen;
        } else {
            return sIsCompanyOpen && sBookNewsOpen && sBookNewsInviteHide;
        }
    }

    @VersionCode(20400)
    public static boolean isBookNewsJXOpen() {
        return SPHelperTemp.getInstance().getBoolean("KEY_BOOK_NEWS_OPEN", false);
    }

    @VersionCode(20400)
    public static boolean isBookNewsCompanyOpen() {
        // The default is the cached sBookNewsOpen, which stays false until isBookNewsSupport has
        // loaded it.
        return SPHelperTemp.getInstance().getBoolean("KEY_BOOK_NEWS_COMPANY_OPEN", sBookNewsOpen);
    }

    @VersionCode(20000)
    public static void updateBookNewsModeLocalPosition(boolean bookNewsEntryOpen, boolean newUser) {
        // -1 means no position is stored; this method only ever writes 0 or 1.
        int position = SPHelperTemp.getInstance().getInt("KEY_LOCAL_BOOK_NEWS", -1);
        int newPosition = -1;
        if (!PluginRely.isVisitor() && PluginRely.isLoginSuccess() && (PluginRely.isCompanyUser() || position >= 0)) {
            // Logged-in company user or one with a stored position: a user who is not new gets 0
            // when the entry is open and 1 when it is closed. A new user with a stored position
            // keeps it. A new user without one has -1 written.
            if (position >= 0 || !newUser) {
                if (!newUser) {
                    newPosition = bookNewsEntryOpen ? 0 : 1;
                }
            } else {
                SPHelperTemp.getInstance().setInt("KEY_LOCAL_BOOK_NEWS", -1);
                return;
            }
        } else {
            // Other users: only a new user gets 0 or 1. For everyone else newPosition stays -1 and
            // nothing is written.
            if (newUser) {
                newPosition = bookNewsEntryOpen ? 0 : 1;
            } else {
                newPosition = -1;
            }
        }
        if (newPosition >= 0) {
            SPHelperTemp.getInstance().setInt("KEY_LOCAL_BOOK_NEWS", newPosition);
        }
    }

    @VersionCode(20100)
    public static boolean isSubscribed(int bookId) {
        if (bookId <= 0) {
            return false;
        }
        if (sSubscribedList == null) {
            return false;
        }
        // Ids are compared as strings, the same form addSubscribed stores.
        return sSubscribedList.contains("" + bookId);
    }

    @VersionCode(20100)
    public static void addSubscribed(int bookId) {
        if (sSubscribedList == null) {
            sSubscribedList = new ArrayList<>();
        }
        if (!sSubscribedList.contains(bookId + "")) {
            sSubscribedList.add(bookId + "");
        }
    }

    @VersionCode(20100)
    public static void removeSubscribed(int bookId) {
        if (sSubscribedList == null) {
            return;
        }
        sSubscribedList.remove(bookId + "");
    }

    public static void clear() {
        if (sSubscribedList != null) {
            sSubscribedList.clear();
        }
    }
}
