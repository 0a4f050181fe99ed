package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A web view whose page can take part in downloads: it may register for download progress of an
 * app (ApkMethod), for book download status, and to be told when the page is shown again
 * ("javascript:onResume()"), always or just the next time.
 */
public class AbsDownloadWebView extends WebView {

    /**
     * A page callback for app download and install progress: the JavaScript function to call and,
     * for a single app, its package name (empty for every app).
     */
    public static class ApkMethod {
        public String callback = "";
        public String packageName = "";

        public ApkMethod() {
        }

        public void parse(JSONObject input) {
            if (input == null) {
                return;
            }
            callback = input.optString("Callback", "");
            packageName = input.optString("PackageName", "");
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(callback);
        }
    }

    public ApkMethod mApkMethod;
    public boolean mEnableDownloadBookJS = false;
    public boolean mRegistOnResume = false;
    public boolean mRegistOnResumeJustOne = false;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void registerApkMethod(ApkMethod method) {
        mApkMethod = method;
    }

    public ApkMethod getRegisterApkMethod() {
        return mApkMethod;
    }

    /**
     * The page wants book download status callbacks.
     */
    public void registerDownloadBookJS(boolean enable) {
        mEnableDownloadBookJS = enable;
    }

    public boolean isEnableDownloadBookJS() {
        return mEnableDownloadBookJS;
    }

    /**
     * Drops the page's download registrations, for example when a new page loads.
     */
    public void unregisterDownloadJS() {
        mEnableDownloadBookJS = false;
        mApkMethod = null;
    }

    public void setRegistOnResume(boolean regist) {
        mRegistOnResume = regist;
    }

    public boolean isRegistOnResume() {
        return mRegistOnResume;
    }

    public void setRegistOnResumeJustOne(boolean regist) {
        mRegistOnResumeJustOne = regist;
    }

    public boolean isRegistOnResumeJustOne() {
        return mRegistOnResumeJustOne;
    }
}
