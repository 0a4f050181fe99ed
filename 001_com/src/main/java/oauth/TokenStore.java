package oauth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each platform's access token in the app's preferences, so the user signs in to a
 * platform once. Saving null forgets the platform's token.
 */
public class TokenStore {
    private static final String PREFS_NAME = "oauth_token";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String platform, AuthToken token) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (token == null) {
            editor.remove(platform + "_" + AuthToken.KEY_UID)
                    .remove(platform + "_" + AuthToken.KEY_ACCESS_TOKEN)
                    .remove(platform + "_" + AuthToken.KEY_EXPIRES_IN)
                    .remove(platform + "_create_time");
        } else {
            editor.putString(platform + "_" + AuthToken.KEY_UID, token.uid)
                    .putString(platform + "_" + AuthToken.KEY_ACCESS_TOKEN, token.accessToken)
                    .putLong(platform + "_" + AuthToken.KEY_EXPIRES_IN, token.expiresIn)
                    .putLong(platform + "_create_time", token.createTime);
        }
        editor.apply();
    }

    /**
     * The saved token of the platform, or null when there is none.
     */
    public static AuthToken load(Context context, String platform) {
        SharedPreferences preferences = getPreferences(context);
        String accessToken = preferences.getString(platform + "_" + AuthToken.KEY_ACCESS_TOKEN, null);
        if (accessToken == null) {
            return null;
        }
        return new AuthToken(preferences.getString(platform + "_" + AuthToken.KEY_UID, ""), accessToken,
                preferences.getLong(platform + "_" + AuthToken.KEY_EXPIRES_IN, 0),
                preferences.getLong(platform + "_create_time", 0));
    }
}
