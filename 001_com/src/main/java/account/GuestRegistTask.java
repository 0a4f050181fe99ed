/*
 * Registers the device as a guest account: it sends channel, version and device model to the
 * account registration URL and, on a code 0 reply carrying a user name and zyeid, switches Account
 * to that identity. A static timestamp throttles calls so successive requests start at least two
 * minutes apart, across all instances. The response listener hands replies to parseRegistResponse,
 * where accountCallback can veto the switch before Account changes.
 */
package account;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;

import app.util.StringUtil;
import net.jalvovia.HttpEventListener2;
import net.jalvovia.HttpRequest3;

import java.util.Map;

import org.json.JSONObject;

/**
 * 游客注册任务。
 * <p>
 * 调用游客注册接口，获取游客身份信息后写入 Account。
 * </p>
 * <p>
 * 内置 2 分钟间隔防抖：连续调用时，若距离上次请求不足 <b>2 分钟</b>，直接忽略本次请求，
 * 避免短时间内重复注册。
 * </p>
 */
public class GuestRegistTask extends AccountTaskBase {
    /**
     * 游客注册间隔时间（毫秒）：连续调用时，若距离上次请求不足此时间则忽略。
     */
    public static final int REGIST_INTERVAL_MS = 2 * 60 * 1000;

    /**
     * 最近一次发起游客注册的时间戳（毫秒）。
     */
    public static long lastRegistTime = 0;

    public HttpRequest3 registTask;

    /**
     * Stores the server code in resultCode first, so it reflects the reply even when the body is
     * unusable. Returns true only after Account.setUser; a non-zero code, an empty userName or
     * zyeid, a veto, or a JSON error all return false and leave Account unchanged.
     */
    private boolean parseRegistResponse(String responseStr) {
        try {
            JSONObject obj = new JSONObject(responseStr);
            resultCode = obj.getInt("code");

            if (resultCode == 0) {
                JSONObject body = obj.getJSONObject("body");

                String userName = body.optString("userName", "");
                String zyeid = body.optString("zyeid", "");
                String flowerName = body.optString("flowerName", "");

                if (!StringUtil.isEmpty(userName) && !StringUtil.isEmpty(zyeid)) {
                    SPHelper.getInstance().setString("unloginFlowerName", flowerName);

                    if (accountCallback != null) {
                        // Passes the current and the incoming user names; a false result stops the
                        // switch, though unloginFlowerName has already been saved.
                        boolean result = accountCallback.onBeforeAccountChange(Account.getInstance().getUserName(), userName);
                        if (!result) {
                            return false;
                        }
                    }

                    Account.getInstance().setUser(userName, zyeid);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 请求游客注册。
     * <p>
     * 若距离上次调用不足 2 分钟，则直接返回不发起请求。否则触发游客注册网络请求。
     * </p>
     */
    public void requestRegist() {
        long currentTime = System.currentTimeMillis();
        // Math.abs makes a clock set back count too: with lastRegistTime 100000, a call at 160000
        // or at 40000 differs by 60000, under 120000, and is ignored.
        if (Math.abs((currentTime - lastRegistTime)) < REGIST_INTERVAL_MS) {
            return;
        }
        // Recorded before the request is sent, so a failed request still blocks retries for two
        // minutes.
        lastRegistTime = currentTime;

        reset();

        registTask = new HttpRequest3(new HttpEventListener2() {
            @Override
            public void onHttpEvent(int id, Object param) {
                // 5：收到响应；0：请求失败
                switch (id) {
                    case 5:
                        if (!isActive()) return;
                        String responseStr = (String) param;
                        parseRegistResponse(responseStr);
                        break;
                    case 0:
                        if (!isActive()) return;
                        break;
                }
            }
        });

        Map<String, String> getMap = buildRegistParams();
        String url = URL.appendURLParamNoSign(URL.URL_ACCOUNT_REGIST);
        registTask.sendRequest(url, getMap);
    }

    /**
     * 构建游客注册参数
     */
    private Map<String, String> buildRegistParams() {
        ArrayMap<String, String> getMap = new ArrayMap<>();
        getMap.put("channelId", Device.channel);
        getMap.put("versionId", Device.APP_UPDATE_VERSION);
        getMap.put("device", DeviceInfor.mModelNumber);

        putSignature(getMap);

        return getMap;
    }

    public GuestRegistTask() {
    }
}
