/*
 * Remembers, for each URL on the app's host, which login token it was last built for, and rewrites
 * the URL's auth query when the login has changed. resolveUrl is the entry point. For a URL
 * already in urlUserMap, or one that ConfigManager marks as special, it compares the stored user
 * with the current token and rebuilds on a mismatch. For other URLs it rebuilds only while
 * APP.isSwitchUser is set. A rebuild resets that flag, and the returned URL is recorded against
 * the current user; a login without both token and key is stored and compared as the empty string.
 */
package app.reader.util;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.util.HashMap;
import java.util.Map;

import app.util.StringUtil;
import config.ConfigManager;

public class UserUrlCache {
    /**
     * Keys are full URLs, including any rebuilt auth query. It is a plain HashMap with no locking.
     */
    public static Map<String, String> urlUserMap = new HashMap<>();


    public static void putUrlUser(String url){
        if(TextUtils.isEmpty(url)){
            return;
        }
        String currentUser = currentUserId();
        //当前没有用户信息，或者还是设备登录状态的
        if(StringUtil.isEmpty(currentUser) || !Account.getInstance().hasTokenAndKey()){
            currentUser = "";
        }
        // A repeat put for the same URL overwrites the earlier user.
        urlUserMap.put(url, currentUser);
    }


    public static final void clearCache(){
        if(urlUserMap != null){
            urlUserMap.clear();
        }
    }


    /**
     * 登录环境改变后重新拼接 URL 中的用户参数，并记录该 URL 对应的当前用户。
     *
     * @param url 等待访问的 URL 地址
     * @return 添加/修正了环境参数后的 Url 地址
     */
    public static final String resolveUrl(String url) {
        try {
            if (StringUtil.isEmpty(url)) {
                return "";
            }
            //非本应用域名的链接不处理
            if(!URL.isIreaderHost(url)){
                return url;
            }

            // A special URL that is not cached yet has cachedUser "", so it is rebuilt as soon as
            // a full login exists.
            if(hasCachedUrl(url) || ConfigManager.getInstance().isSpecialUrl(url)){
                String cachedUser = urlUserMap.get(url);
                cachedUser = !TextUtils.isEmpty(cachedUser) ? cachedUser : "";

                String currentUser = currentUserId();
                if(!Account.getInstance().hasTokenAndKey()){
                    currentUser = "";
                }

                // Example: cached "" and a full login with token t give "" != t. The URL is
                // rebuilt and then stored under t.
                if(!cachedUser.equals(currentUser)){
                    //重置标记
                    APP.setSwitchUser(false);
                    //移除旧的url，使用新的
                    removeCachedUrl(url);
                    //此处不为空是因为外层有判断
                    url = rebuildUrlForUser(url);
                }
            }else if(APP.isSwitchUser()){
                //重置标记
                APP.setSwitchUser(false);
                //移除旧的url，使用新的
                removeCachedUrl(url);
                url = rebuildUrlForUser(url);
            }


            // This also records a URL seen for the first time, so later calls take the cached
            // branch.
            putUrlUser(url);
        } catch (Exception exc) {
            // Exceptions are printed, and url is returned with whatever value it holds at that
            // point.
            exc.printStackTrace();
        }

        return url;
    }

    /**
     * 空值转换为空字符串
     *
     * @param value 字符串
     * @return 空字符串或是原值
     */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String currentUserId(){
        //动态获取当前用户的状态
        String uid = Account.getInstance().getToken();
        // Only the token identifies the user here; each caller decides whether a token without key
        // counts.
        return nullToEmpty(uid);
    }

    public static boolean isUserChanged(String url){
        if(StringUtil.isEmpty(url)){
            return false;
        }



        String cachedUser = urlUserMap.get(url);
        //当前用户登录id
        String currentUser = currentUserId();

        //空值转换为空字符串，避免空指针
        cachedUser = !StringUtil.isEmpty(cachedUser) ? cachedUser : "";

        // No current token never counts as a change. A device login (token without key) is
        // stored as "", so it is compared as "".
        return !TextUtils.isEmpty(currentUser)
                && !cachedUser.equals(Account.getInstance().hasTokenAndKey() ? currentUser : "");
    }


    public static boolean hasCachedUrl(String url){
        return !TextUtils.isEmpty(url) && urlUserMap.containsKey(url);
    }

    /**
     * 移除缓存了的 URL
     *
     * @param url 待移除的 URL 地址
     */
    public static final void removeCachedUrl(String url) {
        if(TextUtils.isEmpty(url)){
            return;
        }

        if (urlUserMap != null) {
            urlUserMap.remove(url);
        }
    }

    public static String rebuildUrlForUser(String url){
        //去掉原链接中的 usr、rgt、zysid、zyeid、p1 参数，换成当前账号的鉴权参数
        StringBuilder builder = new StringBuilder();
        try {
            // Without a "?", indexOf gives -1 and substring(0, -1) throws, so the catch returns
            // the URL unchanged.
            int split = url.indexOf("?");
            int length = url.length();
            builder.append(url.substring(0, split));
            builder.append("?");
            // The current account's auth query comes first, and the kept original parameters
            // follow it.
            builder.append(Account.getInstance().getAuthQueryForMode());
            if(split > 0){
                String[] params = url.substring(split + 1, length).split("&");
                for (String param : params) {
                    // Filtering is by prefix. Any parameter starting with usr, rgt, zysid or zyeid
                    // is dropped, and p1 only when followed by =. Example: a/b?usr=1&x=2 becomes
                    // a/b? plus the auth query plus &x=2.
                    if(!param.startsWith("usr") &&!param.startsWith("rgt")&&!param.startsWith("zysid")
                            &&!param.startsWith("zyeid")&&!param.startsWith("p1=")){
                        builder.append("&");
                        builder.append(param);
                    }
                }
            }
        }catch (Exception e){
            builder.setLength(0);
            builder.append(url);
        }
        return builder.toString();
    }


}
