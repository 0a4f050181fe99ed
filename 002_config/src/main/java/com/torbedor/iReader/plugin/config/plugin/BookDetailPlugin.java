package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * BookDetail 插件
 */
public class BookDetailPlugin extends Plugin {
    private static final int TARGET_BOOK_DETAIL = 1;

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        if (!TextUtils.isEmpty(url) && url.startsWith(JUMP_BOOKSTORE_BOOKDETAIL)) {
            // 图书详情
            return TARGET_BOOK_DETAIL;
        }
        return 0;
    }

    @Override
    public String getName() {
        return "pluginweb_pub_bookdetail";
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        return target == TARGET_BOOK_DETAIL ? "BookDetailFragment" : "";
    }

    @Override
    protected String getExtra(String url, Uri uri, int target) {
        return null;
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int target) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        addtUrlParams2Bundle(url, bundle);
        // The page reads the book id as "bookid", as the app's own openers pass it.
        bundle.putString("bookid", uri.getQueryParameter(JUMP_BOOKSTORE_BOOKDETAIL_PARAM_ID));
        return bundle;
    }
}
