/*
 * Routes the "mine" pages. match first checks whether the uri path names the mine fragment class,
 * and only if it doesn't does it sort url by prefix into a private target code. getEntryName maps
 * that code to a page name. getBundle keeps the caller's bundle, adds the query pairs from the URL
 * and flags the account page to open in a new activity.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.util.Util;

/**
 * Mine 插件
 */
public class MinePlugin extends Plugin {
    /**
     * These codes only need to be distinct and nonzero, because 0 is match's no-match result. The
     * values 3 and 4 are not used in this class.
     */
    private static final int TARGET_PAGE_MINE = 1;
    private static final int TARGET_PAGE_MINE_ACCOUNT = 2;
    private static final int TARGET_PAGE_PURCHASED_RECORD = 5;
    private static final int TARGET_PAGE_TRADE_RECORD = 6;
    private static final int TARGET_PAGE_VOUCHER_RECORD = 7;
    private static final int TARGET_PAGE_READ_RECORD = 8;
    private static final int TARGET_PAGE_PRESENT_RECORD = 9;
    private static final int TARGET_AUTO_BUY = 10;
    private static final int TARGET_PERSONAL_PAGE = 11;

    public MinePlugin() {

    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        int target = 0;

        // uri is dereferenced even when url is empty. The path keeps its leading slash, which the
        // substring drops, so /com.torbedor.iReader.ui.fragment.MineFragment becomes the bare
        // class name compared below.
        String className = uri.getPath();
        if (className.length() > 0) {
            className = className.substring(1, className.length());
        }

        // The path check takes priority over url, which is only consulted when the class names
        // differ.
        if (className.equals("com.torbedor.iReader.ui.fragment.MineFragment")) {
            // 跳转到原生页面-我的
            target = TARGET_PAGE_MINE;
        } else if (!TextUtils.isEmpty(url)) {
            // None of these prefixes is a prefix of another, so their order does not change the
            // result. The present-list prefix comes from the bookstore module.
            if (url.startsWith(JUMP_USER_ACCOUNT)) {
                // 我的-账户页
                target = TARGET_PAGE_MINE_ACCOUNT;
            } else if (url.startsWith(JUMP_USER_PURCHASED_RECORD)) {
                // 我的-购买记录
                target = TARGET_PAGE_PURCHASED_RECORD;
            } else if (url.startsWith(JUMP_USER_TRADE_RECORD)) {
                // 我的-充值记录
                target = TARGET_PAGE_TRADE_RECORD;
            } else if (url.startsWith(JUMP_USER_VOUCHER_RECORD)) {
                // 我的-代金券记录
                target = TARGET_PAGE_VOUCHER_RECORD;
            } else if (url.startsWith(JUMP_USER_READ_RECORD)) {
                // 我的-阅读记录
                target = TARGET_PAGE_READ_RECORD;
            } else if (url.startsWith(JUMP_BOOKSTORE_PRESENT_LIST)) {
                // 我的-赠送记录
                target = TARGET_PAGE_PRESENT_RECORD;
            } else if (url.startsWith(JUMP_USER_AUTO_BUY)) {
                target = TARGET_AUTO_BUY;
            } else if (url.startsWith(JUMP_USER_PERSONAL_PAGE)) {
                // 跳转到个人中心页
                target = TARGET_PERSONAL_PAGE;
            }
        }
        return target;
    }

    @Override
    public String getName() {
        return "pluginweb_pub_mine";
    }

    @Override
    public String getVersion() {
        return String.valueOf(0);
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        // null is the result for 0 or any unknown target.
        String entry = null;
        switch (target) {
            case TARGET_PAGE_MINE:
                entry = "MineFragment";
                break;
            case TARGET_PAGE_MINE_ACCOUNT:
                entry = "MineAccountFragment";
                break;
            case TARGET_PAGE_PURCHASED_RECORD:
                // The purchased-record page is TabFragment or PurchasedBookFragment, depending on
                // Util.isThan10600(), which is checked on every call.
                if (Util.isThan10600()) {
                    entry = "TabFragment";
                } else {
                    entry = "PurchasedBookFragment";
                }
                break;
            case TARGET_PAGE_TRADE_RECORD:
                entry = "RecordFragment";
                break;
            case TARGET_PAGE_VOUCHER_RECORD:
                entry = "VoucherFragment";
                break;
            case TARGET_PAGE_READ_RECORD:
                entry = "ReadRecordFragment";
                break;
            case TARGET_PAGE_PRESENT_RECORD:
                entry = "PresentRecordFragment";
                break;
            case TARGET_AUTO_BUY:
                entry = "AutoBuyFragment";
                break;
            case TARGET_PERSONAL_PAGE:
                entry = "ProfileFragment";
                break;
            default:
                break;
        }

        return entry;
    }

    @Override
    protected String getExtra(String url, Uri uri, int target) {
        return null;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int target) {
        // The base method returns the bundle unchanged, so this null check is what provides a
        // fresh bundle.
        Bundle bs = super.getBundle(url, uri, bundle, target);
        if (bs == null) {
            bs = new Bundle();
        }
        // Every key=value pair from the URL's query becomes a string entry, replacing entries with
        // the same key.
        addtUrlParams2Bundle(url, bs);
        switch (target) {
            case TARGET_PAGE_MINE_ACCOUNT:
                // Only the account page gets newActivity set to true; other targets leave that key
                // unset.
                bs.putBoolean(BUNDLE_KEY_NEW_ACTIVITY, true);
                break;
            default:
                break;
        }
        return bs;
    }
}
