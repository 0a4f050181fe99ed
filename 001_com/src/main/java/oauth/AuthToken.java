package oauth;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * An access token a third-party platform granted: the user's id on the platform, the token,
 * its lifetime in seconds (0: does not expire) and when it was granted.
 */
public class AuthToken {
    public static final String KEY_UID = "uid";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_EXPIRES_IN = "expires_in";

    public String uid;
    public String accessToken;
    public long expiresIn;
    public long createTime;

    public AuthToken(String uid, String accessToken, long expiresIn, long createTime) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.createTime = createTime;
    }

    /**
     * The token of an authorization result; null when the result holds no token.
     */
    public static AuthToken fromBundle(Bundle bundle) {
        if (bundle == null || TextUtils.isEmpty(bundle.getString(KEY_ACCESS_TOKEN))) {
            return null;
        }
        long expiresIn = 0;
        try {
            expiresIn = Long.parseLong(bundle.getString(KEY_EXPIRES_IN, "0"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return new AuthToken(bundle.getString(KEY_UID, ""), bundle.getString(KEY_ACCESS_TOKEN),
                expiresIn, System.currentTimeMillis());
    }

    public String getToken() {
        return accessToken;
    }

    /**
     * A token is valid while it is there and its lifetime has not run out.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(accessToken)) {
            return false;
        }
        return expiresIn <= 0 || System.currentTimeMillis() < createTime + expiresIn * 1000L;
    }
}
