package push;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.vellelor.iReaderFree.R;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import account.AccountTaskBase;

/**
 * The app's side of the Umeng push channel: sets the SDK up (pass-through messages are shown as
 * pushes), registers the device and reports its token together with the user and the push
 * switches to the push server, again whenever the user or a switch changes. Only runs once the
 * privacy agreement is accepted (the callers check).
 */
public class UmengPushAgent {

    public static final String TAG = "UmengPushAgent";
    public static final String KEY_DEVICE_TOKEN = "umeng_device_token";

    public static volatile boolean initialized;

    public static synchronized void onApplicationCreate(Context context) {
        if (initialized) {
            return;
        }
        PushAgent.getInstance(context).setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context ctx, UMessage message) {
                PushItem item = PushUtil.parsePushData(message.custom, null, false);
                if (item != null) {
                    PushManager.getInstance().showPushIfAllowed(ctx, item);
                }
            }
        });
        initialized = true;
    }

    public static void startPush(Context context) {
        onApplicationCreate(context);
        PushAgent.getInstance(context).register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                LOG.I(TAG, "register success: " + deviceToken);
                SPHelper.getInstance().setString(KEY_DEVICE_TOKEN, deviceToken);
                report(ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar, false);
            }

            @Override
            public void onFailure(String code, String description) {
                LOG.E(TAG, "register failed: " + code + " " + description);
            }
        });
    }

    public static String getDeviceToken() {
        return SPHelper.getInstance().getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * The user changed: the device is reported again under the new user.
     */
    public static void resetAndReport() {
        report(ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar, false);
    }

    /**
     * The calendar reminder switch changed to calendarOn: reports it, and keeps it once the server
     * took it. showResult tells the user when the report failed.
     */
    public static void reportWithCalendar(boolean calendarOn, boolean showResult) {
        report(calendarOn, showResult);
    }

    private static void report(final boolean calendarOn, final boolean showResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", getDeviceToken());
        params.put("usr", Account.getInstance().getUserName());
        params.put("channel", Device.channel);
        params.put("platform", "umeng");
        params.put("push", PushUtil.isPushEnabled() ? "1" : "0");
        params.put("calendar", calendarOn ? "1" : "0");
        AccountTaskBase.putSignature(params);
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                if (event == 0) {
                    reportFailed(showResult);
                } else if (event == 5) {
                    int code = -1;
                    try {
                        code = new JSONObject((String) data).optInt("code", -1);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    if (code != 0) {
                        reportFailed(showResult);
                        return;
                    }
                    IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ConfigMgr.getInstance().getGeneralConfig().mEnablePushCalendar != calendarOn) {
                                ConfigMgr.getInstance().getGeneralConfig().changePushCalendar(calendarOn);
                            }
                        }
                    });
                }
            }
        });
        request.post(URL.appendURLParam(URL.PUSH_CID_BIND_URL), params);
    }

    private static void reportFailed(boolean showResult) {
        LOG.E(TAG, "push report failed");
        if (showResult) {
            APP.showToast(APP.getString(R.string.network_general_error));
        }
    }
}
