/*
 * Lets JavaScript in a web view drive the app. Pages call the @JavascriptInterface methods
 * directly, and most features go through do_command, which parses a JSON command, reads its Action
 * name and routes it to a private handler or to helpers such as JsActionHandler, PluginRely,
 * PageRouter and ZyEditorHelper. Handlers share mWebView: many act only when it is a CustomWebView
 * with a WebFragment, and they answer the page by loading "javascript:callback(...)" URLs into it.
 * Because bridge calls arrive off the UI thread, view and navigation work is posted to the web
 * view, a main handler or PluginRely.runOnUiThread.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.ColorInt;
import androidx.collection.ArrayMap;

import account.AccountTaskBase;
import account.UserInfoManager;

import idea.IdeaUploader;

import app.account.ShareBindController;

import app.model.IdeaNote;
import app.model.ScaleNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.IShareListener;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.SiteLocalManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.online.ui.ActivityDictOnline;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.uploadicon.UploadIconUtil;
import com.torbedor.net.netHelper.ErrPreProcessRequestCallback;

import monitor.MonitorConfig;
import monitor.MonitorUploader;

import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;
import net.jalvovia.HttpEventListener;

import app.reader.util.UserPreferences;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pay.PayManager;

import citywindow.CityWindowManager;

import app.main.NpsDialogHelper;
import app.main.NotificationSwitchHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.bookshelf2.ReadBookIds;
import app.launch.WeixinLinkHandler;

import app.util.StringUtil;
import app.util.RsaCrypto;
import app.util.PackageUtils;

import app.charge.DownloadSettings;
import app.charge.JsActionHandler;
import app.charge.JsBridgeHandler;

import app.db.ServerPrefs;
import app.backup.HistoryManager;
import app.backup.BackupManager;

import app.thirdauth.AuthPayUtil;
import app.thirdauth.ThirdAuthManager;
import app.thirdauth.WeChatApi;

import app.launch.OnlineNavigator;

import app.page.PageRouter;

import app.download.DownloadInfo2;

import book.BookManager;
import event.EventTracker;
import hotfix.HotfixManager;
import app.dallavo.ChapterStore;

import account.login.LoginPcodePresenter;

/**
 * Every handler reads mWebView at call time rather than caching it, so the public fields can be
 * reassigned after construction and later commands then follow the new view.
 */
public class JavascriptAction implements Serializable {
    /**
     * Matched case-sensitively in do_command, unlike the first group of action names there, which
     * are compared with equalsIgnoreCase.
     */
    public static final String ACTION_DELETE_IDEA = "deleteIdea";
    /**
     * Source and target of page interaction: callbacks, title bar changes and navigation all go
     * through it. It stays null with the no-argument constructor, which is why most handlers check
     * it before use.
     */
    public AbsDownloadWebView mWebView;
    /**
     * Only downloadImage reads this field, and it captures from that view's fragment's shadow web
     * view rather than from mWebView.
     */
    public CustomWebView mCustomWebView;
    // The site manager holds its listener weakly; this keeps it until the answer comes.
    private SiteLocalManager.ISiteLocalListener mRedeemListener;
    /**
     * Keys of the deleteIdea payload's Data object; the same strings are reused as keys of the
     * broadcast Bundle, so receivers read each value under the name the page sent.
     */
    public static final String JSON_IDEA_BOOKID = "bookid";
    public static final String JSON_IDEA_TYPE = "type";
    public static final String JSON_IDEA_UNIQUE = "uniquechek";
    public static final String JSON_IDEA_DATA = "Data";
    public boolean mIsLoginPending;
    public int mPendingCount;
    public boolean mIsShareEnabled;

    public JavascriptAction() {
    }

    public JavascriptAction(AbsDownloadWebView web) {
        mWebView = web;
    }

    /**
     * Sets both views, so downloadImage has a CustomWebView to reach the capture fragment through.
     */
    public JavascriptAction(AbsDownloadWebView web, CustomWebView online) {
        mWebView = web;
        mCustomWebView = online;
    }

    /**
     * Reads "Url" from the command's top level, not from Data. getString throws when the key is
     * missing, and do_command's catch then drops the command; an empty URL is simply ignored.
     */
    @JavascriptInterface
    private void backupData(JSONObject object) throws JSONException {
        String url = object.getString("Url");
        if (!TextUtils.isEmpty(url)) {
            BackupManager.getInstance().backup(url);
        }
    }

    /**
     * Same contract as backupData: top-level "Url", required by getString, with an empty value
     * ignored; the URL goes to BackupManager.restore.
     */
    @JavascriptInterface
    private void restoreData(JSONObject object) throws JSONException {
        String url = object.getString("Url");
        if (!TextUtils.isEmpty(url)) {
            BackupManager.getInstance().restore(url);
        }
    }

    /**
     * 第三方绑定
     * { Data:{"platform":"weixin","callback":"ss"}, Action:"thirdBind"}
     */
    private void thirdBind(JSONObject object) {
        // Expects the Data layout shown above. A null command, a missing Data object or an empty
        // platform ends the call without contacting ShareBindController or the page.
        if (object == null) {
            return;
        }
        JSONObject json = object.optJSONObject("Data");
        if (json == null) {
            return;
        }
        JSONObject data = object.optJSONObject("Data");
        final String platform = data.optString("platform");
        final String callback = data.optString("callback");
        if (StringUtil.isEmpty(platform)) {
            return;
        }
        String platformstr = "";
        // Only the three listed platform values pass through unchanged; any other value leaves an
        // empty string, which is still handed to ShareBindController along with the callback.
        switch (platform) {
            case "qq":
                platformstr = "qq";
                break;
            case "weixin":
                platformstr = "weixin";
                break;
            case "weibo":
                platformstr = "weibo";
                break;
        }
        final String finalShareType = platformstr;
        // ShareBindController receives the web view, so it is created on the main thread instead
        // of the JavaScript bridge thread that delivered the command.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                new ShareBindController().share(mWebView, finalShareType, callback);
            }
        });
    }

    /**
     * 登出
     * { Data:{"isBackHomeTab":true}, Action:"accountLogout"}
     *
     * @param object
     */
    private void accountLogout(JSONObject object) {
        // Receives the Data object from do_command. Logout runs first; only when isBackHomeTab is
        // true is the bookshelf activity started with navPosition 3, and nothing opens when there
        // is no current activity. Exceptions are ignored.
        try {
            boolean isBackHomeTab = object.optBoolean("isBackHomeTab", false);
            Account.getInstance().logout();
            if (isBackHomeTab) {
                Activity activity = APP.getCurrActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, ActivityBookShelf.class);
                    intent.putExtra("navPosition", 3);
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 跳转首页主tab
     *
     * @param object
     */
    private void backHomeTab(JSONObject object) {
        try {
            int position = object.optInt("position", -1);
            String key = object.optString("key", "");
            // Maps the page's tab position to the type jumpToMainPage expects: 4 gives 2, 3 gives
            // 3, 2 gives 1, and anything else, including a missing position read as -1, gives 0.
            // For example position 4 with key "x" jumps with type 2 and a bundle holding key "x".
            int type = 0;
            if (position == 4) {
                type = 2;
            } else if (position == 3) {
                type = 3;
            } else if (position == 2) {
                type = 1;
            }
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            PluginRely.jumpToMainPage(APP.getCurrActivity(), type, bundle);
        } catch (Exception e) {
            String error = e.getMessage();

        }
    }

    @VersionCode(20200)
    private void backToMine(JSONObject json) {
        if (json == null) {
            return;
        }
        // The JSON values are read inside the runnable, so processError runs on the UI thread and
        // sees code 0 and false flags whenever the page leaves those keys out.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean autoJumpLogin = json.optBoolean("autoJumpLogin");
                ErrPreProcessRequestCallback.processError(
                        json.optInt("code"), json.optBoolean("needToast"), autoJumpLogin);
            }
        });
    }

    /**
     * 添加书籍到书架
     * { Data:{"showToast":true,"bookId":123,"bookName":"xxx", "callback":"xxx"}, Action:"addBookToBookShelf"}
     *
     * @param object
     */
    private void addBookToBookShelf(JSONObject object) {
        try {
            boolean showToast = object.optBoolean("showToast", false);
            int bookId = object.optInt("bookId", 0);
            String bookName = object.optString("bookName", "");
            // Takes the Data object; bookId defaults to 0 and bookName to an empty string when
            // absent. The integer PluginRely returns is passed to the page unchanged.
            int result = PluginRely.addBookToBookShelfWithRet(showToast, bookId, bookName);

            String callback = object.optString("callback", "");
            if (!TextUtils.isEmpty(callback) && mWebView != null) {
                // Builds a call such as "javascript:onAdd(1)" for callback onAdd and result 1; the
                // mWebView check matters because loadUrlOnWebViewThread dereferences the field
                // without checking it.
                final String function = "javascript:" + callback + "(" + result + ")";
                loadUrlOnWebViewThread(function);
            }
        } catch (Exception e) {
        }
    }

    private void addOnlineTag(JSONObject json) {
        if (mWebView == null) {
            return;
        }
        mWebView.getContext();

    }

    /**
     * 设置webView的显示模式
     * {
     * Data:{
     * "Type":0,
     * "BackButtonAction":0
     * }
     * }
     */
    private void setUrlLoadSettings(JSONObject json) {
        // Called with the whole command, so Type, BackButtonAction and RefreshCurrentWindow are
        // read from the top level rather than from Data. A value of -1, which is also what a
        // missing key yields, leaves that setting untouched, and nothing applies unless mWebView
        // is a CustomWebView.
        WebView webView = mWebView;
        if (webView == null) {
            return;
        }
        webView.getContext();
        int loadType = json.optInt("Type", -1);
        int backButtonAction = json.optInt("BackButtonAction", -1);
        int refreshCurrentWindow = json.optInt("RefreshCurrentWindow", -1);
        if (loadType != -1) {
            if (mWebView instanceof CustomWebView) {
                ((CustomWebView) mWebView).setUrlLoadType(loadType);
            }
        }
        if (backButtonAction != -1) {
            if (mWebView instanceof CustomWebView) {
                ((CustomWebView) mWebView).setUrlBackButtonAction(backButtonAction);
            }
        }
        // Any non-zero value turns current-window refresh on; 0 turns it off.
        if (refreshCurrentWindow != -1) {
            if (mWebView instanceof CustomWebView) {
                ((CustomWebView) mWebView).mIsRefreshCurrentWindow = refreshCurrentWindow != 0;
            }
        }
    }

    private void setTitlebarIconVisible(JSONObject json) {
        if (mWebView == null) {
            return;
        }
        // Unlike setUrlLoadSettings, the values here come from the command's Data object, and only
        // a CustomWebView with a fragment is handled.
        if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
            JSONObject data = json.optJSONObject("Data");
            int iconId = data.optInt("IconId", -1);
            int visible = data.optInt("Visiable", -1);
            String callback = data.optString("Callback", "");
            // IconId and Visiable are both required; when either is missing (read as -1) the
            // fragment is not called.
            if (iconId != -1 && visible != -1) {
                ((CustomWebView) mWebView).getFragment().setTileBarIconVisiable(mWebView, iconId, visible, callback);
            }
        }
    }

    private void downloadImage(JSONObject json) {
        JSONObject data = json.optJSONObject("Data");
        if (data == null) {
            return;
        }
        // Capture reads from the fragment's shadow progress web view, so every link in that chain
        // must exist; if any is null the request is dropped without telling the page.
        if (mCustomWebView.getFragment() != null
                && mCustomWebView.getFragment().getShadowProgressWebView() != null
                && mCustomWebView.getFragment().getShadowProgressWebView().getWebView() != null) {
            HtmlCaptureImageHelper captureHelper
                    = new HtmlCaptureImageHelper(data, mCustomWebView.getFragment()
                    .getShadowProgressWebView().getWebView());
            captureHelper.captureHtmlGeneratedImage();
        }
    }

    private void prepareCapture(JSONObject json) {
        JSONObject data = json.optJSONObject("Data");
        if (data == null) {
            return;
        }
        // Unlike downloadImage, preparation works on mWebView itself, the view that sent the
        // command.
        new HtmlCaptureImageHelper(data, mWebView).readyCapture();
    }

    private void shareContent(JSONObject json) {
        try {
            JSONObject data = json.optJSONObject("Data");
            String title = data.optString("title");
            String content = data.optString("content");
            String imgUrl = data.optString("imgUrl");
            String linkUrl = data.optString("linkUrl");
            String type = data.optString("type");
            final String callback = data.optString("callback");
            // A listener exists only when the page names a callback; it reports the outcome by
            // loading callback(true) on success or callback(false) on failure into mWebView, if
            // that view is still set.
            IShareListener listener = !TextUtils.isEmpty(callback) ? new IShareListener() {
                @Override
                public void onFail(String msg) {
                    WebView webView = mWebView;
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "(false)");
                    }
                }

                @Override
                public void onSuccess() {
                    WebView webView = mWebView;
                    if (webView != null) {
                        webView.loadUrl("javascript:" + callback + "(true)");
                    }
                }
            } : null;
            // A single type selects a channel: weixin_miniprogram uses its own share call with
            // miniProgramUrl, "weixin" uses channel 1 and any other single value channel 2. An
            // empty type or a comma list such as "a,b", whose split has length 2, falls back to
            // the generic link share.
            if (!TextUtils.isEmpty(type) && type.split(",").length == 1) {
                if ("weixin_miniprogram".equals(type)) {
                    ShareHelper.shareMiniProgram(title, content, linkUrl, data.optString("miniProgramUrl"), imgUrl, listener);
                } else {
                    ShareHelper.share("weixin".equals(type) ? 1 : 2, title, content, linkUrl, imgUrl, null, listener);
                }
            } else {
                ShareHelper.shareLink(title, content, linkUrl, imgUrl, null, listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached from pageClose when the CustomWebView has no fragment to finish; it only dismisses
     * the NPS dialog.
     */
    private void releaseResources() {
        NpsDialogHelper.getInstance().dismissDialog();
    }


    private void doOnlineCommandForTag(JSONObject json) {
        if (mWebView == null) {
            return;
        }
        mWebView.getContext();

    }

    /**
     * Entry point for command-style calls from the page. Every outcome is a side effect; nothing
     * is returned to the caller, and failures are only logged.
     */
    @JavascriptInterface
    public void do_command(String json) {

        LOG.E("devTest", "------------d---------------do_command--------------------------");
        Activity activity = null;
        // The activity handed to handlers is the web view's context when that is an Activity,
        // otherwise the current activity.
        if (mWebView != null && mWebView.getContext() instanceof Activity) {
            activity = (Activity) mWebView.getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        // getParent is non-null only for an activity embedded in another one, and in that case
        // commands act on the outer activity.
        if (activity != null && activity.getParent() != null) {
            activity = activity.getParent();
        }
        try {
            JSONTokener jsonParser = new JSONTokener(json);
            // nextValue returns whichever JSON value starts the text, so an array or plain string
            // payload fails this cast and the catch drops the command, as it does when Action is
            // missing.
            JSONObject jb = (JSONObject) jsonParser.nextValue();
            String actionName = jb.getString("Action");
            LOG.I("js", "actionName:" + actionName);
            // First group: these actions take the whole command object, are matched
            // case-insensitively and return before Data is read, so they work without a Data
            // object.
            if (actionName.equalsIgnoreCase("downloadSource")) {
                do_downAndInstallApk(jb);
                return;
            } else if (actionName.equalsIgnoreCase("backup")) {
                backupData(jb);
                return;
            } else if (actionName.equalsIgnoreCase("restore")) {
                restoreData(jb);
                return;
            } else if (actionName.equalsIgnoreCase("lbsShowBook")) {
                return;
            } else if (actionName.equalsIgnoreCase("setToken")) {
                JsActionHandler.sharedHelper.updateAccount(jb);
                return;
            } else if (actionName.equalsIgnoreCase("setisEnableThreeScreen")) {
                guestureLayoutScreen(jb);
                return;
            } else if (actionName.equalsIgnoreCase("setEnableGesture")) {  // 手势控制Webview滑动事件
                setEnableGesture(jb);
                return;
            } else if (actionName.equalsIgnoreCase("OpenGameCenter2Url")) {
                JsActionHandler.pluginDownloader.handleOpenData(APP.getCurrActivity(), jb);
                return;
            } else if (actionName.equalsIgnoreCase("OpenFullScreenWeb")) {
                JsActionHandler.pluginDownloader.handleApkPage(APP.getCurrActivity(), jb);
                return;
            } else if (actionName.equalsIgnoreCase("addOnlineShopProductsCount")) {
                addShopProductsCount(jb);
                return;
            } else if (actionName.equalsIgnoreCase("minusOnlineShopProductsCount")) {
                minusShopProductsCount(jb);
                return;
            } else if (actionName.equalsIgnoreCase("setOnlineShopProductsCount")) {
                setShopProductsCount(jb);
                return;
            }else if (actionName.equalsIgnoreCase("setOnlineUrlLoadType")) {
                setUrlLoadSettings(jb);
                return;
            }else if(actionName.equalsIgnoreCase("setOnlineTitlebarIconVisiable")){
                setTitlebarIconVisible(jb);
                return;
            } else if (actionName.equalsIgnoreCase("addOnlineTagOnCurrentPage")) {
                addOnlineTag(jb);
                return;
            } else if (actionName.equalsIgnoreCase("doOnlineCommandForTag")) {
                doOnlineCommandForTag(jb);
                return;
            } else if (actionName.equalsIgnoreCase("scanCode")) {
                // 扫一扫
                JsActionHandler.pluginDownloader.openScanner(jb);
            }
            // From here on every action needs a Data object: getJSONObject throws when it is
            // missing or not an object, ending the command in the catch. scanCode has no return
            // above, so it reaches this line as well and continues through the chain below.
            JSONObject data = jb.getJSONObject("Data");
            if (actionName.equalsIgnoreCase("toCartoonChapter")||actionName.equalsIgnoreCase("toCartoonChapterDownload")||actionName.equalsIgnoreCase("sendBook")) {
            }else if (actionName.equalsIgnoreCase("download")) {
                // The download branches hand JsActionHandler the whole command, except
                // batchDownload, which receives only the Data object.
                JsActionHandler.webDownloader.handleDownloadOrder(jb, false);
                onCommandHandled();
            } else if (actionName.equalsIgnoreCase("batchDownload")) {
                JsActionHandler.webDownloader.processDownloadCommands(data);
                onCommandHandled();
            } else if (actionName.equalsIgnoreCase("onlineReader")) {
                JsActionHandler.webDownloader.handleDownloadAndOpen(jb);
                onCommandHandled();
            } else if (actionName.equalsIgnoreCase("readNow")) {
                JsActionHandler.webDownloader.handleOrderAndOpen(jb);
                onCommandHandled();
            } else if (actionName.equalsIgnoreCase("weixin_read")) {
                WeixinLinkHandler.handleWeixinRead(data);
            } else if (actionName.equalsIgnoreCase("recharge")) {
                JsActionHandler.chargeHandler.recharge(data);

            } else if (actionName.equalsIgnoreCase("signToPay")) {
                //鉴权支付接口
                AuthPayUtil.payBySign(data);

            } else if (actionName.equals("netWorkCheck")) {
                // 网络诊断
                JsActionHandler.pluginDownloader.checkNetwork(mWebView);
            } else if (actionName.equalsIgnoreCase("order")) {
                JsActionHandler.chargeHandler.doOrder(jb);
                onCommandHandled();
            } else if (actionName.equalsIgnoreCase("bindPhoneNum")
                    || actionName.equalsIgnoreCase("autoRegister")) {
            } else if (actionName.equalsIgnoreCase("chapPackDownload")) {
            } else if (actionName.equalsIgnoreCase("addSoft")) {
            } else if (actionName.equalsIgnoreCase("UseApp")) {
            } else if (actionName.equalsIgnoreCase("Client")) {//android 扩展
                // Client commands receive the resolved activity, which may be the parent activity
                // rather than the web view's own context.
                JsActionHandler.handleJsAction(activity, mWebView, data);
            } else if (actionName.equalsIgnoreCase("bdGeofence")) {//百度地理围栏消息
                JsActionHandler.handleMessageAction(data);
            } else if (actionName.equalsIgnoreCase("Author")) {// 用户登陆相关
                JsActionHandler.sharedHelper.handleLogin(activity, data);
            } else if (actionName.equalsIgnoreCase("modifyPassword")) {
            } else if (actionName.equalsIgnoreCase("bindPhone")) {
                JsActionHandler.sharedHelper.handleSession(activity, data);
            } else if (actionName.equalsIgnoreCase("ClearSdkOauth")) {
                JsActionHandler.sharedHelper.logoutPlatform(data);
            } else if (actionName.equalsIgnoreCase("ReOrder")) {
                // Data has already been confirmed as an object, so optString returns its JSON
                // text: for Data {"a":1} the manager receives the string {"a":1}.
                String customerName = jb.optString("Data", null);
                CityWindowManager.getInstance().handleReOrder(customerName);
            } else if (actionName.equalsIgnoreCase("photo")) {
                selectPhotos(jb);
            } else if (actionName.equalsIgnoreCase("QRAuthorize")) {
            } else if (actionName.equalsIgnoreCase("launchTing")) {//启动听书
                JsBridgeHandler.startListening(APP.getCurrActivity(), mWebView, data);
            } else if (actionName.equalsIgnoreCase("Pay")) {// 支付
                // Starts ActivityReFee for result with request code 4100, the same number
                // closeCurrActivity sets as its result code, and slides it in from the bottom; a
                // missing Url is passed as an empty string.
                String PayUrl = data.optString("Url", "");
                Activity currentActivity = APP.getCurrActivity();
                Intent intent = new Intent(currentActivity, ActivityReFee.class);
                intent.putExtra("url", PayUrl);
                currentActivity.startActivityForResult(intent, 4100);
                Util.overridePendingTransition(currentActivity, R.anim.slide_in_bottom_500, 0);
            } else if (actionName.equalsIgnoreCase("setPullToRefresh")) {//手势下拉刷新
                setPullToRefreshIsEnable(data);
            } else if (actionName.equalsIgnoreCase("buyMovieTicket")) {//购买电影票
            } else if (actionName.equalsIgnoreCase("backFun")) {// 记录返回键回调
                // The callback is saved only when non-empty, so an empty value keeps whatever name
                // was stored earlier under backFun.
                String callback = data.optString("callback");
                if (!StringUtil.isEmpty(callback)) {
                    SPHelper.getInstance().setString("backFun", callback);
                }
            } else if (actionName.equalsIgnoreCase("batchSimilarDownload")) {
                // Other downloads are cancelled first; closing happens only with isClose true and
                // only when the activity is an ActivityBase, and it is posted to the current
                // handler.
                boolean isClose = data.optBoolean("isClose");
                JsActionHandler.webDownloader.cancelOtherDownloads(data);
                if (isClose) {
                    if (activity instanceof ActivityBase) {
                        final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity).getCoverFragmentManager();
                        APP.getCurrHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (coverFragmentManager != null) {
                                    // Message 910027 goes to the handler of the fragment returned
                                    // by getFragmentByLastIndex(1) before the top fragment is
                                    // finished; each lookup is null-checked separately.
                                    if (coverFragmentManager.getFragmentByLastIndex(1) != null && coverFragmentManager.getFragmentByLastIndex(1).getHandler() != null) {
                                        coverFragmentManager.getFragmentByLastIndex(1).getHandler().sendEmptyMessage(910027);
                                    }
                                    if (coverFragmentManager.getTopFragment() != null) {
                                        coverFragmentManager.finishFragmentWithAnimation(coverFragmentManager.getTopFragment());
                                    }
                                }
                            }
                        });
                    }
                }
            } else if (ACTION_DELETE_IDEA.equals(actionName)) {//删除笔记
                // Data is read from a reparsed copy of the command. getBoolean, getInt and
                // getString throw when type, bookid or uniquechek is missing, which ends the
                // deletion before any broadcast is sent.
                JSONObject object = new JSONObject(jb.toString());
                JSONObject ideaData = object.optJSONObject(JSON_IDEA_DATA);
                Bundle bundle = new Bundle();
                boolean isDelteHilight = ideaData.getBoolean(JSON_IDEA_TYPE);
                int bookId = ideaData.getInt(JSON_IDEA_BOOKID);
                String uniquechek = ideaData.getString(JSON_IDEA_UNIQUE);
                bundle.putBoolean(JSON_IDEA_TYPE, isDelteHilight);
                bundle.putInt(JSON_IDEA_BOOKID, bookId);
                bundle.putString(JSON_IDEA_UNIQUE, uniquechek);
                Intent intent = new Intent("action_delete_idea");
                intent.putExtras(bundle);
                // Local deletion and the remote removal run only when
                // ActionManager.sendOrderedBroadcast returns false.
                if (!ActionManager.sendOrderedBroadcast(intent)) {
                    IdeaNote note = null;
                    // Highlights are looked up in the database by book id and unique key and
                    // deleted by row id; other notes are deleted through ChapterStore with a new
                    // ScaleNote that carries only the unique key.
                    if (isDelteHilight) {
                        note = DBAdapter.getInstance().queryHighLightByUnique(bookId, uniquechek);
                        note.unique = uniquechek;
                        DBAdapter.getInstance().deleteHighLight(note.id);
                    } else {
                        ScaleNote scaleNote = new ScaleNote();
                        note = scaleNote;
                        note.unique = uniquechek;
                        ChapterStore.getInstance().delete(scaleNote);
                    }
                    // The remote removal only needs the book id, so a bare BookItem holding just
                    // that id is built for it.
                    BookItem item = new BookItem();
                    item.mBookID = bookId;
                    new IdeaUploader(item).removeRemote(note, null);
                }
            } else if ("ReadGroupOrder".equals(actionName)) {
                JsActionHandler.chargeHandler.handleAlbumOrder(jb);
            } else if ("startVoicePlayer".equals(actionName)) {
                JSONObject dataObject = jb.getJSONObject("Data");
                final int bookId = dataObject.optInt("BookId");
                // ChapterId defaults to -1 while BookId defaults to 0; both go into the player
                // bundle as albumId and audioId, together with reqType 26 and isPlay true.
                final int chapterId = dataObject.optInt("ChapterId", -1);
                final Activity playerActivity = activity;
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putInt("albumId", bookId);
                        bundle.putInt("audioId", chapterId);
                        bundle.putInt("reqType", 26);
                        bundle.putBoolean("isPlay", true);
                        // The target is the bookstore plugin URL with "/ClubPlayerFragment"
                        // appended, opened from the activity resolved at the start of do_command.
                        String clubPlayerClazzName = PageRouter.buildPluginUrl("pluginweb_pub_bookstore") + "/ClubPlayerFragment";
                        PageRouter.openUrl(playerActivity, clubPlayerClazzName, bundle);
                    }
                });
            } else if ("openUserSpace".equalsIgnoreCase(actionName)) {

            } else if ("setTitlebarShadow".equalsIgnoreCase(actionName)) {
                JSONObject dataObject = jb.getJSONObject("Data");
                // The shadow stays visible unless the page sends isEnable false; the fragment is
                // looked up again inside the posted runnable and skipped if it is gone.
                final boolean isEnable = dataObject.optBoolean("isEnable", true);
                if (mWebView instanceof CustomWebView) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (((CustomWebView) mWebView).getFragment() != null) {
                                ((CustomWebView) mWebView).getFragment().setTitleShadowVisible(isEnable);
                            }
                        }
                    });
                }
            } else if ("setUserPreference".equalsIgnoreCase(actionName)) {
                UserPreferences.updatePreferences(jb.getJSONObject("Data"));
            } else if ("downIntroInfo".equalsIgnoreCase(actionName)) {
                JSONObject dataObject = jb.getJSONObject("Data");
                String introStr = dataObject.optString("introStr");
                if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                    ((CustomWebView) mWebView).getFragment().downloadHtml(introStr);
                }
            } else if ("readingGroupAlbumDetail".equals(actionName) || "startAlbumDetail".equals(actionName)) {
                JSONObject dataObject = jb.optJSONObject("Data");
                final int albumId = dataObject.optInt("albumId");
                final String title = dataObject.optString("title");
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        // The extra bundle value is the JSON text {"style":4}; albumId and title
                        // come from Data with defaults 0 and empty.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("style", 4);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bundle.putString("extra", jsonObject.toString());
                        bundle.putInt("id", albumId);
                        bundle.putBoolean("isShowBackground", false);
                        bundle.putBoolean("isShowTitlebar", true);
                        bundle.putString("title", title);
                        // The activity is resolved again when the runnable runs, without the
                        // parent step used at the top of do_command.
                        Activity activity = null;
                        if (mWebView != null && mWebView.getContext() instanceof Activity) {
                            activity = (Activity) mWebView.getContext();
                        } else {
                            activity = APP.getCurrActivity();
                        }
                        PageRouter.openUrl(activity, PageRouter.buildPluginUrl("pluginweb_pub_bookstore"), bundle);
                    }
                });

            } else if ("startAlbumPlayerList".equals(actionName)) {
                JSONObject dataObject = jb.optJSONObject("Data");
                final int albumId = dataObject.optInt("albumId");
                final Activity listActivity = activity;
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putInt("albumId", albumId);
                        PageRouter.openUrl(listActivity, PluginUtil.makePluginUrl("pluginweb_pub_bookstore", "ClubPlayListFragment"), bundle);
                    }
                });

            } else if ("circle_publish_finish".equals(actionName)
                    || "circle_update_desc".equals(actionName)
                    || "topic_delete".equals(actionName)
                    || "op_finish".equals(actionName)) {
                // These four actions, and backReadingGroupCommentList below, close the top
                // fragment only when it is a WebFragment, first setting result 910027 with the
                // action name and the Refresh value, which is empty when absent.
                final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity).getCoverFragmentManager();
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (coverFragmentManager != null && coverFragmentManager.getTopFragment() != null && coverFragmentManager.getTopFragment() instanceof WebFragment) {
                            Intent intent = new Intent();
                            intent.putExtra("actionName", actionName);
                            intent.putExtra("Refresh", data.optString("Refresh", ""));
                            coverFragmentManager.getTopFragment().setResult(910027, intent);
                            coverFragmentManager.finishFragmentWithAnimation(coverFragmentManager.getTopFragment());
                        }
                    }
                });
            } else if ("backReadingGroupCommentList".equals(actionName)) {
                final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity).getCoverFragmentManager();
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (coverFragmentManager != null && coverFragmentManager.getTopFragment() != null && coverFragmentManager.getTopFragment() instanceof WebFragment) {
                            Intent intent = new Intent();
                            intent.putExtra("actionName", actionName);
                            intent.putExtra("Refresh", data.optString("Refresh", ""));
                            coverFragmentManager.getTopFragment().setResult(910027, intent);
                            coverFragmentManager.finishFragmentWithAnimation(coverFragmentManager.getTopFragment());
                        }
                    }
                });
            } else if ("commonJump".equals(actionName) || "commonJump710".equals(actionName)) {
                try {
                    JSONObject dataObject = jb.optJSONObject("Data");
                    String url = dataObject.optString("url");
                    final boolean newActivity = dataObject.optBoolean("newActivity");
                    final Activity jumpActivity = activity;
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = null;
                            // A bundle is passed only when newActivity is true; otherwise
                            // PageRouter.openUrl receives null.
                            if (newActivity) {
                                bundle = new Bundle();
                                bundle.putBoolean("newActivity", newActivity);
                            }
                            PageRouter.openUrl(jumpActivity, url, bundle);
                        }
                    });
                }catch (Throwable e){
                    e.printStackTrace();
                }
            } else if ("isBackChannel".equals(actionName)) {
                JSONObject dataObject = jb.optJSONObject("Data");
                // Sets a static flag, so the change outlives this page; a missing isEnable turns
                // it off.
                DownloadSettings.enabled = dataObject.optBoolean("isEnable", false);
            } else if ("emojiOrderFinish".equals(actionName)) {
                ZyEditorHelper.handleEmotOrderFinish(jb);
            } else if ("emojiOrderIndex".equals(actionName)) {
                JSONObject dataObject = jb.optJSONObject("Data");
                if (dataObject != null) {
                    // id and type default to -1 and are passed along with two empty strings.
                    ZyEditorHelper.startActivityFee(dataObject.optInt("id", -1), "", "", dataObject.optInt("type", -1));
                }
            } else if ("reply".equals(actionName)) {
                ZyEditorHelper.showReplyJs(jb, mWebView);
            }else if ("editTopic".equals(actionName)){
                ZyEditorHelper.handleEditTopicJs(jb);
            } else if ("addToBookShelf".equals(actionName)){
                // Receives the raw command string rather than the parsed object, with -1 as the
                // first argument.
                PluginRely.addToBookShelf(-1, json);
            } else if ("clientInputArea".equals(actionName)) {
            } else if ("emojiVipOrderFinish".equals(actionName)){
                ZyEditorHelper.handleEmotVipOrderFinish(jb);
            } else if ("clientUserSendGift".equals(actionName)){
            } else if ("thirdBind".equals(actionName)){
                // 第三方绑定
                thirdBind(jb);
            } else if ("downloadImage".equals(actionName)) {
                downloadImage(jb);
            } else if ("readyCapture".equals(actionName)) {
                prepareCapture(jb);
            } else if ("downloadWholeBook".equals(actionName)) {//下载整本书
                APP.sendEmptyMessage(920019);
            } else if ("shareLink".equals(actionName)) {
                shareContent(jb);
            } else if ("feedbackReply".equals(actionName)) {
                feedbackReply(data);
            } else if ("accountLogout".equals(actionName)) {
                accountLogout(data);
            } else if ("backHomeTab".equals(actionName)) {
                backHomeTab(data);
            } else if ("setTitlebarColor".equals(actionName)) {
                setTitlebarColor2(data);
            } else if ("setTitlebarIcon".equals(actionName)) {
                setTitlebarIcons(data);
            } else if ("addBookToBookShelf".equals(actionName)) {
                addBookToBookShelf(data);
            } else if ("registeOnResumeNextTime".equals(actionName)) {
                registerOnResumeNextTime(data);
            } else if ("showOrder".equals(actionName)) {
                showFeeWindow(data);
            } else if ("closeOrder".equals(actionName)) {
                // Called with an empty URL, so closeOrder only sends its close message and opens
                // no page.
                closeOrder("", false);
            } else if ("companyInfo".equals(actionName)) {
                checkCompanyInfo(data);
            } else if ("setTitleBarRightIcon".equals(actionName)) {
                setTitlebarRightItems(data);
            } else if ("setTitleAndSubTitle".equals(actionName)) {
                updateTitleAndSubTitle(data);
            } else if ("openNotification".equals(actionName)) {
                openNotification();
            } else if(TextUtils.equals("openBookById", actionName)) {
                openBookById(data);
            } else if (TextUtils.equals("readTogether", actionName)) {
                readTogether(data);
            } else if (TextUtils.equals("enableBack", actionName)) {
                enableBack(data);
            } else if(TextUtils.equals("backToMine", actionName)) {
                backToMine(data);
            } else if(TextUtils.equals("webViewGoBack", actionName)) {
                webViewGoBack(data);
            } else if(TextUtils.equals("showButtonAlert",actionName)) {
                showButtonAlert(data);
            } else if(TextUtils.equals("bookNewsQuestionAnswer",actionName)) {
                bookNewsQuestionAnswer(data);
            } else if(TextUtils.equals("pageClose", actionName)) {
                pageClose(data);
            } else if(TextUtils.equals("loginMessage", actionName)) {
                handleLoginMessage(data);
            } else if(TextUtils.equals("redeemCodeByLatLon", actionName)) {
                handleRedeemCodeByLatLon(data);
            } else if(TextUtils.equals("saveRegistrationInformation", actionName)) {
                saveRegistrationInformation(data);
            }
        } catch (Exception e) {
            // Any exception from parsing or from a handler ends here and is only logged; the page
            // receives no failure signal.
            LOG.E("js", "do_command error");
        }
    }

    /**
     * Needs a CustomWebView with a fragment. setTitlebarRightItem is called only after the loop,
     * so any exception inside it, such as a missing items array or an unparsable color, is
     * swallowed and leaves the title bar unchanged.
     */
    private void setTitlebarRightItems(JSONObject data) {
        try {
            if (mWebView == null) {
                return;
            }

            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                JSONArray iconArray = data.optJSONArray("items");
                List<JavascriptAction.TitlebarRightItem> list = new ArrayList<>();
                // Items are read from the last index to the first, so the list handed to the
                // fragment is reversed: items [A, B, C] with B hidden become [C, A].
                for (int i = iconArray.length() - 1; i >= 0; i--) {
                    JSONObject iconObj = iconArray.optJSONObject(i);
                    JavascriptAction.TitlebarRightItem item = new JavascriptAction.TitlebarRightItem();
                    item.type = iconObj.optInt("type", -1);
                    item.content = iconObj.optString("content", "");
                    String color = iconObj.optString("color", "");
                    // Missing or empty colors fall back to #222222; Color.parseColor throws on any
                    // other text it cannot parse.
                    if (StringUtil.isEmpty(color)) {
                        color = "#222222";
                    }
                    item.color = Color.parseColor(color);

                    item.imgUrl = iconObj.optString("imgUrl", "");
                    item.callback = iconObj.optString("callback", "");
                    item.style = iconObj.optInt("style", 0);
                    item.bgColor = iconObj.optString("bgColor", "");
                    item.visible = iconObj.optInt("visible", 1);
                    // Only items whose visible equals 1, the default, are kept; any other value
                    // drops the item.
                    if (item.visible == 1) {
                        list.add(item);
                    }
                }

                ((CustomWebView) mWebView).getFragment().setTitlebarRightItem(list);
            }
        } catch (Exception e) {

        }
    }

    private void checkCompanyInfo(JSONObject json) {
        try {
            String bindCompany = json.optString("bindCompany", "");
            // A missing bindCompany compares as the empty string; whenever it differs from the
            // account's company id, fresh user info is requested.
            if (!bindCompany.equals(Account.getInstance().getCompanyId())) {
                UserInfoManager manager = new UserInfoManager();
                manager.requestUserInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFeeWindow(JSONObject data) {
        try {
            String feeUrl = data.optString("url", "");
            if (StringUtil.isEmpty(feeUrl)) {
                return;
            }
            // A missing heightPercent is passed as 0 and narrowed to float for the bundle. The
            // activity starts for result with request code 8471 and only when there is a current
            // activity.
            double heightPercent = data.optDouble("heightPercent", 0);
            String closeCallback = data.optString("closeCallback", "");
            Activity currentActivity = APP.getCurrActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, ActivityFee.class);
                Bundle bundle = new Bundle();
                bundle.putString("feeUrl", feeUrl);
                bundle.putFloat("heightPercent", (float) heightPercent);
                bundle.putString("closeCallback", closeCallback);
                intent.putExtras(bundle);
                currentActivity.startActivityForResult(intent, 8471);
                Util.overridePendingTransition(currentActivity, R.anim.slide_in_bottom_500, 0);
            }
        } catch (Exception e) {
        }
    }

    private void updateTitleAndSubTitle(JSONObject json) {
        if (mWebView == null) {
            return;
        }
        if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
            // Null or empty Data leaves the title alone; missing title or subTitle keys become
            // empty strings.
            if (json == null || json.length() <= 0) {
                return;
            }
            String title = json.optString("title");
            String subTitle = json.optString("subTitle");
            ((CustomWebView) mWebView).getFragment().setTitleAndSubTitle(title, subTitle);
        }
    }

    private void setTitlebarColor2(JSONObject data) {
        try {
            if (mWebView == null) {
                return;
            }

            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                // Missing colors default to #222222 text on a #FFFFFF background; a color that
                // parseColor rejects throws and is swallowed, so neither color changes.
                String foregroundColor = data.optString("foregroundColor", "#222222");
                String backgroundColor = data.optString("backgroundColor", "#FFFFFF");
                ((CustomWebView) mWebView).getFragment().setTitlebarColor(Color.parseColor(backgroundColor), Color.parseColor(foregroundColor));
            }
        } catch (Exception e) {

        }
    }

    private void setTitlebarIcons(JSONObject data) {
        try {
            if (mWebView == null) {
                return;
            }

            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                JSONArray iconArray = data.optJSONArray("icons");
                SparseArray<String> sparseArray = new SparseArray<>();
                // Icons are keyed by iconId in a SparseArray, so a repeated iconId keeps the
                // callback of the later entry and a missing iconId is stored under -1.
                for (int i = 0, size = iconArray.length(); i < size; i++) {
                    JSONObject iconObj = iconArray.optJSONObject(i);
                    sparseArray.put(iconObj.optInt("iconId", -1), iconObj.optString("callback", ""));
                }
                ((CustomWebView) mWebView).getFragment().setTitlebarIcon(sparseArray);
            }
        } catch (Exception e) {

        }
    }

    private void selectPhotos(JSONObject data) {
        try {
            JSONObject json = data.optJSONObject("Data");
            String uploadUrl = json.optString("uploadUrl");
            String uploadCallback = json.optString("uploadCallback");
            int limitPicCount = json.optInt("limitPicCount");
            // The callback name is stored in a static field before the picker opens, so it is set
            // even when the web view is not a CustomWebView; limitPicCount defaults to 0.
            UploadIconUtil.mUploadCallback = uploadCallback;

            if (mWebView != null && mWebView instanceof CustomWebView) {
                ((CustomWebView) mWebView).getFragment().selectMultiUploadPic(uploadUrl, limitPicCount);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void guestureLayoutScreen(JSONObject jb) {
        // Reads isenable from the command's top level and applies the same value to both scroll
        // directions; a missing key disables both.
        boolean isenable = jb.optBoolean("isenable", false);
        APP.setEnableScrollToRight(isenable);
        APP.setEnableScrollToLeft(isenable);
    }

    /**
     * 手势控制Webview滑动事件
     */
    @JavascriptInterface
    public void setEnableGesture(JSONObject jb) {
        if (jb != null) {
            JSONObject data = jb.optJSONObject("Data");
            // Unlike guestureLayoutScreen these flags sit inside Data. isRLEnable defaults to
            // true, which asks the web view's parents not to intercept its touch events.
            boolean isenable = data.optBoolean("isenable", false);
            boolean isRLEnable = data.optBoolean("isRLEnable", true);
            PluginRely.setGuestureEnable(isenable);
            if(mWebView != null){
                mWebView.requestDisallowInterceptTouchEvent(isRLEnable);
            }
        }
    }

    private void addShopProductsCount(JSONObject object) {
        // Adds Value, default 1, to the stored count with no upper bound: a stored 3 plus Value 2
        // stores 5.
        int count = object.optInt("Value", 1);
        int oldCount = SPHelperTemp.getInstance().getInt("online_shop_products_count", 0);
        SPHelperTemp.getInstance().setInt("online_shop_products_count", oldCount + count);
    }

    private void minusShopProductsCount(JSONObject object) {
        int count = object.optInt("Value", 1);
        int oldCount = SPHelperTemp.getInstance().getInt("online_shop_products_count", 0);
        // Subtracts Value, default 1, with no lower bound, so a stored 0 minus 1 stores -1.
        SPHelperTemp.getInstance().setInt("online_shop_products_count", oldCount - count);
    }

    private void setShopProductsCount(JSONObject object) {
        int count = object.optInt("Value", -1);
        // -1 doubles as the missing marker, so a page cannot store -1 through this action.
        if (count != -1) {
            SPHelperTemp.getInstance().setInt("online_shop_products_count", count);
        }
    }

    /**
     * Finishes the current activity with result code 4100, carrying the callback method and extra
     * as intent extras; with no current activity nothing happens.
     */
    @JavascriptInterface
    public void closeCurrActivity(String callBackMethod, String callBackExtra) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("CallBackMethod", callBackMethod);
            intent.putExtra("CallBackExtra", callBackExtra);
            activity.setResult(4100, intent);
            activity.finish();
        }
    }

    @JavascriptInterface
    public void closeOrder(String url, boolean refresh) {
        // Fee activities get message 603 and, when url is non-empty, a new online page; an
        // ActivityNotFullScreen gets message 920009 instead. Any other activity is left alone.
        if (APP.getCurrActivity() != null
                && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
            APP.sendEmptyMessage(603);
            if (!StringUtil.isEmptyNull(url)) {
                OnlineNavigator.openOnlineUrl(APP.getCurrActivity(), url);
            }
        } else if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityNotFullScreen) {
            APP.sendEmptyMessage(920009);
        }
    }

    /**
     * 通知webview登录成功事件
     */
    private void notifyLoginSuccess() {
        // Needs both a current handler and a web view; the page's loginSuccess() is then called on
        // the handler's thread.
        Handler handler = APP.getCurrHandler();
        if (handler != null && mWebView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:loginSuccess()");
                }
            });
        }
    }

    /**
     * One entry of the title bar's right side as filled by setTitlebarRightItems: color holds the
     * int from Color.parseColor, while bgColor keeps the page's raw string.
     */
    @VersionCode(10600)
    public static class TitlebarRightItem {
        public static final int TYPE_TEXT = 0;
        public static final int TYPE_IMAGE = 1;
        public int type;
        public String content;
        public int color;
        public String imgUrl;
        public String callback;
        public int style;
        public String bgColor;
        /**
         * Defaults to 1, the same value the parser treats as visible.
         */
        public int visible = 1;
    }

    /**
     * Declares title bar and photo-upload operations for a host; setTileBarIconVisiable is marked
     * deprecated.
     */
    public static interface TitlebarCallback {
        public void setIsTimeOut(boolean is);

        public void onLoadHelpCenter();

        public void showPhotoDialog(String uploadUrl, int limitPicCount);

        @Deprecated
        public void setTileBarIconVisiable(AbsDownloadWebView web, int id, int visiable, String callback);

        @VersionCode(10300)
        void setTitlebarColor(@ColorInt int backgroundColor, @ColorInt int foregroundColor);

        @VersionCode(10300)
        void setTitlebarIcon(SparseArray<String> icons);

        @VersionCode(10600)
        void setTitlebarRightItem(List<TitlebarRightItem> items);

        @VersionCode(10700)
        void setTitleAndSubTitle(String title, String subTitle);
    }

    private void onCommandHandled() {
    }

    /**
     * A missing bookId adds book id 0.
     */
    private void readTogether(JSONObject jb) {
        if (jb == null) {
            return;
        }
        int bookId = jb.optInt("bookId");
        ReadBookIds.addReadBook(bookId);
    }

    /**
     * 启用或者禁用返回键
     *
     * @param jsonObject
     */
    @VersionCode(11000)
    private void enableBack(JSONObject jsonObject) {
        try {
            if (mWebView != null) {
                if (jsonObject == null) {
                    return;
                }
                if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                    // Back stays enabled unless the page sends enable false.
                    boolean enable = jsonObject.optBoolean("enable", true);
                    ((CustomWebView) mWebView).getFragment().setEnableBack(enable);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @VersionCode(20200)
    private void webViewGoBack(JSONObject json) {
        try {
            if (mWebView == null || json == null) {
                return;
            }
            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                // Defaults allow web view back navigation with no back handler or callback; the
                // fragment is updated on the UI thread.
                final boolean canGoBack = json.optBoolean("canWebViewGoBack", true);
                final String backPress = json.optString("backPress", "");
                final String callback = json.optString("callback", "");
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CustomWebView) mWebView).getFragment().setEnableWebViewPageBack(canGoBack, backPress, callback);
                    }
                });
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void feedbackReply(JSONObject jsonObject){
        try {
            final String topicId = jsonObject.optString("topicId");
            Bundle bundle = new Bundle() ;
            // Opens the reply editor with a 300-character limit and a hint; the topic id from Data
            // is captured for the submit request.
            bundle.putInt("maxCount", 300);
            bundle.putString("textHint", "补充问题");
            ZyEditorHelper.showReply(bundle, new ZyEditorHelper.IInteractListener() {
                @Override
                public void submit(final ZyEditorView view, String content) {
                    // A network type of -1 shows the network error toast and returns without
                    // sending, leaving the editor open.
                    int type = PluginRely.getNetTypeImmediately();
                    if(type == -1) {
                        APP.showToast(R.string.network_general_error);
                        return;
                    }
                    // The body is a URL-encoded form with the user name, signature fields, topic
                    // id, act=reply and the typed content, posted as UTF-8 bytes to the feedback
                    // reply URL.
                    String params = URL.appendURLParam(URL.URL_FEEDBACK_REPLY);
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("usr", PluginRely.getUserName());
                    AccountTaskBase.putSignature(map);
                    map.put("id", topicId);
                    map.put("act", "reply");
                    map.put("content", content);
                    // Event 0 hides the progress dialog and shows the network error; event 5
                    // carries JSON text whose code 0 means success. On success the editor view's
                    // disapear runs and the page reloads on the main thread; otherwise the
                    // server's msg, or the default failure text, is shown.
                    final HttpRequest2 request = new HttpRequest2();
                    request.setEventListener(new HttpEventListener() {
                        @Override
                        public void onHttpEvent(HttpRequest httpRunnable, int event, Object data) {
                            switch (event) {
                                case 0:
                                    APP.hideProgressDialog();
                                    APP.showToast(R.string.network_general_error);
                                    break;
                                case 5:
                                    try {
                                        APP.hideProgressDialog();
                                        JSONObject jsonObject = new JSONObject(data.toString());
                                        if (jsonObject.optInt("code") == 0) {
                                            String body = jsonObject.optString("body");
                                            APP.showToast(R.string.editor_submit_success);
                                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(view != null) {
                                                        view.disapear();
                                                    }
                                                    if(mWebView != null) {
                                                        mWebView.reload();
                                                    }
                                                }
                                            });
                                        } else {
                                            String msg = jsonObject.optString("msg");
                                            APP.showToast(StringUtil.isEmpty(msg) ? APP.getResources().getString(R.string.editor_submit_fail) : msg);
                                        }
                                    } catch (JSONException e) {
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    });
                    try {
                        // Cancelling the progress dialog cancels the pending request.
                        APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object msg) {
                                request.cancel();
                            }
                        });
                        request.postBytesForString(params, Util.getUrledParamStr(map).getBytes("UTF-8" ));
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                @Override
                public void insertImg(ZyEditorView view) {
                }

                @Override
                public void insertBook(ZyEditorView view, String content) {

                }
            }, null);
        }catch (Exception e){

        }
    }

    private void openBookById(JSONObject json){
        if(json != null){
            // bookId, bookType and chapterId read as 0 when missing.
            int bookId = json.optInt("bookId");
            String bookName = json.optString("bookName");
            int reqType = json.optInt("bookType");
            String detailUrl = json.optString("url");
            int audioId = json.optInt("chapterId");
            // Nothing opens unless bookId is positive. bookType 24 opens the book by id; any other
            // type opens the detail URL with albumId, audioId and reqType in the bundle.
            if(bookId > 0){
                if(reqType == 24){
                    PluginRely.openBookByBookId(bookId);
                }else{
                    Bundle bundle = new Bundle();
                    bundle.putInt("albumId", bookId);
                    bundle.putInt("audioId", audioId);
                    bundle.putInt("reqType", reqType);
                    PluginRely.startActivityOrFragment(APP.getCurrActivity(), detailUrl, bundle);
                }
            }
        }
    }

    @VersionCode
    private void openNotification(){
        boolean enableAppPush = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        boolean systemPushOpen = NotificationSwitchHelper.isNotificationEnabled(APP.getAppContext());
        // The system notification settings open only when push is on in the app but notifications
        // are off in the system; in every other case the app's own settings page opens.
        if(enableAppPush && !systemPushOpen) {
            NotificationSwitchHelper.openNotificationSettings(APP.getAppContext());
        }else {
            PluginRely.jumpSetting();
        }
    }

    /**
     * 获取通知开关的状态
     * @param json
     * @return
     */
    private String getOpenNotificationState(String json) {
        // app内的推送开关状态
        boolean enableAppPush = ConfigMgr.getInstance().getGeneralConfig().mEnablePush;
        // 系统的推送开关状态
        boolean systemPushOpen = NotificationSwitchHelper.isNotificationEnabled(
                APP.getAppContext());

        // type 1 reports the system switch, 2 the app switch and 3 both; any other type, an empty
        // argument or unparsable JSON reports both. With app push on and system notifications off,
        // type 2 returns "1" and type 3 returns "0".
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                int type = jsonObject.optInt("type");

                switch (type) {
                    case 1:
                        return toStatusString(systemPushOpen);
                    case 2:
                        return toStatusString(enableAppPush);
                    case 3:
                        return toStatusString(enableAppPush && systemPushOpen);
                }
            } catch (Exception e) {
                LOG.e(e);
            }

        }
        return toStatusString(enableAppPush && systemPushOpen);
    }

    /**
     * Encodes a switch state as "1" or "0" for the page.
     */
    private String toStatusString(boolean status){
        return status? "1" : "0";
    }

    /**
     * 页面关闭接口
     * @param json
     */
    private void pageClose(JSONObject json) {
        if(null == json) {
            return;
        }
        // The toast is shown before the web view checks, so it appears even when nothing is
        // closed.
        String toast = json.optString("msg", "");
        if(!TextUtils.isEmpty(toast)) {
            APP.showToast(toast);
        }
        if(mWebView == null){
            return;
        }
        // Only a CustomWebView is handled: with a fragment, the fragment finishes on the UI
        // thread; without one, only the dialog is dismissed.
        if(mWebView instanceof CustomWebView) {
            if(((CustomWebView)mWebView).getFragment() != null) {
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CustomWebView)mWebView).getFragment().finish();
                    }
                });
            } else {
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        releaseResources();
                    }
                });
            }
        }
    }

    private void bookNewsQuestionAnswer(JSONObject json) {
        try {
            if (mWebView == null) {
                return;
            }
            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                boolean result = json.optBoolean("result", false);
                boolean canPostBookNews = json.optBoolean("canPostBookNews", false);

                // canPostBookNews true sets both flags; otherwise result true only hides the
                // invite code. Neither flag is cleared here, so false values leave earlier
                // settings in place.
                if(canPostBookNews) {
                    SPHelperTemp.getInstance().setBoolean("KEY_BOOK_NEWS_CAN_POST", canPostBookNews);
                    SPHelperTemp.getInstance().setBoolean("BOOK_NEWS_INVITE_CODE_HIDE", true);
                }else if (result) {
                    SPHelperTemp.getInstance().setBoolean("BOOK_NEWS_INVITE_CODE_HIDE", result);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 显示带有取消和确定按钮的对话框
     * {"title":"xxx","msg":"xxx","desc":"xxx", "callback":"xxx"}
     *
     * @param data
     */
    private void showButtonAlert(JSONObject data) {
        try {
            if (mWebView == null) {
                return;
            }
            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                WebFragment webFragment = ((CustomWebView) mWebView).getFragment();
                String title = data.optString("title", "");
                String msg = data.optString("msg", "");
                String desc = data.optString("desc", "");
                String callback = data.optString("callback", "");
                // Both msg and desc are required; desc becomes the confirm button text next to the
                // localized cancel label, while title may be empty.
                if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(desc)) {
                    AlertDialogController alertDialogController;
                    // An ActivityBase shares its own dialog controller; any other host gets a new
                    // controller.
                    if (webFragment.getActivity() instanceof ActivityBase) {
                        alertDialogController = ((ActivityBase) webFragment.getActivity()).getAlertDialogController();
                    } else {
                        alertDialogController = new AlertDialogController();
                    }
                    // When the footer reports event 11, the listener passes the callback to the
                    // fragment on the UI thread; with an empty callback nothing is called.
                    alertDialogController.setListenerResult(new FooterClickListener(this, callback, webFragment));
                    alertDialogController.showDialog(webFragment.getActivity(), msg, title, APP.getString(R.string.cancel), desc, true);
                }
            }
        } catch (Exception e) {
        }
    }

    private void registerOnResumeNextTime(JSONObject jsonObject){
        if(mWebView != null){
            // Marks the web view to run its resume registration only once.
            mWebView.setRegistOnResumeJustOne(true);
        }
    }

    /**
     * Public so it can be called outside do_command. A null payload shows the generic login
     * failure toast.
     */
    public void handleLoginMessage(JSONObject data) {
        if(null == data) {
            PluginRely.showToast(R.string.login_fail);
            return;
        }
        // Without a body the page's msg is shown when present, otherwise the generic failure text.
        JSONObject body = data.optJSONObject("body");
        if(null == body) {
            String msg = data.optString("msg");
            if(TextUtils.isEmpty(msg)) {
                PluginRely.showToast(R.string.login_fail);
            } else {
                PluginRely.showToast(msg);
            }
            return;
        }
        final String userName = body.optString("userName");
        // The account change callback compares the new account name with body.userName: a match
        // shows the success toast and finishes the web view's fragment, a mismatch shows the
        // failure toast. Both callbacks return true.
        LoginPcodePresenter.handleLoginResponse(data, new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldName, String newName) {
                if(TextUtils.equals(newName, userName)) {
                    PluginRely.showToast(R.string.sms_login_succ);
                    ((CustomWebView)mWebView).getFragment().finish();
                } else {
                    PluginRely.showToast(R.string.login_fail);
                }
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldName, String newName) {
                return true;
            }
        });
    }

    public void handleRedeemCodeByLatLon(JSONObject content) {
        if(null == content) {
            return;
        }
        // An empty code ends the call; companyId may be empty.
        String code = content.optString("code", "");
        String companyId = content.optString("companyId", "");
        if(TextUtils.isEmpty(code)) {
            return;
        }
        // Joins the site with type 11 using the web view's context. The listener is wrapped in a
        // WeakReference and also stored in mRedeemListener; each new call replaces the stored
        // listener.
        SiteLocalManager.getInstance().joinSite(mWebView.getContext(), 11, code, companyId,
                new WeakReference<SiteLocalManager.ISiteLocalListener>(mRedeemListener = new SiteLocalManager.ISiteLocalListener() {
            @Override
            public void siteLocalFailed(String msg, boolean fragmentFinish) {
                // On failure the fragment is finished only when the manager asks for it, and any
                // message is shown as a toast.
                if(fragmentFinish && mWebView != null && mWebView instanceof CustomWebView && ((CustomWebView)mWebView).getFragment() != null) {
                    ((CustomWebView)mWebView).getFragment().finish();
                }
                if(!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
            }

            @Override
            public void siteLocalSuccess(String msg, boolean fragmentFinish, String bookList) {
                if(!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                // On success the fragment either finishes or, when the manager does not ask for
                // that, the page reloads.
                if(mWebView != null && mWebView instanceof CustomWebView && ((CustomWebView)mWebView).getFragment() != null) {
                    if(fragmentFinish) {
                        ((CustomWebView)mWebView).getFragment().finish();
                    } else {
                        mWebView.reload();
                    }
                }
            }
        }));
    }


    private void saveRegistrationInformation(JSONObject data) {
        // Only isSuccess true acts: the fragment sets RESULT_OK and finishes on the UI thread. A
        // false or missing flag leaves the page open.
        if(data.optBoolean("isSuccess")){
            if (mWebView == null) {
                return;
            }
            if (mWebView instanceof CustomWebView && ((CustomWebView) mWebView).getFragment() != null) {
                PluginRely.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BaseFragment fragment= ((CustomWebView)mWebView).getFragment();
                        fragment.setResult(Activity.RESULT_OK);
                        fragment.finish();
                    }
                });
            }
        }

    }

    /** Loads url on the web view's own thread; the page's JavaScript calls arrive on another one. */
    private void loadUrlOnWebViewThread(final String url) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void do_top() {
        // Asks the page to scroll to its top-left corner.
        loadUrlOnWebViewThread("javascript:scroll(0, 0)");
    }

    /**
     * Resolves the activity like do_command and runs UpdateApp or NetworkDiagnose; other actions
     * do nothing. An empty string is returned in every case.
     */
    @JavascriptInterface
    public String do_debug(String json) {
        Activity activity;
        if (mWebView != null && mWebView.getContext() instanceof Activity) {
            activity = (Activity) mWebView.getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        if (activity.getParent() != null)
            activity = activity.getParent();
        try {
            JSONTokener jsonParser = new JSONTokener(json);
            JSONObject jb = (JSONObject) jsonParser.nextValue();
            String actionName = jb.getString("Action");
            LOG.I("js", "actionName:" + actionName);
            if (actionName.equalsIgnoreCase("UpdateApp")) {
                HotfixManager.checkUpdate();
            } else if (actionName.equalsIgnoreCase("NetworkDiagnose")) {
                Intent intent = new Intent(activity, NetworkDiagnoseActivity.class);
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        } catch (Exception e) {
            LOG.E("js", "do_debug error");
        }
        return "";
    }

    /**
     * 通知消息
     */
    @JavascriptInterface
    public void do_alert(String msg) {
        // Only this exact message text shows the invalid-account tip, calls fixInvalidAccount and
        // finishes the top fragment if it is not already finishing; any other text is shown as a
        // toast.
        if ("账户禁用".equals(msg)) {
            PluginRely.showToast(R.string.tip_account_invalid);
            PluginRely.fixInvalidAccount();
            BaseFragment fragment = EventTracker.getTopFragment();
            if (fragment != null && !fragment.isFinishing()) {
                fragment.finish();
            }
        } else {
            APP.showToast(msg);
        }
    }

    @JavascriptInterface
    public void msgCenterOpened() {
    }

    @JavascriptInterface
    public void clearMsg(String ids) {
    }

    @JavascriptInterface
    public void switchUser(String userId) {
    }

    @JavascriptInterface
    public void uploadTaskList(String list) {
    }

    /**
     * All work runs on the main thread because it finishes activities and fragments.
     */
    @JavascriptInterface
    @VersionCode(710)
    public void goback(final int type, final String url) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = null;
                if (mWebView != null && mWebView.getContext() instanceof Activity) {
                    activity = (Activity) mWebView.getContext();
                } else {
                    activity = APP.getCurrActivity();
                }
                if (activity != null && activity.getParent() != null)
                    activity = activity.getParent();
                if (activity == null)
                    return;
                // Inside an ActivityBase only a top WebFragment is closed. Elsewhere an empty url
                // finishes the activity at once, while a non-empty one opens the page first and
                // finishes the activity 600 ms later.
                if (activity instanceof ActivityBase) {
                    CoverFragmentManager coverFragmentManager = ((ActivityBase) activity).getCoverFragmentManager();
                    if (coverFragmentManager != null && coverFragmentManager.getTopFragment() != null && coverFragmentManager.getTopFragment() instanceof WebFragment) {
                        coverFragmentManager.finishFragmentWithAnimation(coverFragmentManager.getTopFragment());
                    }
                } else {
                    if (TextUtils.isEmpty(url)) {
                        activity.finish();
                    } else {
                        OnlineNavigator.openOnlineFromCurrent(url);
                        final Activity finalActivity = activity;
                        IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalActivity.finish();
                            }
                        }, 600);
                    }
                }
                // Reached for every activity type, but only an ActivityBase opens the URL here,
                // after its top WebFragment was closed above.
                if (activity instanceof ActivityBase && !TextUtils.isEmpty(url))
                    OnlineNavigator.openOnlineFromCurrent(url);
            }
        });
    }

    /**
     * WindowType chooses the navigation: 1 loads the URL in this web view, 2 opens a new online
     * page, 3 finishes the current activity then opens the URL, 4 only finishes, 5 finishes then
     * opens with an empty right text. 0, the default, and other values do nothing; types 1, 2, 3
     * and 5 also need a non-empty ActionURL.
     */
    @JavascriptInterface
    public void goOnline(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int windowType = object.optInt("WindowType", 0);
            object.optBoolean("GoBack", true);
            JSONObject data = object.optJSONObject("Data");
            String url;
            if (data == null) {
                url = "";
            } else {
                url = data.optString("ActionURL", "");
            }
            if (windowType == 1) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                loadUrlOnWebViewThread(url);
            } else if (windowType == 2) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                String actionUrl = data.optString("ActionURL", "");
                OnlineNavigator.openOnlineUrl(APP.getCurrActivity(), actionUrl);
            } else if (windowType == 3) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                // The activity is finished before APP.getCurrActivity() is read again to open the
                // URL.
                APP.getCurrActivity().finish();
                OnlineNavigator.openOnlineUrl(APP.getCurrActivity(), url);
            } else if (windowType == 4) {
                APP.getCurrActivity().finish();
            } else if (windowType == 5) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                data.optInt("ActionIndex", 0);
                APP.getCurrActivity().finish();
                OnlineNavigator.openOnlineWithRightText(APP.getCurrActivity(), url, "");
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void init() {
        // Sends message 100 carrying a getParam call with the device URL wrapped in single quotes.
        APP.sendMessage(100, "javascript:getParam('" + Device.getUrl() + "')");
    }

    /**
     * 判断版本是否已经安装
     */
    @JavascriptInterface
    public int canInstallApkWithVersion(String pkName, int versionCode) {
        // Returns 0 when the package is installed at the given version or newer and 1 otherwise,
        // the opposite convention from do_checkAppInstalled.
        if (PackageUtils.isInstalledAtLeast(APP.getAppContext(), pkName, versionCode))
            return 0;// 已安装
        else
            return 1;

    }

    @JavascriptInterface
    public int do_checkAppStatusWithoutVersion(String pkName, String verHexString) {
        return PackageUtils.getInstallState(APP.getAppContext(), pkName, verHexString);
    }

    @JavascriptInterface
    public void addHistory(String title, int bookId) {
        HistoryManager.getInstance().addHistory(title, bookId);
    }

    @JavascriptInterface
    public void deleteAllHistory() {
        HistoryManager.getInstance().clearHistory();
    }

    @JavascriptInterface
    public void deleteHistory(int bookId) {
        HistoryManager.getInstance().deleteHistory(bookId);
    }

    @JavascriptInterface
    public String getHistoryList(int startIdx, int size) {
        // Arguments go to getHistoryPage as (size, startIdx), the reverse of this method's order.
        return HistoryManager.getInstance().getHistoryPage(size, startIdx);
    }

    @JavascriptInterface
    public void do_downAndInstallApk(final JSONObject jb) {
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @JavascriptInterface
    public void do_event(final String id, final String str) {
        BEvent.event(id, str);
    }

    @JavascriptInterface
    public void do_event_record(final String id, final String str, final String category, final int eventType) {
        // Only eventType 1 maps to true; every other value maps to false.
        BEvent.event(id, str, category, eventType == 1);
    }

    @JavascriptInterface
    public boolean SetData(final String key, final String value) {
        // SetData, GetData and ClearData give the page a key-value store in ServerPrefs; GetData
        // returns an empty string for a missing key.
        return ServerPrefs.getInstance().putString(key, value);
    }

    @JavascriptInterface
    public String GetData(final String key) {
        return ServerPrefs.getInstance().getString(key, "");
    }

    @JavascriptInterface
    public void ClearData() {
        ServerPrefs.getInstance().clear();
    }

    @JavascriptInterface
    public int do_getNetwork() {
        return Device.getNetType();
    }

    @JavascriptInterface
    public String do_sign(String params) {
        return URL.appendUrlSign(params);
    }

    @JavascriptInterface
    public String get_sign(String userId) {
        return URL.getUrlSign(userId);
    }

    @JavascriptInterface
    public String get_sid(String userId) {
        return Account.getInstance().getToken();
    }

    @JavascriptInterface
    public String getParam2() {
        return Device.getUrl();
    }

    @JavascriptInterface
    public String getUserInfor() {
        return Account.getInstance().getUserInfo();
    }

    @JavascriptInterface
    public String recrypt(String content) {
        // The content is encrypted with the embedded public key through RsaCrypto, and that result
        // is passed to the account's encryptWithPrivateKey; the page receives the second result.
        String pub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB";
        String enc = RsaCrypto.encrypt(content, pub);
        return Account.getInstance().encryptWithPrivateKey(enc);
    }


    @JavascriptInterface
    public int do_checkAppInstalled(String pkName) {
        // Returns 1 when installed and 0 otherwise.
        if (PackageUtils.isInstalled(APP.getAppContext(), pkName))
            return 1;// 已安装
        else
            return 0;
    }

    @JavascriptInterface
    public void do_clear_cache() {
        // WebView calls must happen on the main thread; clearCache(true) also removes the cached
        // disk files.
        IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
            }
        });
    }

    @JavascriptInterface
    public void do_clear_history() {
    }

    @JavascriptInterface
    public void cancelAllAutoOrder() {
        PayManager.clearAutoOrder();
    }

    @JavascriptInterface
    public void cancelAutoOrder(int bookId) {
        PayManager.updateAutoOrderFlag(bookId, false);
    }

    @JavascriptInterface
    public String getAutoOrderBooksList(int startIdx, int size) {
        return PayManager.getAutoOrderBookIds(startIdx, size);
    }

    @JavascriptInterface
    public void clearMMAppKey() {
        // Clears the key by storing an empty string, which setMMAppKey itself never stores because
        // it ignores empty input.
        SPHelper.getInstance().setString("FEE_MM_APPK_KEY", "");
    }

    @JavascriptInterface
    public void setMMAppKey(String key) {
        if (StringUtil.isEmpty(key)) {
            return;
        }
        SPHelper.getInstance().setString("FEE_MM_APPK_KEY", key);
    }

    @JavascriptInterface
    @VersionCode(10600)
    public String getClientInfo(String type, String value) {
        // Unknown types return null, as does any exception while building the device info JSON.
        try {
            if ("isInstallWeixin".equalsIgnoreCase(type)) {//判断是否安装微信
                return WeChatApi.isWeixinInstalled() ? "1" : "0";
            }
            if ("isOpenNotification".equalsIgnoreCase(type)) {//Android系统级别推送，是否打开通知
                return getOpenNotificationState(value);
            }
            // Returns brand and model, OS release, device id, SIM operator and resolution as one
            // JSON string.
            if ("PersonalInfoCollect".equalsIgnoreCase(type)) { // 个人信息收集
                JSONObject model = new JSONObject();
                model.put("systemModel", Build.BRAND + " " + Build.MODEL);
                model.put("operatingSystem", "Android," + Build.VERSION.RELEASE);
                model.put("imei", DeviceInfor.getDeviceId());
                model.put("operator", DeviceInfor.getSimTypeParsed());
                model.put("resolution", DeviceInfor.getResolution());
                return model.toString();
            }
        } catch (Exception e) {
            LOG.E("js", "getClientInfo error, msg=" + e.getMessage());
        }
        return null;
    }

    @JavascriptInterface
    public void openAdPage(String url) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, ActivityDictOnline.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openURL(String url) {
        APP.openURLByBrowser(url);
    }

    @JavascriptInterface
    public void openUpdateReminder(String obj, int arg1) {
        Message message = new Message();
        // Forwards both arguments to APP as message 173.
        message.what = 173;
        message.obj = obj;
        message.arg1 = arg1;
        APP.sendMessage(message);
    }

    @JavascriptInterface
    public String platform() {
        // If a lookup throws, the JSON returned holds only the ids added before the exception.
        JSONObject object = new JSONObject();
        try {
            object.put("WxAppId", ThirdAuthManager.getAppId(APP.getAppContext(), "weixin"));
            object.put("SinaAppId", ThirdAuthManager.getAppId(APP.getAppContext(), "weibo"));
        } catch (Exception e) {
        }
        return object.toString();
    }

    @JavascriptInterface
    public void modal_dialog(String json) {
        // Opening passes mode 1 to CityWindowManager; modal_dialog_close uses mode 2 for requests
        // without a type.
        CityWindowManager.getInstance().handleDialog(1, json);
    }

    @JavascriptInterface
    public void modal_dialog_close(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            // Close requests without a type go to the generic handler; bksfWindow and
            // bkrdMagazineWindow, matched case-insensitively, close their own windows, and other
            // types are ignored.
            if (!object.has("type")) {
                CityWindowManager.getInstance().handleDialog(2, json);
            } else {
                String type = object.optString("type", "");
                if ("bksfWindow".equalsIgnoreCase(type)) {
                    CityWindowManager.getInstance().closeBookshelfWindow(json);
                } else if ("bkrdMagazineWindow".equalsIgnoreCase(type)) {
                    CityWindowManager.getInstance().closeMagazineWindow(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public int getDownloadBookStatus(String fileName) {
        LOG.E("LOG", "GetDownloadBookStatus:" + fileName);
        // File names are resolved against the book directory; -1 tells the page there is no
        // download record.
        String fullPath = PATH.getBookDir() + fileName;
        DownloadInfo2 downloadInfo = BookManager.getInstance().getDownloadInfo(fullPath);
        if (downloadInfo != null) {
            return downloadInfo.status;
        }
        return -1;
    }

    @JavascriptInterface
    public void notifyDownloadBookStatus() {
        LOG.I("LOG", "------------notifyDownloadBookStatus------------");
        // Turns on download status reporting in the web view; mWebView must be set.
        mWebView.registerDownloadBookJS(true);
    }

    @JavascriptInterface
    public void registeOnResume(boolean regist) {
        mWebView.setRegistOnResume(regist);
    }

    @JavascriptInterface
    public String getClipboardText() {
        // A null clipboard becomes an empty string for the page.
        CharSequence text = Util.getClipTxt();
        return text == null ? "" : String.valueOf(text);
    }

    @JavascriptInterface
    public void setClipboardText(String text) {
        Util.setClipTxt(text);
    }

    @JavascriptInterface
    public void uploadMonitorLog(String type) {
        // The upload runs on a named background thread so the JavaScript call returns at once; any
        // failure is swallowed.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MonitorConfig config = new MonitorConfig();
                    InputStream is = null;
                    // A config file on external storage takes precedence over the bundled asset.
                    if (FILE.isExist("/sdcard/monitor.conf")) {
                        is = new FileInputStream("/sdcard/monitor.conf");
                    } else {
                        is = APP.getAppContext().getAssets().open("inner_monitor_config.txt");
                    }
                    String conf = "";
                    conf = Util.readString(is);
                    // The uploader is created with a JSON string holding the current user name
                    // under user_id.
                    String xml = "{\"user_id\":\"" + Account.getInstance().getUserName() + "\"}";
                    config.load(conf);
                    MonitorUploader uploader = MonitorUploader.create(xml);
                    uploader.upload();

                } catch (Exception e) {

                }
            }
        });
        thread.setName("Thread_MonitorUpload");
        thread.start();
    }

    @JavascriptInterface
    public void switchAppDownload(String packageName, String type) {
        JsActionHandler.pluginDownloader.handleAppAction(APP.getCurrActivity(), packageName, type);
    }

    /**
     * 处理下拉刷新的设置
     *
     * @param data
     */
    public void setPullToRefreshIsEnable(JSONObject data) {
        if (mWebView == null) {
            return;
        }
        if (data == null) {
            return;
        }
        // A missing isEnable means false, so pull-to-refresh is disabled.
        final boolean isEnable = data.optBoolean("isEnable");
        ZYSwipeRefreshLayout view = null;
        View targetView = mWebView;
        // Walks up the view tree from the web view to the nearest ZYSwipeRefreshLayout, stopping
        // when a parent is null or not a View; if none is found nothing changes.
        for (; ; ) {
            ViewParent parent = targetView.getParent();
            if (null != parent && parent instanceof View) {
                if (parent instanceof ZYSwipeRefreshLayout) {
                    view = (ZYSwipeRefreshLayout) parent;
                    break;
                }
                targetView = (View) parent;
            } else {
                break;
            }
        }
        if (view == null) {
            return;
        }
        // A ProgressWebView uses its own enable and disable methods, while any other layout just
        // has setEnabled toggled; both changes run through mWebView.post on the view's thread.
        if (view instanceof ProgressWebView) {
            final ProgressWebView progressWebView = (ProgressWebView) view;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    if (isEnable) {
                        progressWebView.enablePullToRefresh();
                    } else {
                        progressWebView.disablePullToRefresh();
                    }
                }
            });

        } else {
            final ZYSwipeRefreshLayout finalView = view;
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    finalView.setEnabled(isEnable);
                }
            });

        }

    }

}
