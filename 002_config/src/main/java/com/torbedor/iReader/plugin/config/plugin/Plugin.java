package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginHolder;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Plugin 基类
 */
public abstract class Plugin {
    /**
     * This is a boolean bundle key; MinePlugin sets it to true for its account page.
     */
    public static final String BUNDLE_KEY_NEW_ACTIVITY = "newActivity";

    /**
     * 获得插件名称
     */
    public abstract String getName();

    /**
     * 获得插件版本号
     */
    public String getVersion() {
        // This is the default version text "0", which getHolder parses to 0.0.
        return String.valueOf(0);
    }

    /**
     * 检测URL合法性
     *
     * @param url
     * @param uri
     * @return 目标
     */
    public abstract int match(String url, Uri uri, Bundle bundle);

    /**
     * 获得最后要打开的fragment名称
     */
    protected abstract String getEntryName(String url, Uri uri, int target);

    /**
     * 获得扩展字段
     */
    protected abstract String getExtra(String url, Uri uri, int target);

    /**
     * 根据URL, 获得 Plugin 信息, 以String数组<br>
     * 依此为插件名/版本号/页面入口名/扩展字段
     */
    public String[] getPlugin(String url, Uri uri, int target) {
        // The positions are fixed: 0 is the name, 1 the version, 2 the entry page and 3 the extra,
        // and getHolder reads them by position. The entry and extra may be null.
        String[] plugin = {getName(), getVersion(), getEntryName(url, uri, target),
                getExtra(url, uri, target)};
        return plugin;
    }

    public Bundle getBundle(String url, Uri uri, Bundle extras, int match) {

        // The default returns extras untouched, possibly null, so a subclass that adds entries
        // must create a bundle itself.
        return extras;
    }

    public PluginHolder getHolder(String url, Uri uri, Bundle extras, int target) {
        PluginHolder holder = null;
        String[] plugins = getPlugin(url, uri, target);
        // A holder is built only from a four-element array; an override that returns null or a
        // different length makes this method return null.
        if (plugins != null && plugins.length == 4) {
            holder = new PluginHolder();
            holder.mPluginId = plugins[0];
            // The version text must parse as a double: "0" gives 0.0, and non-numeric text throws
            // NumberFormatException out of getHolder.
            holder.mPluginVersion = Double.parseDouble(plugins[1]);
            holder.mPageName = plugins[2];
            holder.mExtra = plugins[3];
            // The bundle is computed last, using the same target that match returned.
            holder.bundle = getBundle(url, uri, extras, target);
        }
        return holder;
    }

    public boolean autoDownload() {
        return true;
    }

    /**
     * -1 means "not yet known"; getPluginVersion fills it in lazily for each instance.
     */
    private Double mPluginVersion = Double.valueOf(-1);

    public Double getPluginVersion() {
        // The lookup runs only while the cached value is negative. Once a non-negative version is
        // stored, later calls return it without going back to PluginManager.
        if (mPluginVersion < 0d) {
            HashMap<String, Object> loadedPlugins = PluginManager.getLoadedDiffPlugin();
            // The map is keyed by getName(), so the plugin's name has to equal the key used in
            // that map.
            Object obj = loadedPlugins.get(getName());
            if (obj != null) {
                // A Double entry is taken as it is; anything else is read as JSON text holding a
                // "version" field.
                if (obj instanceof Double) {
                    mPluginVersion = (Double) obj;
                } else {
                    try {
                        String json = obj.toString();
                        JSONObject jsonObject = new JSONObject(json);
                        // For example, {"version":"2.5"} caches 2.5. A missing field gives ""
                        // here, so Double.valueOf throws, and the empty catch leaves the cache at
                        // -1; text that isn't JSON also ends in the catch, and in both cases the
                        // next call looks again.
                        String vStr = jsonObject.optString("version");
                        if (vStr != null) {
                            Double v = Double.valueOf(vStr);
                            mPluginVersion = v;
                        }
                    } catch (Throwable e) {

                    }
                }
            }
        }
        return mPluginVersion;
    }

    public static void addtUrlParams2Bundle(String url, Bundle bundle) {
        // Nothing is copied when bundle is null or url is empty.
        if (bundle == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The '?' is escaped because split takes a regex. The URL needs exactly one '?': a URL
        // with no query, or with a second '?', splits into some number of parts other than two and
        // adds nothing.
        String[] split = url.split("\\?");
        if (split != null && split.length == 2) {
            String[] query = split[1].split("&");
            for (String q : query) {
                // For example, "key=x&ds=b" stores key as "x" and ds as "b". Pairs such as "a=" or
                // "a=b=c" are skipped because they don't split into exactly two parts. Values are
                // stored raw, without percent-decoding, and replace existing entries with the same
                // key.
                String[] keyValue = q.split("=");
                if (keyValue != null && keyValue.length == 2) {
                    bundle.putString(keyValue[0], keyValue[1]);
                }
            }
        }
    }

    /************** plugin-register ********************/

    private static final String JUMP_PROTOCOL = "ireaderpro://";
    // package-native
    private static final String JUMP_NATIVE_PACKAGE = JUMP_PROTOCOL + "native/";

    // module-avatar -- owner
    private static final String JUMP_MODULE_AVATAR = JUMP_NATIVE_PACKAGE + "owner/";
    // 自媒体个人主页
    public static final String JUMP_OWNER_PERSONAL_HOME = JUMP_MODULE_AVATAR + "personal/home";
    public static final String JUMP_OWNER_PERSONAL_HOME_PARAM_ID = "id";
    public static final String JUMP_OWNER_PERSONAL_HOME_PARAM_TYPE = "type";

    public static final String JUMP_OWNER_PROGRAM_HOME = JUMP_MODULE_AVATAR + "program/home";
    public static final String JUMP_OWNER_PROGRAM_LIST = JUMP_MODULE_AVATAR + "program/list";
    public static final String JUMP_OWNER_PROGRAM_HOME_PARAM_ID = "pid";
    public static final String JUMP_OWNER_PROGRAM_LIST_PARAM_ID = "sid";

    // module-calendar
    private static final String JUMP_MODULE_CALENDAR = JUMP_NATIVE_PACKAGE + "calendar/";
    // 自媒体日历
    public static final String JUMP_CALENDAR_HOME = JUMP_MODULE_CALENDAR + "home";
    public static final String JUMP_CALENDAR_HOME_PARAM_ID = "date";

    // module-user
    private static final String JUMP_MODULE_USER = JUMP_NATIVE_PACKAGE + "user/";
    // 我的-账户页
    public static final String JUMP_USER_ACCOUNT = JUMP_MODULE_USER + "account";
    // 我的-购买记录
    public static final String JUMP_USER_PURCHASED_RECORD = JUMP_MODULE_USER + "purchased_record";
    // 我的-充值记录
    public static final String JUMP_USER_TRADE_RECORD = JUMP_MODULE_USER + "trade_record";
    // 我的-代金券记录
    public static final String JUMP_USER_VOUCHER_RECORD = JUMP_MODULE_USER + "voucher_record";
    // 我的-阅读记录
    public static final String JUMP_USER_READ_RECORD = JUMP_MODULE_USER + "read_record";
    // 自动购买
    public static final String JUMP_USER_AUTO_BUY = JUMP_MODULE_USER + "auto_buy";
    // 个人空间
    public static final String JUMP_USER_PERSONAL_PAGE = JUMP_MODULE_USER + "profile";

    // module-bookstore
    private static final String JUMP_MODULE_BOOKSTORE = JUMP_NATIVE_PACKAGE + "bookstore/";
    // 图书详情
    public static final String JUMP_BOOKSTORE_BOOKDETAIL = JUMP_MODULE_BOOKSTORE + "book_detail";
    public static final String JUMP_BOOKSTORE_BOOKDETAIL_PARAM_ID = "bookId";
    // 听书详情
    public static final String JUMP_BOOKSTORE_AUDIO_DETAIL = JUMP_MODULE_BOOKSTORE + "audio_detail";
    /**
     * BookStorePlugin matches the bookstore paths with startsWith, so a URL only has to begin with
     * one of them; channel_x, for example, also counts as channel.
     */
    public static final String JUMP_BOOKSTORE_CHANNEL = JUMP_MODULE_BOOKSTORE + "channel";
    /**
     * BookStorePlugin.getBundle reads these query-parameter names through getQueryParameter.
     */
    public static final String JUMP_BOOKSTORE_CHANNEL_PARAM_KEY = "key";
    public static final String JUMP_BOOKSTORE_BOOKLIST = JUMP_MODULE_BOOKSTORE + "book_list";
    public static final String JUMP_BOOKSTORE_BOOKLIST_PARAM_ID = "sectionId";
    public static final String JUMP_BOOKSTORE_CATEGORY_HOME = JUMP_MODULE_BOOKSTORE + "category_home";
    public static final String JUMP_BOOKSTORE_CATEGORY_DETAIL = JUMP_MODULE_BOOKSTORE + "category_detail";
    public static final String JUMP_BOOKSTORE_CATEGORY_DETAIL_PARAM_ID = "categoryId";
    public static final String JUMP_BOOKSTORE_RANK = JUMP_MODULE_BOOKSTORE + "rank";
    public static final String JUMP_BOOKSTORE_RANK_PARAM_ID = "sectionId";
    /**
     * This is not a path: BookStorePlugin looks for this text anywhere in a rank URL with
     * contains, as in rank?ds=b&sectionId=3, to choose the rank target without tab.
     */
    public static final String JUMP_BOOKSTORE_COMPANY_SIGN = "ds=b";

    //赠送
    public static final String JUMP_BOOKSTORE_PRESENT_LIST = JUMP_MODULE_BOOKSTORE + "present/list";
    // ireaderpro://native/bookstore/present/send_detail?bookId=xxx
    public static final String JUMP_BOOKSTORE_PRESENT_DETAIL_SEND = JUMP_MODULE_BOOKSTORE + "present/send_detail";
    public static final String JUMP_BOOKSTORE_PRESENT_DETAIL_SEND_PARAM_ID = "bookId";
    // ireaderpro://native/bookstore/present/receive_detail?orderId=xxx
    public static final String JUMP_BOOKSTORE_PRESENT_DETAIL_RECEIVE = JUMP_MODULE_BOOKSTORE + "present/receive_detail";
    public static final String JUMP_BOOKSTORE_PRESENT_DETAIL_RECEIVE_PARAM_ID = "orderId";

    // 系列书籍详情
    public static final String JUMP_BOOKSTORE_SERIES_DETAIL = JUMP_MODULE_BOOKSTORE + "series/detail";
    public static final String JUMP_BOOKSTORE_SERIES_DETAIL_PARAM_ID = "id";

    // module-shortcomment
    private static final String JUMP_MODULE_UGC_SHORTCOMMENT = JUMP_NATIVE_PACKAGE + "ugc/short_comment/";
    // 短评页
    public static final String JUMP_UGC_SHORTCOMMENT_HOME = JUMP_MODULE_UGC_SHORTCOMMENT + "home";
    public static final String JUMP_UGC_SHORTCOMMENT_HOME_PARAM_ID = "circleId";

    // 公众号-原生-打开微信小程序
    public static final String JUMP_WX_MINIPROGRAM = JUMP_PROTOCOL + "platform/mini_program";
    public static final String JUMP_WX_MINIPROGRAM_PARAM_ID = "path";

    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
}
