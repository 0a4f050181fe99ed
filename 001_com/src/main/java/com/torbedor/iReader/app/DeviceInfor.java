/*
 * Collects device, screen, SIM and network facts into static fields and turns them into the common
 * request parameters the app sends with its calls. init() runs the collectors once, in a fixed
 * order, then builds and caches the query string in url. getBaseParams and setURL emit the same
 * p-keys from that shared static state. Identifier reads that touch privacy only run after
 * PrivacyDialogHelper.isAgreed(). Network state is encoded as a packed integer that parserNetType
 * later unpacks into the NET_* constants.
 */
package com.torbedor.iReader.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import privacy.PrivacyDialogHelper;

import app.reader.util.OaidFetcher;
import app.reader.util.ChecksumCodec;
import app.permission.PermissionUtils;
import app.util.PackageUtils;
import app.util.InfoBarMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

public class DeviceInfor {
    /**
     * Query string cached by getCachedUrl. It is built only while empty, so values captured at
     * first build, such as the p21 network code, stay as they were until setURL runs again.
     */
    public static String url;
    public static String apkPackageName;
    public static String androidId;
    public static String mModelNumber; // 设备型号
    public static String mBrand; // 设备品牌
    public static int mReserved;
    public static String mAndroidVersion; // 系统版本
    public static int mSDKVersion; // 系统SDK版本

    public static String buildDisplay; // 系统信息
    public static String appName; // App_appname
    public static int appVersionCode;
    public static String deviceId;
    public static String lcdType; // 分辨率类型
    /**
     * After initDisplayMetrics these hold the short and long side in pixels, whatever the
     * orientation, so screenWidth is never larger than screenHeight.
     */
    public static int screenWidth;
    public static int screenHeight;

    public static int networkType;
    public static int screenInch;
    public static float screenInchF;
    public static float densityDpiY;
    public static String simType;
    public static String subscriberId;
    public static String simSerialNumber;
    /**
     * Set by init even when one of its steps threw. init still reruns while either screen
     * dimension is 0.
     */
    public static boolean initialized;
    public static String oaid;
    /**
     * Starts empty rather than null so the TextUtils.isEmpty checks in getDeviceId fall through to
     * fetching it.
     */
    public static String utdid = "";
    public static String romId = "";
    /**
     * Raw code from getNetTypeImmediately as stored by setNetType. It stays -1 until init stores
     * one.
     */
    public static int lastNetType = -1;
    public static ScreenType mScreenType;

    /**
     * Doubles as the default settings key returned by getDeviceInfo and as the global setting read
     * in hasHWNavigationBar.
     */
    public static final String NAVIGATIONBAR_IS_MIN = "navigationbar_is_min";
    public static final String NAV_BAR_HEIGHT_RES_NAME = "navigation_bar_height";

    /**
     * Coarse device class derived from the rounded diagonal in inches.
     */
    public enum ScreenType {
        PHONE, // 手机
        PAD, // 平板
        TV; // 电视

        /**
         * Any value outside 1..14 lands in TV, including 0 or a negative value from failed
         * metrics. For example 6 gives PHONE, 10 gives PAD and 0 gives TV.
         */
        public static ScreenType fromScreenInch(int screenInch) {
            if (screenInch > 0 && screenInch <= 7) {
                return PHONE;
            } else if (screenInch > 7 && screenInch < 15) {
                return PAD;
            } else {
                return TV;
            }
        }
    }

    /**
     * Size bucket returned by getScreenInch. Diagonals of 8 inches and above all map to TEN.
     */
    public enum ScreenInch {
        THREE,
        FOUR,
        FIVE,
        SIX,
        SEVEN,
        TEN
    }

    public static String setOaid(String oaid) {
        DeviceInfor.oaid = oaid;
        return oaid;
    }


    /**
     * Maps both a null context and the -1 "no network" code to NET_FAILED (99). This keeps the
     * value non-negative when it becomes the low two digits packed by getNetAndApnType.
     */
    public static int getNetTypeSafe(Context context) {
        if (context == null) {
            return NET_FAILED;
        } else {
            int net_type = getNetTypeImmediately(context);
            if (net_type == NET_UNKNOW) {
                net_type = NET_FAILED;
            }
            return net_type;
        }
    }

    /**
     * 移动网络类型与制式联合编码
     *
     * @param context Context
     * @return 移动网络类型与制式联合编码
     */
    public static int getMobileNetworkCode(Context context) {
        // Returns 0 for a null context, a failed or null TelephonyManager lookup, or an unknown
        // network type.
        int ret = 0;
        if (context == null)
            return ret;
        TelephonyManager tm;
        int type;
        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            type = tm.getNetworkType();
            if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                return 0;
            }
        } catch (Throwable e) {
            return ret;
        }
        // 网络大类通过隐藏方法getNetworkClass获取，失败时按0处理
        try {
            // getNetworkClass is not public API and is reached by reflection. If it fails, ret
            // stays 0 and only the type survives in the code.
            Class<?> clazz = tm.getClass();
            Method method = clazz.getDeclaredMethod("getNetworkClass", int.class);
            ret = (Integer) method.invoke(tm, type);
        } catch (Exception e) {
        }
        // Packs class and type as class*100+type. For example, class 3 with type 13 gives 313.
        ret = ret * 100 + type;
        return ret;
    }

    /**
     * Copies the build fields once. DISPLAY is cut to 32 characters to bound its length.
     */
    public static void initBuildInfo() {

        mBrand = Build.BRAND;
        mModelNumber = Build.MODEL;

        mAndroidVersion = Build.VERSION.RELEASE;
        buildDisplay = Build.DISPLAY;
        if (buildDisplay != null) {
            if (buildDisplay.length() > 32) {
                buildDisplay = buildDisplay.substring(0, 32);
            }
        }
        mSDKVersion = Build.VERSION.SDK_INT;

    }


    /**
     * Returns 0 for a null context instead of throwing.
     */
    public static final float displayDensity(Context context) {

        if (context == null)
            return 0;

        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Fills screenWidth and screenHeight, densityDpiY, the inch values, mScreenType and lcdType,
     * in that order, from the application's resources.
     */
    public static void initDisplayMetrics() {
        DisplayMetrics dm = IreaderApplication.getInstance().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;

        //ydpi获取错误时取densityDpi
        if (dm.ydpi > dm.densityDpi * 4 / 5 && dm.ydpi < dm.densityDpi * 6 / 5) {
            densityDpiY = dm.ydpi;
        } else {
            densityDpiY = dm.densityDpi;
        }

        //sqrt((pow(w,2) + pow(h,2)))/densityDpi
        screenInchF = (float) (Math.sqrt((Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2))) / densityDpiY);
        screenInch = Math.round(screenInchF);
        LOG.E("LOG", "initDisplayMetrics ScreenInch:" + screenInch + "," + screenInchF + " mScreenWidth:" + screenWidth + " mScreenHeight:" + screenHeight);
        mScreenType = ScreenType.fromScreenInch(screenInch);
        // lcdType is assigned from getLCDType, which only computes a value while lcdType is null.
        lcdType = getLCDType();
    }


    /**
     * Lazily measures on first use and returns the short side, independent of orientation.
     * Contrast the Context overload, which reports the current orientation's width.
     */
    public static int DisplayWidth() {
        if (screenWidth == 0)
            initDisplayMetrics();
        return screenWidth;
    }

    public static int DisplayHeight() {
        if (screenHeight == 0)
            initDisplayMetrics();
        return screenHeight;
    }

    /**
     * Reads the default display's current metrics, so the value swaps with rotation. The context
     * must be non-null.
     */
    public static int DisplayWidth(Context activity) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int DisplayHeight(Context activity) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * 初始化渠道信息
     */
    @SuppressWarnings("rawtypes")
    public static void initChannel() {
        // Without privacy consent romId keeps its previous value, which is "" by default.
        if (!PrivacyDialogHelper.isAgreed()) return;
        try {
            // 读取系统变量
            Class clz = Class.forName("android.os.SystemProperties");
            Method method = clz.getDeclaredMethod("get", String.class);
            romId = (String) method.invoke(clz, "ro.ireader.channel");
        } catch (Exception e) {
            romId = "";
        }
    }

    /**
     * Gathers the OAID, app name, screen metrics, SIM operator, identifiers and network type. A
     * null context leaves all of them untouched.
     */
    public static void initDeviceInfo(Context context) {

        if (context == null) {
            return;
        }
        // OAID collection needs consent and API 26 or higher, and is skipped when the manufacturer
        // name contains a particular substring.
        if (PrivacyDialogHelper.isAgreed() && !Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OaidFetcher fetcher = new OaidFetcher(new OaidFetcher.OaidCallback() {
                @Override
                public void onOaidReceived(@NonNull String oaid) {
                    if (!TextUtils.isEmpty(oaid)) {
                        setOaid(oaid);
                        SPHelperTemp.getInstance().setString("KEY_OAID", oaid);
                    }
                }
            });
            fetcher.fetchDeviceIds(context);
            // The cache is read right after starting the fetch. If the callback has not fired yet,
            // oaid holds whatever an earlier run stored, or "".
            oaid = SPHelperTemp.getInstance().getString("KEY_OAID", "");//then read from cache
        }
        appName = getAPPName(context);
        android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        }
        initDisplayMetrics();

        // "2" matches SIM_INVALID and stays the value when no SIM is ready or consent is missing.
        simType = "2";
        TelephonyManager telManager = null;
        try {
            telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            // A failed service lookup ends collection early, so networkType is not updated in that
            // case.
            return;
        }

        if (PrivacyDialogHelper.isAgreed()) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
            }

            if (telManager == null) {
                return;
            }
            // Known operator codes collapse into simType "0", "1" or "3". Any other non-empty
            // operator code is stored verbatim.
            if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String providersName = telManager.getSimOperator();
                if (providersName.length() > 0) {
                    if (providersName.equals("46000") || providersName.equals("46002") || providersName.equals("46007")) {
                        simType = "0";// 中国移动卡
                    } else if (providersName.equals("46001")) {
                        simType = "1";// 中国联通卡
                    } else if (providersName.equals("46003") || providersName.equals("46005") || providersName.equals("46011")) {
                        simType = "3";// 中国电信卡
                    } else {
                        simType = providersName;
                    }
                }
            }
            // The IMEI, subscriber and SIM serial reads happen only with READ_PHONE_STATE granted.
            // A blank first-slot id retries slot 1.
            if (PermissionUtils.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                try {
                    deviceId = telManager.getDeviceId();
                    if (TextUtils.isEmpty(deviceId)) {
                        deviceId = telManager.getDeviceId(1);// sim2
                    }
                } catch (Throwable e) {
                }
                subscriberId = telManager.getSubscriberId();
                simSerialNumber = telManager.getSimSerialNumber();

                // The id and SIM serial are trimmed so that whitespace does not change what
                // getDeviceId and shiftDigits produce.
                deviceId = deviceId != null ? deviceId.trim() : deviceId;
                simSerialNumber = simSerialNumber != null ? simSerialNumber.trim() : simSerialNumber;
            }
        }
        // Stores the raw TelephonyManager network type, which is a different code space from
        // getNetTypeImmediately.
        networkType = telManager.getNetworkType();
    }

    /**
     * Cached once non-empty, as "ireader_" followed by the package version name.
     */
    public static String getAPPName(Context context) {
        if (!TextUtils.isEmpty(appName)) {
            return appName;
        }
        appName = "ireader_" + PackageUtils.getAppVersionName(context);

        return appName;
    }

    public static String getApkPackageName() {
        return apkPackageName;
    }

    /**
     * 取得客户端应用版本号
     */
    public static int getAppVersionCode(Context context) {
        // Cached only when positive, so a 0 result is looked up again on every call.
        if (appVersionCode > 0) {
            return appVersionCode;
        }

        String pack_id = PackageUtils.getAppPackageName(context);
        appVersionCode = PackageUtils.getVersionCode(context, pack_id);
        return appVersionCode;
    }

    /**
     * Produces the same p-keys and values as setURL, without "pc". Entries from channelConfig are
     * added last and replace any earlier key with the same name.
     */
    public static ArrayMap<String, String> getBaseParams(Context context) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("p2", Device.channel);
        params.put("p3", Device.APP_UPDATE_VERSION);
        params.put("p4", "501657");
        params.put("p5", TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType);
        // p6 carries the SIM serial passed through shiftDigits, and p7 carries the
        // checksum-encoded device id, the same value getIMEI returns.
        params.put("p6", shiftDigits(simSerialNumber));
        params.put("p7", ChecksumCodec.encode(getDeviceId()));
        params.put("p9", simType);
        params.put("p12", romId);
        params.put("p16", urlEncode(mModelNumber));
        params.put("p21", getNetAndApnType(context) + "");
        params.put("p22", urlEncode(mAndroidVersion));
        params.put("p25", getAppVersionCode(context) + "");
        params.put("p26", mSDKVersion + "");
        if (Device.channelConfig != null && Device.channelConfig.size() > 0) {
            Set<String> keys = Device.channelConfig.keySet();
            if (keys != null) {
                for (String key : keys) {
                    params.put(key, Device.channelConfig.get(key));
                }
            }
        }
        return params;
    }


    public static float getDensityDpiY() {
        return densityDpiY;
    }

    /**
     * Checks deviceId, then oaid, then androidId, then the cached utdid. Only when all are empty
     * does it fetch a utdid, URL-encode it and keep it, so later calls reuse it.
     */
    public static String getDeviceId()
    {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        } else if (!TextUtils.isEmpty(oaid)) {//优先oaid
            return oaid;
        } else if (!TextUtils.isEmpty(androidId)) {//其次androidId，再次utdid
            return androidId;
        } else if (!TextUtils.isEmpty(utdid)) {
            return utdid;
        } else {
            try {
                utdid = Util.urlEncode(UTDevice.getUtdid(APP.getAppContext()));
                return utdid;
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        }
        // Reached only when the utdid fetch throws. This fixed placeholder is returned, and p7 is
        // derived from it.
        return "ffffffffffffffffffffffff";
    }

    /**
     * Chooses the settings key that navigationGestureEnabled reads, depending on Build.BRAND
     * compared case-insensitively. An empty or unlisted brand gets NAVIGATIONBAR_IS_MIN.
     */
    public static String getDeviceInfo() {
        String BRAND = Build.BRAND;
        String navigationBarIsMin = NAVIGATIONBAR_IS_MIN;
        if (TextUtils.isEmpty(BRAND)) {
            return navigationBarIsMin;
        } else if (BRAND.equalsIgnoreCase("HUAWEI")) {
            return navigationBarIsMin;
        } else if (BRAND.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (BRAND.equalsIgnoreCase("Meizu")) {
            return "force_fsg_nav_bar";
        }else if (BRAND.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (BRAND.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else if (BRAND.equalsIgnoreCase("GIONEE")) {
            return "gesture_replace_navigation_bar";
        } else if (BRAND.equalsIgnoreCase("OnePlus")) {
            return "oneplus_fullscreen_gesture_type";
        }
        return navigationBarIsMin;
    }

    /**
     * Same value as the p7 parameter. Both go through ChecksumCodec.encode(getDeviceId()), so
     * changing one side means changing the other.
     */
    public static String getIMEI() {
        return ChecksumCodec.encode(getDeviceId());
    }


    /**
     * Looks up a framework "android" dimen by name and returns 0 when the resource does not exist.
     */
    public static int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Output codes of parserNetType. NET_NONE is not among the values it returns.
     */
    public static final int NET_NONE = 0;

    public static final int NET_WIFI = 1;

    public static final int NET_2G = 2;

    public static final int NET_3G = 3;

    public static final int NET_4G = 4;

    /**
     * Integer counterparts of the simType strings "0" to "3" set in initDeviceInfo.
     */
    public static final int SIM_MOBILE = 0;

    public static final int SIM_UNICOM = 1;

    public static final int SIM_INVALID = 2;
    public static final int SIM_TELECOM = 3;

    public static final int SIM_DEFAULT = 0;

    /**
     * NET_UNKNOW is what getNetTypeImmediately reports for no network. NET_FAILED is the 99 marker
     * that getNetTypeSafe substitutes, and parserNetType treats it as an error.
     */
    public static final int NET_UNKNOW = -1;

    public static final int NET_FAILED = 99;

    public static final int NET_BASE = 100;

    /**
     * Computes once and caches in lcdType, measuring the screen first if no size is known yet.
     */
    public static String getLCDType() {
        if (lcdType == null) {
            if (screenWidth == 0 || screenHeight == 0) {
                DisplayMetrics dm = IreaderApplication.getInstance().getResources().getDisplayMetrics();
                screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
                screenHeight = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
            }

            // Buckets by pixel count. 540*960 = 518,400 is exactly on the limit and gives "12".
            // 720*1280 = 921,600 gives "16". 1080*2340 = 2,527,200 gives "19".
            int productScreen = screenWidth * screenHeight;

            if (productScreen <= 640 * 480) {
                lcdType = "10";
            } else if (productScreen <= 960 * 540) {
                lcdType = "12";
            } else if (productScreen <= 1280 * 800) {
                lcdType = "16";
            } else {
                lcdType = "19";
            }
        }

        return lcdType;
    }

    /**
     * The context is only null-checked. The result is whatever setNetType last stored.
     */
    public static int getLastNetType(Context context) {
        if (context == null)
            return -1;
        return lastNetType;
    }


    /**
     * Returns the first non-loopback address whose text has no ':', which means an IPv4 address,
     * scanning interfaces in enumeration order. Returns null if there is none or on
     * SocketException.
     */
    public static InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
            while (en_netInterface.hasMoreElements()) {// 遍历所有的网络接口
                NetworkInterface ni = en_netInterface.nextElement();// 得到每一个网络接口绑定的所有ip
                Enumeration<InetAddress> en_ip = ni.getInetAddresses();
                while (en_ip.hasMoreElements()) {
                    ip = en_ip.nextElement();
                    // A rejected address resets ip to null so that an interface with no match does
                    // not return its last candidate.
                    if (!ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1)
                        break;
                    else
                        ip = null;
                }
                if (ip != null)
                    return ip;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 获取本地mac地址
     */
    public static String getLocalMacAddress() {
        // Without consent this returns a fixed marker string and touches neither the network nor
        // storage.
        if (!PrivacyDialogHelper.isAgreed()) return "unknown-not-allow-privacy";
        String mac = "";
        try {
            NetworkInterface ne = NetworkInterface.getByInetAddress(getLocalInetAddress());
            byte[] buf = ne.getHardwareAddress();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < buf.length; i++) {
                if (i != 0)
                    sb.append(':');
                // Each byte is masked to 0..255 and padded to two hex digits; `0 + s` is string
                // concatenation. Bytes 0x0A and 0xFF become "0A:FF" after upper-casing.
                String s = Integer.toHexString(buf[i] & 0xFF);
                sb.append(s.length() == 1 ? 0 + s : s);
            }
            mac = sb.toString().toUpperCase();
            if (!TextUtils.isEmpty(mac)) {
                SPHelper.getInstance().setString("wlan_mac_address", mac);
            }
        } catch (Throwable e) {
        }
        // Any failure, including a null address or a null hardware address, leaves mac empty. In
        // that case the last value saved in SPHelper is returned, or "".
        if (TextUtils.isEmpty(mac)) {
            mac = SPHelper.getInstance().getString("wlan_mac_address", "");
        }
        return mac;
    }

    /**
     * 获取虚拟按键的高度
     */
    public static int getNavigationBarHeight(Activity activity) {
        // Returns 0 for a null activity. In multi-window mode it trusts the framework dimen.
        // Otherwise it uses either the EMUI/system-bar dimen path or the real-versus-usable
        // display difference.
        if (activity == null) {
            return 0;
        }
        if (APP.isInMultiWindowMode) {
            return getNavigationBarHeightNew(activity);
        }
        int result = 0;
        // On this path the height is the framework dimen, and only when hasHWNavigationBar reports
        // the bar as not minimized; otherwise it stays 0.
        if ((isEMUI() || InfoBarMetrics.usesSystemNavigationBar()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Resources res = activity.getResources();
            if (hasHWNavigationBar(activity))
                result = getInternalDimensionSize(res, NAV_BAR_HEIGHT_RES_NAME);
        } else {
            // With gestures replacing the bar there is no bar height, so 0 is returned.
            if (navigationGestureEnabled(activity))
                return result;
            //获取屏幕的高度
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) return 0;
            final int heighta = display.getHeight();
            int widtha = display.getWidth();

            DisplayMetrics dm = new DisplayMetrics();
            @SuppressWarnings("rawtypes")
            Class clazz;
            try {
                clazz = Class.forName("android.view.Display");
                @SuppressWarnings("unchecked")
                Method method = clazz.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, dm);
                // Measures along the long axis. For example, a real height of 2340 and a usable
                // height of 2214 give 126. A reflection failure yields 0.
                if (heighta > widtha) {
                    result = dm.heightPixels - heighta;
                } else {
                    result = dm.widthPixels - widtha;
                }

            } catch (Exception e) {
                LOG.E("log", e.getMessage());
                return 0;
            }
        }
        return result;
    }

    /**
     * Portrait uses navigation_bar_height and landscape uses navigation_bar_width. Unlike
     * getInternalDimensionSize, there is no guard for a missing resource id.
     */
    public static int getNavigationBarHeightNew(Activity activity) {
        Display display = (activity.getWindowManager()).getDefaultDisplay();
        final int heighta = display.getHeight();
        int widtha = display.getWidth();

        int navigationBarHeight;
        if (heighta > widtha) {
            navigationBarHeight = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        } else {
            navigationBarHeight = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("navigation_bar_width", "dimen", "android"));
        }
        return navigationBarHeight;
    }

    /**
     * 联网情况
     */
    public static int getNetAndApnType(Context context) {
        // Packs the mobile code*100 and the APN code. For example, 313*100 + 1 = 31301, which
        // parserNetType unpacks. An unexpected throw yields 99.
        int result = 0;
        try {
            int code = getMobileNetworkCode(context) * 100;
            int type = getNetTypeSafe(context);
            result = code + type;
        } catch (Throwable t) {
            result = NET_FAILED;
        }
        return result;
    }

    /**
     * Same as getNetTypeImmediately, apart from the explicit null guard.
     */
    public static int getNetType(Context context) {
        if (context == null)
            return -1;
        return getNetTypeImmediately(context);
    }

    /**
     * 获取最新的网络状态
     */
    public static int getNetTypeImmediately(Context context) {
        return getNetTypeImmediately(context, null);
    }

    /**
     * 获取网络状态
     */
    public static int getNetTypeImmediately(Context context, NetworkInfo netInfo) {
        // Codes: 3 for Wi-Fi, an APN-derived code for mobile, 1 for other connected types and -1
        // for none. A caller-supplied NetworkInfo replaces the active-network lookup.
        if (context == null)
            return -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo;
        if (netInfo != null) {
            netinfo = netInfo;
        } else {
            try {
                netinfo = connectivityManager.getActiveNetworkInfo();
            } catch (Throwable t) {
                t.printStackTrace();
                // When the active-network lookup throws, the result is 1, the same as a plain
                // mobile connection.
                return 1;
            }
        }
        if (netinfo == null) {
            return -1;
        }
        if (netinfo.getState() == NetworkInfo.State.CONNECTED) {
            if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 3; // WIFI
            } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String typeName = netinfo.getExtraInfo();
                // The APN name is compared in lower case. An empty name, or any name not in the
                // table, gives 1.
                if (TextUtils.isEmpty(typeName)) {
                    return 1;
                }
                typeName = typeName.toLowerCase();
                if (typeName.equals("cmwap")) {
                    return 0;
                } else if (typeName.equals("cmnet")) {
                    return 1;
                } else if (typeName.equals("3gwap")) {
                    return 4;
                } else if (typeName.equals("3gnet")) {
                    return 5;
                } else if (typeName.equals("uniwap")) {
                    return 2;
                } else if (typeName.equals("uninet")) {
                    return 8;
                } else if (typeName.equals("ctwap")) {
                    return 9;
                } else if (typeName.equals("ctnet") || typeName.equals("#777")) {
                    return 10;
                } else if (typeName.equals("ctlte")) {
                    return 11;
                }
                return 1;
            }
            return 1;
        }

        // When the active entry is not connected, any connected mobile entry triggers the same APN
        // table. The name is read from netinfo, and the table here has no "ctlte" case.
        NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
        if (netInfos == null) {
            return -1;
        }
        int length = netInfos.length;
        for (int i = 0; i < length; i++) {
            if (netInfos[i].getState() == NetworkInfo.State.CONNECTED && netInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                String typeName = netinfo.getExtraInfo();
                if (TextUtils.isEmpty(typeName)) {
                    return 1;
                }
                typeName = typeName.toLowerCase();
                if (typeName.equals("cmwap")) {
                    return 0;
                } else if (typeName.equals("cmnet")) {
                    return 1;
                } else if (typeName.equals("3gwap")) {
                    return 4;
                } else if (typeName.equals("3gnet")) {
                    return 5;
                } else if (typeName.equals("uniwap")) {
                    return 2;
                } else if (typeName.equals("uninet")) {
                    return 8;
                } else if (typeName.equals("ctwap")) {
                    return 9;
                } else if (typeName.equals("ctnet") || typeName.equals("#777")) {
                    return 10;
                }
                return 1;
            }
        }
        return -1;
    }


    /**
     * Returns the same encoded id as getIMEI.
     */
    public static String getOriginIMEI() {
        return getIMEI();
    }

    /**
     * 获取手机分辨率
     */
    public static String getResolution() {
        // Needs a current activity, otherwise the default label is returned. It uses the real
        // metrics including system bars, so the result follows orientation, for example
        // "1080*2340".
        String sResolution = "未知";
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (APP.getCurrActivity() != null) {
            APP.getCurrActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            int realWidth = displayMetrics.widthPixels;// 真实的宽度
            int realHeight = displayMetrics.heightPixels;// 真实的高度
            sResolution = realWidth + "*" + realHeight;
        }
        return sResolution;
    }

    public static String getRomId() {
        return romId;
    }

    /**
     * The first two buckets test the rounded screenInch and the rest test screenInchF. For
     * example, 4.6 inches rounds to 5, skips FOUR and then lands in FIVE through 4.6 < 6.
     */
    public static ScreenInch getScreenInch() {
        if (screenInch < 4) {//3及以内
            return ScreenInch.THREE;
        } else if (screenInch < 5) {//4
            return ScreenInch.FOUR;
        } else if (screenInchF < 6) {//5
            return ScreenInch.FIVE;
        } else if (screenInchF < 7) {//6
            return ScreenInch.SIX;
        } else if (screenInchF < 8) {//7
            return ScreenInch.SEVEN;
        } else {
            //10
            return ScreenInch.TEN;
        }
    }

    public static float getScreenInchF() {
        return screenInchF;
    }

    public static String getSimType() {
        return simType;
    }

    /**
     * SIM卡运营商类型
     */
    public static String getSimTypeParsed() {
        // Only the codes "0", "1" and "3" get operator labels. "2" and any verbatim operator code
        // give the unknown label. A null simType throws from the switch.
        switch (simType) {
            case "1":
                return "联通";
            case "3":
                return "电信";
            case "0":
                return "移动";
            default:
                return "未知";
        }
    }

    /**
     * Returns "" for null.
     */
    public static String shiftDigits(String imsi) {
        if (imsi == null) {
            return "";
        }
        int len = imsi.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char ch = imsi.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // Adds 17 to each ASCII digit, so '0' becomes 'A' and '9' becomes 'J'. Every other
                // character is copied unchanged, for example "0123" becomes "ABCD".
                ch += 17;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Synchronized wrapper, so concurrent first calls do not build the query string twice.
     */
    public static synchronized String getURL(Context context) {
        return getCachedUrl(context);
    }


    /**
     * Builds the string only while url is empty and then returns the cached one.
     */
    public static String getCachedUrl(Context context) {
        if (TextUtils.isEmpty(url)) {
            setURL(context);
        }
        return url;
    }

    /**
     * Reports true when the context is null or the API is below 17. Otherwise the bar counts as
     * present unless the global "navigationbar_is_min" setting is nonzero, and a missing setting
     * reads as 0.
     */
    public static boolean hasHWNavigationBar(Context context) {
        if (context == null)
            return true;
        if (Build.VERSION.SDK_INT < 17)
            return true;
        return Settings.Global.getInt(context.getContentResolver(),
                "navigationbar_is_min", 0) == 0;
    }

    /**
     * Compares the usable display size with the real size obtained by reflection. A reflection
     * failure counts as having a bar.
     */
    public static boolean hasNavigationBar(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display == null)
            return false;
        int height = display.getHeight();
        int width = display.getWidth();
        // 使用Display.getRealSize(outSize)获取全尺寸
        try {
            Method method = Display.class.getMethod("getRealSize", Point.class);
            Point realSize = new Point();
            method.setAccessible(true);
            method.invoke(display, realSize);
            int realWidth = realSize.x;
            int realHeight = realSize.y;
            // In portrait only the height difference matters. In landscape a difference on either
            // axis counts.
            if (height > width) {
                return realHeight != height;
            } else {
                return realWidth != width || realHeight != height;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Runs the collectors at most once per successful measurement. The URL is built last because
     * it reads fields that initChannel and initDeviceInfo fill, such as romId, simType and
     * deviceId.
     */
    public static synchronized void init(Context context) {
        try {
            if (initialized && screenWidth != 0 && screenHeight != 0) {
                return;
            } else {
                apkPackageName = context.getPackageName();
                if (TextUtils.isEmpty(apkPackageName))
                    apkPackageName = "";
                initBuildInfo();
                initDeviceInfo(context);
                getAPPName(context);
                getAppVersionCode(context);
                initChannel();
                setNetType(getNetTypeImmediately(context));
                getCachedUrl(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even after an exception. The guard above still lets a later call retry if the screen
        // size was never measured.
        initialized = true;
    }

    /**
     * Returns false below API 19 or in landscape. It returns true when the real height exceeds the
     * usable height, a null display was reported, or reflection fails.
     */
    public static boolean isCanImmersive(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 19) {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display == null)
                return true;
            int height = display.getHeight();
            int width = display.getWidth();
            // 取设备宽高
            try {
                Method method = Display.class.getMethod("getRealSize", Point.class);
                Point realSize = new Point();
                method.setAccessible(true);
                method.invoke(display, realSize);
                int realHeight = realSize.y;
                if (height <= width)
                    return false;
                boolean gidbarShow = false;
                try {
                    // A detected bar is remembered in SPHelperTemp as HAS_NAVIGATIONBAR. Once
                    // stored as true it short-circuits this view lookup on later calls.
                    gidbarShow = SPHelperTemp.getInstance().getBoolean("HAS_NAVIGATIONBAR", false);
                    if (!gidbarShow) {
                        gidbarShow = APP.getCurrActivity().getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground) != null;
                        if (gidbarShow)
                            SPHelperTemp.getInstance().setBoolean("HAS_NAVIGATIONBAR", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Equal heights mean no space is reserved, so the answer falls back to whether a
                // navigation bar background view exists.
                if (realHeight == height) {
                    return gidbarShow;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Looks for the presence of a vendor property in /system/build.prop. Any read or parse failure
     * gives false.
     */
    public static boolean isEMUI() {
        boolean ret = false;
        try {
            final Properties properties = new Properties();
            properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            ret = properties.getProperty("ro.build.hw_emui_api_level", null) != null;
        } catch (Exception e) {
        }
        return ret;
    }

    // 判断机器内存情况
    public static boolean isLowMemory(Context context) {
        long totalMemory = Runtime.getRuntime().maxMemory();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Compares the screen pixel count times 28 with half the heap limit. For example,
        // 1080*2340*28 = 70,761,600 bytes, so low memory means maxMemory is below about 141.5
        // million bytes.
        long needNewImage = manager.getDefaultDisplay().getWidth() * manager.getDefaultDisplay().getHeight() * 7 * 4;
        return needNewImage > totalMemory / 2;
    }

    /**
     * False for a missing service, a SIM that is not ready, or any exception.
     */
    public static boolean isSimReady(Context context) {
        boolean iRet = false;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY)
                iRet = false;
            else
                iRet = true;
        } catch (Throwable t) {

        }
        return iRet;
    }

    /**
     * True for large and xlarge screen layouts according to the configuration, independent of the
     * inch estimate above.
     */
    public static boolean isTabletDevice() {

        return (APP.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

    }

    /**
     * Reads the brand-specific key from getDeviceInfo, first as a Global setting and then, if that
     * gives 0, as a System setting. Any nonzero value means gestures are on, and it always returns
     * false below API 17.
     */
    @SuppressWarnings("deprecation")
    public static boolean navigationGestureEnabled(Context context) {
        int val = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val = Settings.Global.getInt(context.getContentResolver(), getDeviceInfo(), 0);
            if (val == 0)
                val = Settings.System.getInt(context.getContentResolver(), getDeviceInfo(), 0);
        }
        return val != 0;
    }

    public static int parserNetType() {
        int netAndApnType = DeviceInfor.getNetAndApnType(APP.getAppContext());

        // Unpacks getNetAndApnType's value. For example, 31301 gives apnBearer 1, netType 13 and
        // netWork 3, which is NET_4G.
        int apnBearer = netAndApnType % 100;

        int netType = (netAndApnType / 100) % 100; // 详细的网络制式[1:GPRS;2:EDGE;3:UMTS;4:CDMA;5:EVDO_0;6:EVDO_A;7:1xRTT;8:HSDPA;9:HSUPA;10:HSPA]
        int netWork = (netAndApnType / (100 * 100)) % 100; // 网络大类：1为2G，2为3G，3为4G

        // The checks run in this order: the failure marker, then Wi-Fi, then the network class,
        // then the raw type, then the APN code.
        if (apnBearer == 99) {
            // 异常
            return NET_UNKNOW;
        } else if (apnBearer == 3) {
            // WIFI
            return NET_WIFI;
        }

        // When reflection supplied a network class it decides the result, and the raw type switch
        // below is not reached.
        if (netWork == 3) {
            return NET_4G;
        } else if (netWork == 2) {
            return NET_3G;
        } else if (netWork == 1) {
            return NET_2G;
        }

        switch (netType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                // 2G网络
                return NET_2G;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                // 3G网络
                return NET_3G;
            case 13: // LTE
                // 4G移动网络
                return NET_4G;
            default:
                // Used only when the raw type is unlisted, for example 0. Then the APN code picks
                // 2G or 3G, and a leftover nonzero class and type default to 3G.
                if (apnBearer == 0 || apnBearer == 1 || apnBearer == 2) {
                    return NET_2G;
                } else if (apnBearer == 4 || apnBearer == 5) {
                    return NET_3G;
                } else if (apnBearer == 8 || apnBearer == 9 || apnBearer == 10) {
                    return NET_2G;
                } else if (netWork != 0 && netType != 0) {
                    return NET_3G;
                } else {
                    return NET_UNKNOW;
                }
        }
    }

    public static void setNetType(int netType) {
        DeviceInfor.lastNetType = netType;
    }

    /**
     * Same parameters as getBaseParams, prefixed with pc=10. Values other than p16 and p22 are
     * appended without URL encoding. A channelConfig key that repeats an earlier one appears
     * twice.
     */
    public static void setURL(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("pc=10");
        sb.append("&p2=" + Device.channel);
        sb.append("&p3=" + Device.APP_UPDATE_VERSION);
        sb.append("&p4=501657");
        sb.append("&p5=" + (TextUtils.isEmpty(lcdType) ? getLCDType() : lcdType));
        sb.append("&p6=" + shiftDigits(simSerialNumber));
        sb.append("&p7=" + ChecksumCodec.encode(getDeviceId()));
        sb.append("&p9=" + simType);
        sb.append("&p12=" + romId);
        sb.append("&p16=" + urlEncode(mModelNumber));
        sb.append("&p21=" + getNetAndApnType(context));
        sb.append("&p22=" + urlEncode(mAndroidVersion));
        sb.append("&p25=" + getAppVersionCode(context));
        sb.append("&p26=" + mSDKVersion);
        if (Device.channelConfig != null && Device.channelConfig.size() > 0) {
            Set<String> keys = Device.channelConfig.keySet();
            if (keys != null) {
                for (String key : keys) {
                    sb.append("&" + key + "=" + Device.channelConfig.get(key));
                }
            }
        }
        url = sb.toString();
    }

    /**
     * Encodes as UTF-8. For a null input the NullPointerException is swallowed and null is
     * returned unchanged.
     */
    public static String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            ;
        } catch (NullPointerException np) {
        }
        return str;
    }

}
