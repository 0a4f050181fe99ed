/*
 * Routes bookstore jump URLs to pages. match sorts a URL by its prefix into a private target code,
 * and getEntryName turns that code into an entry page name. getBundle then fills the arguments
 * that page reads, including an integer "type". Because the code that match returns is the one the
 * other two methods switch on, all three must agree on the TARGET_ constants.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * BookStore 插件
 */
public class BookStorePlugin extends Plugin {
    /**
     * Target codes run from 1 upward, so each one is distinct and nonzero, which leaves 0 as the
     * result match returns when nothing matches.
     */
    private static final int TARGET_CHANNEL = 1;
    private static final int TARGET_BOOKLIST = TARGET_CHANNEL + 1;
    private static final int TARGET_CATEGORY_HOME = TARGET_BOOKLIST + 1;
    private static final int TARGET_CATEGORY_DETAIL = TARGET_CATEGORY_HOME + 1;
    private static final int TARGET_RANK = TARGET_CATEGORY_DETAIL + 1;
    private static final int TARGET_RANK_NO_TAB = TARGET_RANK + 1;
    private static final int TRAGET_AUDIO_DETAIL = TARGET_RANK_NO_TAB + 1;

    public BookStorePlugin() {

    }

    @Override
    public int match(String url, Uri uri, Bundle bundle) {
        // This stays 0 when url is empty or when no branch below recognises it.
        int target = 0;

        if (!TextUtils.isEmpty(url))

        {

            // Prefixes are tested in order and the first hit wins, so channel?key=x gives
            // TARGET_CHANNEL. The ds=b rank test has to stay ahead of the plain rank test, because
            // every URL that passes it also starts with the rank prefix. If the two were swapped,
            // TARGET_RANK_NO_TAB could never be chosen.
            if (url.startsWith(JUMP_BOOKSTORE_CHANNEL)) {
                // 频道页
                target = TARGET_CHANNEL;
            } else if (url.startsWith(JUMP_BOOKSTORE_BOOKLIST)) {
                // 书单
                target = TARGET_BOOKLIST;
            } else if (url.startsWith(JUMP_BOOKSTORE_CATEGORY_HOME)) {
                // 分类首页
                target = TARGET_CATEGORY_HOME;
            } else if (url.startsWith(JUMP_BOOKSTORE_CATEGORY_DETAIL)) {
                // 分类二级页
                target = TARGET_CATEGORY_DETAIL;
            } else if (url.startsWith(JUMP_BOOKSTORE_RANK) && url.contains(JUMP_BOOKSTORE_COMPANY_SIGN)) {
                // 排行榜-不带Tab
                target = TARGET_RANK_NO_TAB;
            } else if (url.startsWith(JUMP_BOOKSTORE_RANK)) {
                // 排行榜-带Tab
                target = TARGET_RANK;
            } else if (url.startsWith(JUMP_BOOKSTORE_AUDIO_DETAIL)) {
                // 听书正式跳详情
                target = TRAGET_AUDIO_DETAIL;
            } else {
                // 跳转到内置网页
                if (INTERNAL_WEBFRAGMENT.equals(url)) {
                    // This path is reached only when url equals INTERNAL_WEBFRAGMENT exactly, not
                    // by prefix. It reads the "url" entry of the bundle that was passed in, and
                    // target remains 0 on this path.
                    String url_out = bundle.getString("url");
                    try {
                        Uri.parse(url_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return target;
    }

    @Override
    public String getName() {
        // getPlugin puts this name first in the info array, and getPluginVersion uses it as its
        // lookup key.
        return "pluginweb_pub_bookstore";
    }

    @Override
    protected String getEntryName(String url, Uri uri, int target) {
        // Unknown targets, including 0, leave an empty string here. MinePlugin returns null in the
        // same case.
        String entry = "";
        switch (target) {
            case TARGET_CHANNEL:
            case TARGET_BOOKLIST:
            case TARGET_CATEGORY_HOME:
            case TARGET_CATEGORY_DETAIL:
            // These five targets share one page and are told apart by the "type" that getBundle
            // writes: channel 1, book list 2, category home 3, category detail 4 and rank without
            // tab 5.
            case TARGET_RANK_NO_TAB:
                entry = "BookStoreFragment";
                break;
            // TARGET_RANK also gets type 5, but it opens a different page.
            case TARGET_RANK:
                entry = "BookRankFragment";
                break;
            case TRAGET_AUDIO_DETAIL:
                entry = "BookClubDetailFragment";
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
        // A bundle is created here so that a caller passing null still gets the URL parameters
        // back.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The raw query pairs are copied first, so the typed entries below replace any pairs with
        // the same name. For example, book_list?sectionId=7 first stores "7" as raw text, and then
        // getQueryParameter stores the decoded value.
        addtUrlParams2Bundle(url, bundle);
        switch (target) {
            case TARGET_CHANNEL: {
                // Values are read from uri, not url, so both must describe the same link. An
                // absent parameter comes back null, and that null is stored.
                String key = uri.getQueryParameter(JUMP_BOOKSTORE_CHANNEL_PARAM_KEY);
                bundle.putInt("type", 1);
                bundle.putString("key", key);
                break;
            }
            case TARGET_BOOKLIST: {
                String id = uri.getQueryParameter(JUMP_BOOKSTORE_BOOKLIST_PARAM_ID);
                bundle.putInt("type", 2);
                bundle.putString("sectionId", id);
                break;
            }
            case TARGET_CATEGORY_HOME://分类首页
                bundle.putInt("type", 3);
                break;
            case TARGET_CATEGORY_DETAIL://分类二级页
                bundle.putInt("type", 4);
                String categoryId = uri.getQueryParameter(JUMP_BOOKSTORE_CATEGORY_DETAIL_PARAM_ID);
                bundle.putString("categoryId", categoryId);
                break;
            // The two rank variants get identical extras, type 5 and sectionId, and differ only in
            // the entry page.
            case TARGET_RANK://排行版带Tabbar
            case TARGET_RANK_NO_TAB:
                String sectionId = uri.getQueryParameter(JUMP_BOOKSTORE_RANK_PARAM_ID);
                bundle.putString("sectionId", sectionId);
                bundle.putInt("type", 5);
                break;
        }
        // Audio detail and unmatched targets carry only the copied URL parameters.
        return bundle;
    }
}
