/*
 * Starts third-party authorization through ThirdAuthManager with its own listener and, on success,
 * forwards the token data to the LoginRequest given at construction. The listener implements the
 * app.thirdauth AuthCallback, not the account package interface of the same name.
 */
package account;

import android.content.Context;

import app.thirdauth.AuthCallback;
import oauth.AuthToken;
import app.thirdauth.ThirdAuthManager;

import com.torbedor.iReader.tools.LOG;

/**
 * 微信授权帮助类。
 * <p>
 * 负责启动授权流程并在授权结果回调中调用 {@link LoginRequest} 执行后续登录操作。
 * </p>
 */
public class WeixinAuthHelper {
    public LoginRequest authCallback = null;

    public WeixinAuthHelper(LoginRequest authCallback) {
        this.authCallback = authCallback;
    }

    public AuthCallback authListener = new AuthCallback() {
        @Override
        public void onAuthResult(String authorType, int status, AuthToken platform, String errorInfo) {
            handleAuthResult(authorType, status, platform, errorInfo);
        }
    };

    /**
     * authorType must be non-null. Only "weixin" maps to loginType 2, any other type gives 0;
     * statuses other than 1 are dropped without calling login, and platform is read only on
     * success.
     */
    private void handleAuthResult(String authorType, int status, AuthToken platform, String errorInfo) {
        int loginType = 0;
        if (authorType.equals("weixin")) {
            loginType = 2;
        }
        // 1 表示授权成功
        if (status == 1) {
            String uid = platform.uid;
            String aToken = platform.accessToken;
            String expires = String.valueOf(platform.expiresIn);

            LOG.I("Author", "authorType:" + authorType + " uid:" + uid +
                    " expires:" + expires);

            if (authCallback != null) {
                authCallback.login(authorType, loginType, uid, aToken, expires);
            }
        }
    }

    /**
     * 启动授权。
     * <p>
     * 通过 {@link ThirdAuthManager} 发起授权，授权结果通过内部 {@link AuthCallback} 回调。
     * </p>
     *
     * @param context 环境上下文
     * @param type    授权类型
     */
    public void startAuth(Context context, String type) {
        ThirdAuthManager.authorize(context, type, authListener);
    }
}
