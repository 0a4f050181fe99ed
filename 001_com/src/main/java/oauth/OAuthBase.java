package oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.IreaderApplication;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * OAuth 2 sign-in to a platform (authorization code grant). The platform's sign-in page opens in
 * a dialog; when it redirects to the callback url with a code, the code is exchanged for an
 * access token at the access token url. The callback gets the token response as a Bundle
 * (AuthToken keys), onError when the platform refuses, onCancel when the user closes the dialog.
 */
public abstract class OAuthBase {

    public String consumerKey;
    public String consumerSecret;
    public String callbackUrl;

    public abstract String getAuthorizeUrl();

    public abstract String getAccessTokenUrl();

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void authorize(Activity activity, final AuthCallback callback) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar);
        final boolean[] finished = new boolean[1];
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || !url.startsWith(callbackUrl)) {
                    return false;
                }
                finished[0] = true;
                dialog.dismiss();
                String code = Uri.parse(url).getQueryParameter("code");
                if (TextUtils.isEmpty(code)) {
                    callback.onError();
                } else {
                    requestAccessToken(code, callback);
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!finished[0]) {
                    callback.onCancel();
                }
            }
        });
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(Uri.parse(getAuthorizeUrl()).buildUpon()
                .appendQueryParameter("client_id", consumerKey)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", callbackUrl)
                .appendQueryParameter("state", String.valueOf(System.currentTimeMillis()))
                .build().toString());
        dialog.show();
    }

    private void requestAccessToken(String code, final AuthCallback callback) {
        String url = Uri.parse(getAccessTokenUrl()).buildUpon()
                .appendQueryParameter("client_id", consumerKey)
                .appendQueryParameter("client_secret", consumerSecret)
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("redirect_uri", callbackUrl)
                .appendQueryParameter("code", code)
                .build().toString();
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest src, int event, Object data) {
                if (event == 0) {
                    deliver(callback, null);
                } else if (event == 5) {
                    deliver(callback, parseToken((String) data));
                }
            }
        });
        request.getForString(url);
    }

    /**
     * The token response as a Bundle of its values; null when it carries no access token.
     */
    private Bundle parseToken(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Bundle bundle = new Bundle();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, json.optString(key));
            }
            // Some platforms name the token in camel case.
            if (!bundle.containsKey(AuthToken.KEY_ACCESS_TOKEN) && json.has("accessToken")) {
                bundle.putString(AuthToken.KEY_ACCESS_TOKEN, json.optString("accessToken"));
            }
            return TextUtils.isEmpty(bundle.getString(AuthToken.KEY_ACCESS_TOKEN)) ? null : bundle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void deliver(final AuthCallback callback, final Bundle result) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) {
                    callback.onError();
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
