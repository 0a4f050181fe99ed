package app.thirdauth;

import oauth.AuthToken;

/**
 * Result of a ThirdAuthManager authorization: the platform ("weixin", ...), the status
 * (ThirdAuthManager.STATUS_*), the token on success and the error text otherwise.
 */
public interface AuthCallback {
    void onAuthResult(String platform, int status, AuthToken token, String errorInfo);
}
