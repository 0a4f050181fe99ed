/*
 * Supplies the Youdao OAuth authorize and access-token endpoints to the shared OAuthBase flow and
 * hands out one lazily created instance.
 */
package app.youdao;

import android.text.TextUtils;

import oauth.OAuthBase;

public class YoudaoAuthor extends OAuthBase {
    public static final String AUTHORIZE_URL = "https://note.youdao.com/oauth/authorize2";
    public static final String ACCESS_TOKEN_URL = "https://note.youdao.com/oauth/access2";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    public static volatile OAuthBase instance;

    @Override
    public String getAuthorizeUrl() {
        return AUTHORIZE_URL;
    }

    @Override
    public String getAccessTokenUrl() {
        return ACCESS_TOKEN_URL;
    }
    /**
     * Throws if the key or callback is empty, but the secret is not checked. Every call rewrites
     * all three values on the one shared instance, so the latest caller's values hold for all
     * holders.
     */
    public static OAuthBase getInstance(String consumerKey, String consumer_secret, String callback) {
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(callback)) {
            throw new RuntimeException("YoudaoAuthor parameter error");
        }

        if (instance == null) {
            synchronized (YoudaoAuthor.class) {
                if (instance == null) {
                    instance = new YoudaoAuthor();
                }
            }
        }
        instance.setConsumerKey(consumerKey);
        instance.setCallbackUrl(callback);
        instance.setConsumerSecret(consumer_secret);

        return instance;
    }
}
