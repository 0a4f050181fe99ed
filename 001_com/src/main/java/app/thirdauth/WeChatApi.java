package app.thirdauth;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbedor.iReader.app.APP;

/**
 * The app's entry to the WeChat client, under the app's WeChat app id.
 */
public class WeChatApi {
    /** The mini program the app opens (its original id). */
    public static final String MINI_PROGRAM_ID = "YOUR_MINI_PROGRAM_ID";

    public static IWXAPI createApi(Context context) {
        return WXAPIFactory.createWXAPI(context, ThirdAuthManager.getAppId(context, ThirdAuthManager.PLATFORM_WEIXIN), true);
    }

    /**
     * An api registered with WeChat, as requests (pay, sign-in) need.
     */
    public static IWXAPI registerApi(Context context) {
        IWXAPI api = createApi(context);
        api.registerApp(ThirdAuthManager.getAppId(context, ThirdAuthManager.PLATFORM_WEIXIN));
        return api;
    }

    public static boolean isApiInstalled(Context context, IWXAPI api) {
        return api.isWXAppInstalled();
    }

    public static boolean isWeixinInstalled() {
        return createApi(APP.getAppContext()).isWXAppInstalled();
    }

    /**
     * Whether the installed WeChat can share to moments.
     */
    public static boolean supportsBaseApi(Context context, IWXAPI api) {
        return api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    /**
     * Whether the installed WeChat is recent enough for the app's requests.
     */
    public static boolean supportsNewApi(Context context, IWXAPI api) {
        return api.getWXAppSupportAPI() >= Build.MIN_SDK_INT;
    }

    /**
     * Opens the app's mini program at path; nothing happens when WeChat is not installed.
     */
    public static void launchMiniProgram(String path) {
        IWXAPI api = registerApi(APP.getAppContext());
        if (!api.isWXAppInstalled()) {
            APP.showToast(com.vellelor.iReaderFree.R.string.WXAppInstalled_noSpace);
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = MINI_PROGRAM_ID;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }
}
