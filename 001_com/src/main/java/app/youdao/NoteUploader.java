/*
 * Sends authenticated requests to the Youdao note open API. It creates a note by POST and fetches
 * the user by GET, and both report through the shared ExportListener field. Each call checks the
 * token first and reports onFail(true) without any network request when the token is missing or
 * invalid. Responses arrive in an anonymous HttpEventListener2. Success yields an empty Bundle,
 * while a failure with status 500 is parsed by parseErrorCode, and certain API error numbers map
 * to onFail(true) so the caller can reauthorize; every other failure gives onFail(false).
 */
package app.youdao;

import android.os.Bundle;

import com.torbedor.iReader.tools.LOG;

import net.jalvovia.ErrStatusData;
import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.util.HashMap;
import java.util.Map;

import oauth.AuthToken;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteUploader {
    public static final String USER_URL = "https://note.youdao.com/yws/open/user/get.json";
    public static final String CREATE_NOTE_URL = "https://note.youdao.com/yws/open/note/create.json";

    /**
     * Read when each response arrives, not when the request starts; if it is still null then,
     * results are dropped silently.
     */
    public ExportListener listener;
    public AuthToken authToken;
    public String consumerKey;

    /**
     * The listener is not set here, so call setListener before createNote or fetchUserInfo.
     */
    public NoteUploader(AuthToken authToken, String consumerKey) {
        this.authToken = authToken;
        this.consumerKey = consumerKey;
    }

    /**
     * Values go into form fields by position, not by parameter name: the first argument becomes
     * source, the second author, the third title and the fourth content.
     */
    public void createNote(String title, String author, String content, String url) {
        String token;

        if (authToken != null && authToken.isValid()) {
            token = authToken.getToken();
            Map<String, String> params = new HashMap<>();
            params.put("source", title);
            params.put("author", author);
            params.put("title", content);
            params.put("content", url);
            Map<String, String> property = new HashMap<>();
            // The header carries both the consumer key and the access token in OAuth style, built
            // fresh for each request.
            property.put("Authorization",
                    "OAuth oauth_consumer_key=\"" + consumerKey + "\", oauth_token=\"" + token + "\"");

            HttpRequest3 request = new HttpRequest3(new HttpEventListener2() {

                @Override
                public void onHttpEvent(int msgid, Object obj) {
                    // 5: request succeeded, 11: request failed
                    switch (msgid) {
                        case 5:
                            if (listener != null) {
                                listener.onSuccess(new Bundle());
                            }
                            break;

                        case 11:
                            if (obj != null && obj instanceof ErrStatusData) {
                                ErrStatusData errorStatusData = (ErrStatusData) obj;
                                // Only status 500 is parsed for an API error number; any other
                                // status falls through to onFail(false).
                                if (errorStatusData.code == 500) {
                                    int error_code = parseErrorCode(errorStatusData.msg);
                                    // these API error codes call for a new authorization
                                    if (listener != null && (error_code == 207
                                            || error_code == 1001)) {
                                        listener.onFail(true);
                                        // Returning skips the generic onFail(false) below, so the
                                        // listener gets a single callback per response.
                                        return;
                                    }
                                }
                            }

                            if (listener != null) {
                                listener.onFail(false);
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
            request.post(CREATE_NOTE_URL, property, params);
        } else {
            // A missing or expired token is reported as needing authorization without touching the
            // network.
            if (listener != null) {
                listener.onFail(true);
            }
        }
    }

    public void fetchUserInfo() {
        String token;
        if (authToken == null || !authToken.isValid()) {
            if (listener != null) {
                listener.onFail(true);
            }
            return;
        }

        token = authToken.getToken();
        Map<String, String> params = new HashMap<>();
        // Unlike createNote, the token travels as a query parameter rather than an Authorization
        // header, and only error 207 is treated as needing reauthorization.
        params.put("oauth_token", token);
        HttpRequest3 request = new HttpRequest3(new HttpEventListener2() {

            @Override
            public void onHttpEvent(int msgid, Object obj) {
                // 5: request succeeded, 11: request failed
                switch (msgid) {
                    case 5:
                        if (listener != null) {
                            listener.onSuccess(new Bundle());
                        }
                        break;

                    case 11:
                        if (obj != null && obj instanceof ErrStatusData) {
                            ErrStatusData errorStatusData = (ErrStatusData) obj;
                            if (errorStatusData.code == 500
                                    && parseErrorCode(errorStatusData.msg) == 207) {
                                if (listener != null) {
                                    listener.onFail(true);
                                }
                                return;
                            }
                        }

                        if (listener != null) {
                            listener.onFail(false);
                        }

                        break;

                    default:
                        break;
                }
            }
        });
        request.get(USER_URL, params);
    }

    /**
     * Expects a JSON object with an integer error field, so a body like {"error":207} returns 207.
     * Malformed JSON or a missing field throws JSONException, which is logged and yields 0, a
     * value neither caller treats as needing authorization.
     */
    public int parseErrorCode(String errorJson) {
        int errorCode = 0;
        try {
            JSONObject json = new JSONObject(errorJson);
            errorCode = json.getInt("error");
            LOG.E("Youdao", "Youdao API error:" + errorCode + ",msg:" + json.optString("message"));
        } catch (JSONException e) {
            LOG.E("Youdao", "Youdao API error:" + errorJson);
        }
        return errorCode;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Replacing the token affects only calls made afterwards, since each request reads the token
     * when it is built.
     */
    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }
}
