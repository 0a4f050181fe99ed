/*
 * Declares the services a host exposes to plugins: plugin and native-library directories, toasts
 * and messages, screen size, application Context, local book search and covers, package install
 * and version checks, analytics events, capture screens, book download, URL parameter appending,
 * login and web views. PLATFORM_VERSION is a compile-time constant, so it is copied into each
 * plugin built against this interface. Every other member is abstract and needs a host
 * implementation.
 */
package com.torbedor.iReader.Plug;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.torbedor.iReader.plugin.search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.LocalSearchBookInfo;

import java.util.HashMap;

import download.list.JsonResultCallback;

/**
 * 平台接口
 */
public interface IPlatform {

    /** 版本 */
    int PLATFORM_VERSION = 0xCE;

    /** log设置 */
    boolean isDebug();

    /** 本地插件目录 */
    String getPlugDir();

    /** 本地插件子目录 */
    String getPlugDir(String subDir);

    /** lib或者jni目录 */
    String getPlugLibsDir(String sub);

    /** 显示提示 */
    void showToast(String txt);

    /** 发送消息 */
    void sendMessage(int what, String obj);

    /** 获取显示屏幕宽度 */
    int getDisplayWidth();

    /** 获取显示屏幕高度 */
    int getDisplayHeight();

    /** 得到Context */
    Context getAPPContext();

    /**
     * Local-book lookup is built around LocalSearchBookInfo: searchLocalBook returns an array of
     * them for a key, and openLocalBook, getLocalBookCover and getLocalBook take or return that
     * same type.
     */
    String getLocalBookSortInfosByFuzzyKey(String key);
    LocalSearchBookInfo[] searchLocalBook(String key);
    void openLocalBook(LocalSearchBookInfo book, ClearInvalidBookListener listener);
    Drawable getLocalBookCover(LocalSearchBookInfo book);
    Drawable getCoverDrawable(Context context, int bookId, String hashTag, String path, String defaultImageFlag);
    /**
     * This longer overload also takes a fallback Drawable and a View beyond the shorter form's
     * context, image flag, hash tag and path.
     */
    Drawable getCoverDrawable(Context context,
    			   int p_defaultImage,
    			   String p_hashTag,
    			   final String p_sdcardPath,
    			   String p_imaageFlag,
    			   Drawable defaultDrawable,
    			   View view);
    LocalSearchBookInfo getLocalBook(int fileId, String fileName);
    /** 安装apk包 */
    boolean installPackage(String filePath);
    /** 获得版本号 */
    int getAppVersion();

    String getHostVersion();

    boolean isPackageInstalled(String packageName);

    /** 触发事件 */
    void event(String key);

    /**
     * The event overloads pair an event id with an attribute map, a map plus a boolean flag, an
     * int count or a String label.
     */
    void event(String pEventID, HashMap<String, String> pAttributes);
    
    void event(String pEventID, HashMap<String, String> pAttributes,boolean isdelete);
    
    void event(String pEventID, int INeedCount);
    
    void event(String pEventID, String label);

    /**
     * Capture can be started from either an Activity or an androidx Fragment.
     */
    void startCaptureActivity(Activity activity);
    void startCaptureActivity(Fragment fragment);
    
    void downloadEbk3(int bookID, String bookName, int Size, String coverUrl, boolean isFree, HashMap<String, Object> extras);

    /** 在URL基础上追加统一参数 */
    String appendURLParam(String p_url);
    
    /**
     * login returns void, and isLoginSuccess is the only login-state query in this interface.
     */
    void login(Fragment fragment, int code); 
    boolean isLoginSuccess();

    /**
     * Both web-view openers take the same url, screen type and title.
     */
    void openWebView2UrlInNewWeb(String url, int screenType,String title);
    
    void openWebView2Url(String url, int screenType,String title);

    void setBookDownloadStatusChangedListener(JsonResultCallback jsonCallback);

    void invokeJavascriptActionDoCommend(String command);
}
