/*
 * Thin wrappers over TelephonyManager that report device, SIM and network details. A single
 * manager is fetched from the first context passed in and kept in a static field shared by every
 * wrapper. Each wrapper returns 0, an empty string or false when that manager is null. getImei
 * ignores its context and delegates to DeviceInfor.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

public class TelephonyUtils {
    /**
     * Once this is set, the context argument of later calls is no longer used to find a manager.
     */
    public static TelephonyManager telephonyManager;

    public static final String getImei(Context context) {
        return DeviceInfor.getIMEI();
    }

    public static final int getNetworkType(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        int networkType;
        if (manager == null) {
            networkType = 0;
        } else {
            networkType = manager.getNetworkType();
        }
        // Every call logs the network type before returning it.
        LOG.I("LOG", "type:" + networkType);
        return networkType;
    }

    public static final String getLine1Number(Context context) {
        String number = "";
        TelephonyManager manager = getTelephonyManager(context);
        if (manager != null) {
            try {
                // Any Throwable, such as a SecurityException without phone permission, leaves the
                // result empty. A number that starts with "0" is also replaced by an empty string.
                if (!TextUtils.isEmpty(manager.getLine1Number())) {
                    String line1Number = manager.getLine1Number();
                    if (!line1Number.startsWith("0")) {
                        number = line1Number;
                    }
                }
            } catch (Throwable e) {
            }
        }
        return number;
    }

    public static final int getPhoneType(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        if (manager == null) {
            return 0;
        }
        return manager.getPhoneType();
    }

    public static final String getSimOperator(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? "" : manager.getSimOperator();
    }

    public static final String getSimOperatorName(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? "" : manager.getSimOperatorName();
    }

    public static final String getSimSerialNumber(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? "" : manager.getSimSerialNumber();
    }

    public static final int getSimState(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        if (manager == null) {
            return 0;
        }
        return manager.getSimState();
    }

    public static final String getReadySimOperator(Context context) {
        // The operator is reported only when the SIM state is ready; otherwise the result is an
        // empty string.
        return isSimReady(context) ? getSimOperator(context) : "";
    }

    public static final String getSubscriberId(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager == null ? "" : manager.getSubscriberId();
    }

    // SIM state 1 is TelephonyManager.SIM_STATE_ABSENT
    public static final boolean isSimAbsent(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager != null && manager.getSimState() == 1;
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        if (telephonyManager == null) {
            synchronized (TelephonyUtils.class) {
                // "phone" is the Context.TELEPHONY_SERVICE name. A null result leaves the field
                // null, so the next call tries the lookup again.
                telephonyManager = (TelephonyManager) context.getSystemService("phone");
            }
        }
        return telephonyManager;
    }

    // SIM state 5 is TelephonyManager.SIM_STATE_READY
    public static final boolean isSimReady(Context context) {
        TelephonyManager manager = getTelephonyManager(context);
        return manager != null && manager.getSimState() == 5;
    }
}
