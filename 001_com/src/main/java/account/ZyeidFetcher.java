/*
 * Fetches the zyeid for a user name and stores it in the Account singleton. requestZyeid throttles
 * calls through a static timestamp shared by every instance and posts a signed form. On a response
 * event it passes the body to saveAccount, which records the result code and saves the user only
 * on success.
 */
package account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;

import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import app.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 获取用户 zyeid
 */
public class ZyeidFetcher {
    public HttpRequest3 http;
    public static long lastRequestTime = 0;
    public static final int minIntervalMillis = 2 * 60 * 1000;
    public int errorCode;

    public static boolean parseResponse(ZyeidFetcher fetcher, String content) {
        return fetcher.saveAccount(content);
    }

    public void requestZyeid(String userName) {
        long currentTimestamp = System.currentTimeMillis();
        // Math.abs also blocks when the clock has moved backwards. Example: a call at 1,000,000 ms
        // followed by one at 1,060,000 ms differs by 60,000, which is under 120,000, so the second
        // call returns without a request.
        if (Math.abs(currentTimestamp - lastRequestTime) < minIntervalMillis) {
            return;
        }

        // The time is stamped before posting, so a failed request still blocks calls for the next
        // two minutes.
        lastRequestTime = currentTimestamp;
        this.http = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int event, Object msg) {
                switch (event) {
                    case 5: // response
                        parseResponse(ZyeidFetcher.this, (String) msg);
                        break;
                }
            }
        });

        Map<String, String> params = buildRequestParams(userName);
        this.http.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_ZYEID), params);
    }

    private Map<String, String> buildRequestParams(String userName) {
        Map<String, String> map = new ArrayMap<>();
        map.put(AccountKeys.PARAM_USER_NAME, userName);
        AccountTaskBase.putSignature(map);
        return map;
    }

    private boolean saveAccount(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // A missing code throws and returns false; a non-zero code stops here and stays in
            // errorCode.
            errorCode = json.getInt(AccountKeys.RESULT_CODE);
            if (errorCode != 0) return false;

            JSONObject body = json.getJSONObject(AccountKeys.RESULT_BODY);
            String userName = body.optString(AccountKeys.RESULT_USER_NAME, "");
            String zyeid = body.optString(AccountKeys.RESULT_ZYEID, "");
            if (StringUtil.isEmpty(userName) || StringUtil.isEmpty(zyeid)) return false;

            Account.getInstance().setUser(userName, zyeid);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
