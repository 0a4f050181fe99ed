package app.thirdauth;

import android.content.Context;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import oauth.AuthToken;
import oauth.TokenStore;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The third-party platforms the app signs in to and shares with: their app ids (consumer keys),
 * secrets and site (callback) urls, and the sign-in itself.
 * <p>
 * WeChat sign-in goes through the WeChat client: the client returns an authorization code (to
 * WXEntryActivity), which is exchanged for the user's access token. The other platforms' SDKs
 * are not part of the app, so signing in to them fails with STATUS_FAIL.
 */
public class ThirdAuthManager {
    public static final String PLATFORM_WEIXIN = "weixin";
    public static final String PLATFORM_WEIBO = "weibo";
    public static final String PLATFORM_QQ = "qq";
    public static final String PLATFORM_YOUDAO = "youdao";

    public static final int STATUS_FAIL = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_CANCEL = 2;

    public static final String WEIXIN_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    public static class PlatformConfig {
        public String appId;
        public String secret;
        public String siteUrl;

        public PlatformConfig(String appId, String secret, String siteUrl) {
            this.appId = appId;
            this.secret = secret;
            this.siteUrl = siteUrl;
        }
    }

    public static final HashMap<String, PlatformConfig> platforms = new HashMap<String, PlatformConfig>();

    static {
        platforms.put(PLATFORM_WEIXIN, new PlatformConfig("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET", ""));
        platforms.put(PLATFORM_WEIBO, new PlatformConfig("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET", "YOUR_WEIBO_REDIRECT_URL"));
        platforms.put(PLATFORM_QQ, new PlatformConfig("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY", ""));
        platforms.put(PLATFORM_YOUDAO, new PlatformConfig("YOUR_YOUDAO_CONSUMER_KEY", "YOUR_YOUDAO_CONSUMER_SECRET", "YOUR_YOUDAO_CALLBACK_URL"));
    }

    /** The callback of the WeChat sign-in waiting for the client's answer. */
    public static AuthCallback pendingWeixinCallback;

    /** The state sent with the pending WeChat sign-in; the answer must carry it back. */
    private static String pendingWeixinState;

    private static PlatformConfig getConfig(String platform) {
        return platform == null ? null : platforms.get(platform.toLowerCase());
    }

    /**
     * The platform's app id; "" for a platform the app does not know.
     */
    public static String getAppId(Context context, String platform) {
        PlatformConfig config = getConfig(platform);
        return config == null ? "" : config.appId;
    }

    public static String getConsumerKey(Context context, String platform) {
        return getAppId(context, platform);
    }

    public static String getSecret(Context context, String platform) {
        PlatformConfig config = getConfig(platform);
        return config == null ? "" : config.secret;
    }

    public static String getSiteUrl(Context context, String platform) {
        PlatformConfig config = getConfig(platform);
        return config == null ? "" : config.siteUrl;
    }

    /**
     * Signs the user in to the platform; the result goes to callback on the main thread.
     */
    public static void authorize(Context context, String platform, AuthCallback callback) {
        if (!PLATFORM_WEIXIN.equalsIgnoreCase(platform)) {
            callback.onAuthResult(platform, STATUS_FAIL, null, APP.getString(com.vellelor.iReaderFree.R.string.authorize_failure));
            return;
        }
        IWXAPI api = WeChatApi.registerApi(context);
        if (!api.isWXAppInstalled()) {
            callback.onAuthResult(platform, STATUS_FAIL, null, APP.getString(com.vellelor.iReaderFree.R.string.WXAppInstalled_noSpace));
            return;
        }
        pendingWeixinCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = String.valueOf(System.currentTimeMillis());
        pendingWeixinState = req.state;
        api.sendReq(req);
    }

    /**
     * The WeChat client's answer to a sign-in (from WXEntryActivity): the code it returns is
     * exchanged for the access token, which is kept for the platform.
     */
    public static void onWeixinAuthResp(final Context context, SendAuth.Resp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK
                && (pendingWeixinState == null || !pendingWeixinState.equals(resp.state))) {
            return;
        }
        final AuthCallback callback = pendingWeixinCallback;
        pendingWeixinCallback = null;
        pendingWeixinState = null;
        if (callback == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            callback.onAuthResult(PLATFORM_WEIXIN, STATUS_CANCEL, null, resp.errStr);
            return;
        }
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            callback.onAuthResult(PLATFORM_WEIXIN, STATUS_FAIL, null, resp.errStr);
            return;
        }
        String url = Uri.parse(WEIXIN_ACCESS_TOKEN_URL).buildUpon()
                .appendQueryParameter("appid", getAppId(context, PLATFORM_WEIXIN))
                .appendQueryParameter("secret", getSecret(context, PLATFORM_WEIXIN))
                .appendQueryParameter("code", resp.code)
                .appendQueryParameter("grant_type", "authorization_code")
                .build().toString();
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest src, int event, Object data) {
                AuthToken token = null;
                String error = null;
                if (event == 0) {
                    error = data == null ? "" : data.toString();
                } else if (event == 5) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        if (json.has("access_token")) {
                            token = new AuthToken(json.optString("openid"), json.optString("access_token"),
                                    json.optLong("expires_in"), System.currentTimeMillis());
                            TokenStore.save(context, PLATFORM_WEIXIN, token);
                        } else {
                            error = json.optString("errmsg");
                        }
                    } catch (Exception e) {
                        error = e.getMessage();
                    }
                } else {
                    return;
                }
                final AuthToken result = token;
                final String errorInfo = error;
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthResult(PLATFORM_WEIXIN, result != null ? STATUS_SUCCESS : STATUS_FAIL, result, errorInfo);
                    }
                });
            }
        });
        request.getForString(url);
    }

    /**
     * Forgets the platform's sign-in.
     */
    public static void clearAuth(Context context, String platform) {
        TokenStore.save(context, platform, null);
    }
}
