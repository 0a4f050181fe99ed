/*
 * Runs a check-only authorization through WeixinAuthHelper for a share type requested from a
 * WebView page, and on success calls back into the page's JavaScript. share() stores the WebView,
 * type and callback name, then starts a LoginRequest with loginListener and accountChangeCallback.
 * Both callbacks show a toast naming the platform when the account turns out to be bound to
 * another user. The callback name must pass isCallbackName before it goes into a javascript: URL.
 */
package app.account;

import android.webkit.WebView;

import account.AuthCallback;
import account.LoginRequest;
import account.WeixinAuthHelper;

import app.util.StringUtil;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class ShareBindController {

    public WebView webView;
    public String shareType;
    public String jsCallback;
    /**
     * Never cancels, since needCancel stays false; it only shows the bound-elsewhere toast when
     * both user names are non-empty and differ.
     */
    public IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUser, String newUser) {
            boolean needCancel = false;
            if(!StringUtil.isEmpty(oldUser) && !StringUtil.isEmpty(newUser) && !oldUser.equals(newUser)){
                String shareName = getShareName();
                if(!StringUtil.isEmpty(shareName))
                    PluginRely.showToast("该"+shareName+"已绑定其他账号");
            }
            return needCancel;
        }

        @Override
        public boolean onAfterAccountChange(String oldUser, String newUser) {
            return false;
        }
    };

    /**
     * Accepts only dotted Java identifiers. Splitting with limit -1 keeps empty parts, so "a.b"
     * passes while "a.", ".a" and "f()" fail, keeping the loaded URL a bare call with no
     * arguments.
     */
    private static boolean isCallbackName(String name){
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An unknown or empty type gives an empty name, which suppresses the toast.
     */
    private String getShareName(){
        if(!StringUtil.isEmpty(shareType)){
            switch (shareType){
                case "weixin":
                    return "微信";
                case "qq":
                    return "QQ";
                case "weibo":
                    return "微博";
            }
        }
        return "";
    }

    /**
     * Fields are stored before the quick-click check, so a dropped call still replaces the WebView
     * and callback name that a pending authorization will use.
     */
    public void share(WebView webView, String shareType, String jsCallback) {
        this.webView = webView;
        this.jsCallback = jsCallback;
        this.shareType = shareType;
        if(Util.inQuickClick(200)){
            return;
        }
        shareTask = new LoginRequest();
        shareTask.setCallback(loginListener);
        shareTask.setAccountChangeCallback(accountChangeCallback);
        shareTask.setCheckOnly(true);
        WeixinAuthHelper helper = new WeixinAuthHelper(shareTask);
        helper.startAuth(APP.getAppContext(), shareType);
    }
    public LoginRequest shareTask;

    public AuthCallback loginListener = new AuthCallback() {
        @Override
        public void onAuthStart() {

        }

        @Override
        public void onAuthFinished(boolean succeeded, int errorCode, String errDesc) {
            // Code 30000 only shows the bound-elsewhere toast; the page callback is not called.
            if(errorCode == 30000){
                String shareName = getShareName();
                if(!StringUtil.isEmpty(shareName))
                    PluginRely.showToast("该"+shareName+"已绑定其他账号");
                return;
            }

            if(succeeded && webView != null && !StringUtil.isEmpty(jsCallback) && isCallbackName(jsCallback)){
                // Posted to the main handler because WebView methods must run on the UI thread.
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:" + jsCallback + "()");
                    }
                });
            }
        }

        @Override
        public void onAuthCancel() {

        }
    };
}
