/*
 * Static helpers that collect app, device, SIM and account attributes for analytics reporting and
 * format them for sending. buildClientData returns them as an ArrayMap and buildPublicParams as a
 * JSONObject, both reading the Context from EventTracker. signParams and buildClientSign hash
 * values with MD5, and buildQueryString joins a map into an encoded query string. Shared static
 * state lives in cacheDir and simSerial, which keep earlier lookups, and several methods write
 * flags, counters or the session id to SPHelperTemp. toDateInt and getCacheDirPath feed the expiry
 * check and default directory of CacheUploadTask.
 */
package analysis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.ArrayMap;

import com.ta.utdid2.device.UTDevice;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import app.logger.BEventConstants;
import event.EventTracker;
import privacy.PrivacyDialogHelper;

public final class ClientDataHelper {

    /**
     * Every member is static, so any attempt to instantiate fails.
     */
    public ClientDataHelper() {
        throw new AssertionError();
    }

    /** 状态常量 */
    public static final int STATE_NONE  = 0x00;
    public static final int STATE_ONE   = 0x01;
    public static final int STATE_TWO   = 0x02;
    public static final int STATE_THREE = 0x03;

    /**
     * A setting of -1 accepts every network type; otherwise it is a comma list compared
     * case-insensitively with Device.getNetType() as text, e.g. "1,3" with type 3 gives true.
     */
    public static boolean isDeviceInList(){
        if(AnalysisConstants.ALLOWED_NET_TYPES.equals("-1")){
            return true;
        }
        String deviceState = String.valueOf(Device.getNetType());
        String[] stateArray = AnalysisConstants.ALLOWED_NET_TYPES.split(",");
        int count = null == stateArray ? 0 : stateArray.length;
        boolean isOnList = false;
        // split yields no elements only when the setting holds nothing but commas; the whole
        // setting is then compared instead.
        if(count == 0){
            isOnList = AnalysisConstants.ALLOWED_NET_TYPES.equalsIgnoreCase(deviceState);
        }else{
            for(int i=0; i<count; i++){
                if(stateArray[i].equalsIgnoreCase(deviceState)){
                    isOnList = true;
                    break;
                }
            }
        }
        return isOnList;
    }

    /**
     * 按key值排序成签名所需的格式
     */
    public static String signParams(Map<String, String> params, String reverseKey){
        StringBuilder sb = new StringBuilder();
        List<String> keyList = new ArrayList<>(params.keySet());
        Collections.sort(keyList);
        for (String key : keyList) {
            String value;
            if (TextUtils.isEmpty(key) || (value = params.get(key)) == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            //翻转处理
            if(key.equals(reverseKey)){
                value = new StringBuffer(value).reverse().toString();
            }
            sb.append(value);
        }
        String signStr = MD5.getMD5(sb.toString());
        return signStr;
    }

    /**
     * 生成session_id
     */
    @SuppressLint("DefaultLocale")
    public static String generateSessionId(Context context) {
        String sessionId = null;
        try {
            sessionId = "";
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR) % 100;
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            long ct = System.currentTimeMillis();
            Random rm = new Random(ct);
            int r = Math.abs(rm.nextInt());
            // Keeps the last six decimal digits, and %06d pads shorter values, e.g. 4321 becomes
            // 004321.
            int milli = r % 1000000;
            sessionId = String.format("%02d%02d%02d%02d%02d%02d%06d", year, month, day, hour, minute, second, milli);
            String account = Account.getInstance().getUserName();
            sessionId = account + "_" + sessionId;
            sessionId = MD5.getMD5(sessionId);
            LOG.d("sessionId::" + sessionId);
        } catch (Exception e) {
            sessionId = "unknown";
            LOG.e("generateSession::" + e);
        } finally {
            // The finally block stores whatever value was reached, including unknown after a
            // failure, under session_id.
            SPHelperTemp.getInstance().setString("session_id", sessionId);
        }
        return sessionId;
    }


    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo;
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            return (String) pm.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e("Could not get app name");
        }
        return "";
    }

    /**
     * 收集客户端数据
     */
    public static ArrayMap<String, String> buildClientData(){
        // Every lookup here dereferences the Context from EventTracker, so that Context has to be
        // set before this is called.
        String packageName = getPackageName(EventTracker.getContext());
        int versionCode = getVersionCode(EventTracker.getContext());
        String versionName = getVersionName(EventTracker.getContext());
        String resolution = getResolution(EventTracker.getContext());

        String imei = getImei(EventTracker.getContext());
        // A missing IMEI increments the imei_count_key counter and clears imei_key, while a
        // present one sets imei_key, so the store holds both the latest outcome and how many calls
        // lacked an IMEI.
        if(TextUtils.isEmpty(imei)){
            int count = SPHelperTemp.getInstance().getInt("imei_count_key", STATE_NONE);
            SPHelperTemp.getInstance().setInt("imei_count_key", ++count);
            SPHelperTemp.getInstance().setBoolean("imei_key", false);
        }else{
            SPHelperTemp.getInstance().setBoolean("imei_key", true);
        }
        String destoryID = getDeviceId(EventTracker.getContext());
        String simName = getSimType(EventTracker.getContext());
        String simNum = getSimSerial(EventTracker.getContext());

        int netType = DeviceInfor.getNetAndApnType(EventTracker.getContext());
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("type", "clientData");
        params.put("package_name", packageName);
        // app_version carries Device.APP_UPDATE_VERSION, while version_code and version_name come
        // from the installed package info.
        params.put("app_version", Device.APP_UPDATE_VERSION);
        params.put("device_id", destoryID);
        params.put("user_id", Account.getInstance().getUserName());
        params.put("rgt", "7");
        params.put("channel_id", Device.channel);
        params.put("channel_id2", "");
        params.put("channel_inner", "");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("app_platform", "501657");
        params.put("resolution", resolution);
        params.put("network", netType + "");
        params.put("version_code", versionCode + "");
        params.put("version_name", versionName);
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_brand", Build.BRAND);
        params.put("device_model", Build.MODEL);
        params.put("imei",imei);
        //增加sim运营商与卡数量信息
        params.put("phone_apn", simName);
        // getSimSerial can return null when the telephony service reports no serial; that is sent
        // as an empty string.
        if (null == simNum) {
            simNum = "";
        }
        params.put("sim_num", simNum);
        params.put("phone_num", "");
        params.put("topic", BEventConstants.TOPIC);
        return params;
    }

    /**
     * Hashes the concatenation of Device.APP_UPDATE_VERSION, the channel, the installed version
     * code and the user name, taking the UserName value from SPHelper when the account has none;
     * returns an empty string if anything throws.
     */
    public static String buildClientSign(Context context){
        try {
            String packageName = Device.APP_UPDATE_VERSION;
            String channelId = Device.channel;
            int versionCode = getVersionCode(context);
            String userName = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(userName)) {
                userName = SPHelper.getInstance().getString("UserName", "");
            }
            String sign = packageName + channelId + versionCode + userName;
            String md5Str = MD5.getMD5(sign);
            return md5Str;
        } catch (Exception e) {
            LOG.e("Could not get clientdata sign");
        }
        return "";
    }

    /**
     * The UTDevice id is URL-encoded; any exception yields an empty string.
     */
    public static String getDeviceId(Context context){
        try {
            return Util.urlEncode(UTDevice.getUtdid(context));
        } catch (Exception e) {
            LOG.e("Could not get device id");
        }
        return "";
    }

    /**
     * 公共参数
     */
    public static JSONObject buildPublicParams(){
            // version_code and version_num are fixed literals here, unlike buildClientData, which
            // reads them from package info. On a JSONException the object is returned with only
            // the keys added before the failure.
            JSONObject jsonObj = new JSONObject();
            try {
                String pkg = DeviceInfor.getApkPackageName();
                jsonObj.put("app_package", pkg);
                jsonObj.put("app_platform", "501657");
                String channelId = Device.channel;
                jsonObj.put("channel_id", channelId);
                jsonObj.put("inner_version", Device.APP_UPDATE_VERSION);
                jsonObj.put("version_code", String.valueOf(21201));
                jsonObj.put("version_num", "2.12.1");

                String rom = DeviceInfor.getRomId();
                jsonObj.put("oper_sys_rom", rom);
                String sys = DeviceInfor.mAndroidVersion;
                jsonObj.put("oper_sys_ver", sys);
                String imei = DeviceInfor.getOriginIMEI();
                jsonObj.put("imei", imei);
                String deviceID = getDeviceId(EventTracker.getContext());
                jsonObj.put("device", deviceID);
                String model = getDeviceModel();
                jsonObj.put("model", model);
                String osType = "android";
                jsonObj.put("os_type", osType);

                String rms = getResolution(EventTracker.getContext());
                jsonObj.put("screen_size", rms);
                // Both SIM values depend on privacy consent: without it sim_type is 2 and sim_num
                // is empty.
                String simName = getSimType(EventTracker.getContext());
                jsonObj.put("sim_type", simName);
                String simNum = getSimSerial(EventTracker.getContext());
                jsonObj.put("sim_num", simNum);
            } catch (JSONException e) {
                LOG.E("UserCenter", "generateJsonObjForPublicParams fail::" + e);
            }
        return jsonObj;
    }

    public static String getImei(Context context){
        return DeviceInfor.getIMEI();
    }

    public static String cacheDir;
    public static String getCacheDirPath() {
        // The result is kept in a static field. If both lookups throw, the value from the previous
        // call is returned, which may be null. The internal cache directory is tried when the
        // external lookup throws or returns null.
        try {
            File externalCacheDir = EventTracker.getContext().getExternalCacheDir();
            // Concatenating a File with a String uses the File's path, giving the cache directory
            // followed by .mob_analysis; the directory itself is not created here.
            cacheDir  = (externalCacheDir != null ? externalCacheDir : EventTracker.getContext().getCacheDir()) + File.separator + ".mob_analysis";
        } catch (Throwable e) {
            LOG.e("getExternalCacheDir fail", e);
            try {
                cacheDir  = EventTracker.getContext().getCacheDir() + File.separator + ".mob_analysis";
            } catch (Exception e1) {
                LOG.e("getCacheDir fail", e);
            }
        }

        return cacheDir;
    }

    /**
     * Fills DeviceInfor's shared brand and model fields from Build when they are empty, so later
     * readers of those fields see the same values, and returns them joined by a space.
     */
    public static String getDeviceModel() {
        if (TextUtils.isEmpty(DeviceInfor.mBrand)) {
            DeviceInfor.mBrand = Build.BRAND;
        }
        if (TextUtils.isEmpty(DeviceInfor.mModelNumber)) {
            DeviceInfor.mModelNumber = Build.MODEL;
        }
        return DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber;
    }

    public static String getPackageName(Context context){
        return context.getPackageName();
    }

    /**
     * The longer side comes first so rotation does not change the result, e.g. a screen 1080 wide
     * and 2340 tall gives 2340x1080.
     */
    public static String getResolution(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int realWidth = 0;
        int realHeight = 0;
        DisplayMetrics outMetrics = new DisplayMetrics();
        try {
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(outMetrics);
            realWidth = outMetrics.widthPixels;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            realHeight = outMetrics.heightPixels;
            // getRealMetrics is reached by reflection and gives the full display size; if any step
            // throws, the catch formats the getMetrics values instead, and a null window manager
            // ends up as 0x0.
            Class c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, displayMetrics);
            // 区分横竖版，需要算最大值
            realWidth = displayMetrics.widthPixels;
            realHeight = displayMetrics.heightPixels;
            return String.format(Locale.US, "%dx%d", Math.max(realWidth, realHeight), Math.min(realWidth, realHeight));
        } catch (Exception e) {
            return String.format(Locale.US, "%dx%d", Math.max(outMetrics.widthPixels, outMetrics.heightPixels), Math.min(outMetrics.widthPixels, outMetrics.heightPixels));
        }
    }

    /**
     * Cached serial: a null result is not cached, so the service is queried again on the next
     * call, while an exception caches an empty string.
     */
    public static String simSerial;

    public static String getSimSerial(Context context) {
        // The consent check comes before the cache, so a cached serial is withheld while consent
        // is missing.
        if (!PrivacyDialogHelper.isAgreed()) {
            return "";
        }
        String result;
        if (simSerial != null) {
            return simSerial;
        }
        try {
            result = "";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getSimSerialNumber();
        } catch (Exception e) {
            result = "";
            LOG.e("Could not get Sim netCode:", e);
        }
        simSerial = result;
        return result;
    }

    public static String getSimType(Context context){
        // 2 is returned without consent, when the service is missing, when the SIM is not ready,
        // or when the operator code is empty.
        String simCode = "2";
        try {
            //在首次弹框时，不让上报sim值
            if (!PrivacyDialogHelper.isAgreed()) {
                return "2";
            }
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    simCode = telManager.getSimOperator();
                    if (simCode != null && simCode.length() > 0) {
                        // The listed operator codes are grouped into 0, 1 and 3; any other
                        // non-empty operator code is returned unchanged.
                        if (simCode.equals("46000") || simCode.equals("46002")
                                || simCode.equals("46007")) {
                            simCode = "0";
                        } else if (simCode.equals("46001")) {
                            simCode = "1";
                        } else if (simCode.equals("46003") || simCode.equals("46005")
                                || simCode.equals("46011")) {
                            simCode = "3";
                        }
                    } else {
                        simCode = "2";
                    }
                } else {
                    simCode = "2";
                }
            } else {
                simCode = "2";
            }
        } catch (Exception e) {
            // After an exception, whatever simCode held at that point is returned.
            LOG.e("Could not get Sim netCode:", e);
        }
        return simCode;
    }

    /**
     * -1 selects the current time and any other value is epoch millis, so 0 means the epoch, not
     * now. The eight-digit yyyyMMdd text in the device time zone is parsed as an int, so later
     * days give larger numbers.
     */
    public static int toDateInt(long timeInMillis) {
        Date date;
        if (timeInMillis == -1) {
            date = new Date();
        } else {
            date = new Date(timeInMillis);
        }
        return Integer.parseInt(DateFormat.format("yyyyMMdd", date).toString());
    }

    /**
     * 构建参数
     */
    public static String buildQueryString(Map<String, String> params) {
        // Entries follow the map's iteration order, unlike signParams. Keys are written raw and
        // values go through the single-argument URLEncoder.encode, which uses the platform default
        // charset; for example, {a=x y} gives a=x+y.
        StringBuilder queryStringBUilder = new StringBuilder(10);
        queryStringBUilder.setLength(0);
        for (Map.Entry<String, String> param : params.entrySet()) {

            if (param == null) {
                continue;
            }

            String key = param.getKey();
            String value = param.getValue();
            if (!TextUtils.isEmpty(key) && value != null) {
                queryStringBUilder.append(param.getKey() + "=" + URLEncoder.encode(param.getValue())
                        + "&");
            }

        }
        String string = queryStringBUilder.toString();
        if (string.length() < 1)
            return "";

        // Drops the trailing ampersand; an empty builder has already returned an empty string
        // above.
        String sign = string.substring(0, string.length() - 1);
        return sign;
    }

    /**
     * 获取程序的版本号
     */
    public static Integer getVersionCode(Context context) {
        // Returns -1 when the package info cannot be read.
        int versionCode;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            LOG.e("Could not get versionCode:", e);
            versionCode = -1;
        }
        return versionCode;
    }

    /**
     * 获取程序的版本名
     */
    public static String getVersionName(Context context) {
        // Returns an empty string when the package info cannot be read.
        String name;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            name = pi.versionName;
        } catch (Exception e) {
            LOG.e("Could not get versionName:", e);
            name = "";
        }
        return name;
    }
}
