/*
 * Classifies the active connection into an integer code. The codes are 0 for no usable network, 4
 * for Wi-Fi, 5–22 for mobile connections split by APN name and by 2G, 3G or LTE, and 23 when
 * nothing can be determined. getNetworkType first tries the preferred APN's user column, which
 * only recognises the ct prefixes, then falls back to the lowercased extra info of the active
 * network. is3gOrAboveNetwork and isLteNetwork read the TelephonyManager radio type to pick the
 * generation. getNetworkDiagnoseName maps each code to an entry of the diagnose_net_type string
 * array.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

/**
 * 网络相关的类
 * 
 */
public class NetworkUtil {	
	 
    public static final String MARKER_R = "r";
    
    /**
     * The CT_* values are matched as prefixes of the APN user column. The CM_*, THREE_G_* and
     * UNI_* values are matched for exact equality against the lowercased network extra info.
     */
    public final static String CT_WAP = "ctwap";
    public final static String CT_NET = "ctnet";
    public final static String CM_WAP = "cmwap";
    public final static String CM_NET = "cmnet";
    public final static String THREE_G_NET = "3gnet";
    public final static String THREE_G_WAP = "3gwap";
    public final static String UNI_WAP = "uniwap";
    public final static String UNI_NET = "uninet";
    
    /** no available network */
    public static final int NET_CODE_0 = 0;
    public static final int NET_CODE_1 = 1;
    public static final int NET_CODE_2 = 2;
    public static final int NET_CODE_3 = 3;
    /** WiFi */
    public static final int NET_CODE_4 = 4;
    /** 4g -> ctwap */
    public static final int NET_CODE_5 = 5;
    /** 4g -> ctnet */
    public static final int NET_CODE_6 = 6;
    /** 3g -> ctwap */
    public static final int NET_CODE_7 = 7;
    /** 3g -> ctnet */
    public static final int NET_CODE_8 = 8;
    /** 2g -> ctwap */
    public static final int NET_CODE_9 = 9;
    /** 2g -> ctnet */
    public static final int NET_CODE_10 = 10;
    /** 4g -> cmwap */
    public static final int NET_CODE_11 = 11;
    /** 4g -> cmnet */
    public static final int NET_CODE_12 = 12;
    /** 3g -> cmwap */
    public static final int NET_CODE_13 = 13;
    /** 3g -> cmnet */
    public static final int NET_CODE_14 = 14;
    /** 2g -> cmwap */
    public static final int NET_CODE_15 = 15;
    /** 2g -> cmnet */
    public static final int NET_CODE_16 = 16;
    /** 4g -> 3gwap / uniwap */
    public static final int NET_CODE_17 = 17;
    /** 4g -> 3gnet / uninet */
    public static final int NET_CODE_18 = 18;
    /** 3g -> 3gwap / uniwap */
    public static final int NET_CODE_19 = 19;
    /** 3g -> 3gnet / uninet */
    public static final int NET_CODE_20 = 20;
    /** 2g -> 3gwap / uniwap */
    public static final int NET_CODE_21 = 21;
    /** 2g -> 3gnet / uninet */
    public static final int NET_CODE_22 = 22;
    
    /** unknown network type */
    public static final int NET_CODE_23 = 23;

    /**
     * Content URI of the preferred APN row; getNetworkType reads its "user" column.
     */
    public static Uri PREFER_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    /**
     * 获取网络状态
     * 
     * @param mContext
     * @return 返回当前网络状态的类型
     */
    public static int getNetworkType(final Context mContext) {
        // A null context gives 23, unlike an inactive network, which gives 0.
        if (mContext == null) {
            return NET_CODE_23;
        }
        int rtn = NET_CODE_23;// 没有状态
        ConnectivityManager connectivityManager = (ConnectivityManager)mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager also yields 23.
        if (connectivityManager == null) {
            return rtn;
        }
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null or unavailable active network yields 0. Active types other than Wi-Fi and mobile
        // keep 23.
        if (networkInfo != null && networkInfo.isAvailable()) {
            int mNetworkType = networkInfo.getType();
            if (mNetworkType == ConnectivityManager.TYPE_WIFI) {
                // WIFI
                rtn = NET_CODE_4;
            } else if (mNetworkType == ConnectivityManager.TYPE_MOBILE) {
                // The 3G check runs once for both lookups. isLteNetwork is consulted only when
                // this is true, because LTE is one of the types counted as 3G or above.
                boolean threeGOrAbove = is3gOrAboveNetwork(mContext);
                Cursor c = null;
                try {
                    // An empty cursor or a missing "user" column makes getString throw. The catch
                    // below then falls through to the extra-info lookup.
                    c = mContext.getContentResolver().query(PREFER_APN_URI, null, null, null, null);
                    if (c != null) {
                        c.moveToFirst();
                        String user = c.getString(c.getColumnIndex("user"));
                        if (!TextUtils.isEmpty(user)) {
                            if (user.startsWith(CT_WAP)) {
                                // A user of "ctwap..." gives 5 on LTE, 7 on another 3G-or-above
                                // type, and 9 below 3G. Returning from inside try still runs
                                // finally, so the cursor is closed.
                                return threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_5
                                        : NET_CODE_7) : NET_CODE_9; // 4g:NET_CODE_5
                            } else if (user.startsWith(CT_NET)) {
                                return threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_6
                                        : NET_CODE_8) : NET_CODE_10; // 4g:NET_CODE_6
                            }
                        }
                    }
                } catch (Exception e) {
                    // fall back to the network's extra info
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // For example, an extra info of "CMNET" on LTE lowercases to "cmnet" and gives 12.
                // A name matching none of the branches leaves the mobile result at 23.
                String netMode = networkInfo.getExtraInfo();
                if (netMode != null) {
                    netMode = netMode.toLowerCase();
                    if (netMode.equals(CM_WAP)) {
                        rtn = threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_11 : NET_CODE_13)
                                : NET_CODE_15;
                    } else if (netMode.equals(CM_NET)) {
                        rtn = threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_12 : NET_CODE_14)
                                : NET_CODE_16;
                    } else if (netMode.equals(THREE_G_NET) || netMode.equals(UNI_NET)) {
                        rtn = threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_18 : NET_CODE_20)
                                : NET_CODE_22;
                    } else if (netMode.equals(THREE_G_WAP) || netMode.equals(UNI_WAP)) {
                        rtn = threeGOrAbove ? (isLteNetwork(mContext) ? NET_CODE_17 : NET_CODE_19)
                                : NET_CODE_21;
                    }
                }
            }
        } else {
            rtn = NET_CODE_0;
        }
        return rtn;
    }

    /**
     * A null context returns null rather than a name. The array must hold at least 20 entries,
     * because index 19 is the fallback.
     */
    public static String getNetworkDiagnoseName(Context context) {
    	if (context == null) return null;
        final String[] netNameArray =
                APP.getResources().getStringArray(R.array.diagnose_net_type);
        // The indices do not follow the code order; for example, code 12 maps to index 3. Codes
        // with no case, including 0, fall through to index 19.
        switch (getNetworkType(context)) {
            case NetworkUtil.NET_CODE_4:
                return netNameArray[0]; // WiFi
            case NetworkUtil.NET_CODE_5:
                return netNameArray[12]; // 4g -> ctwap
            case NetworkUtil.NET_CODE_17:
                return netNameArray[18]; // 4g -> 3gwap / uniwap
            case NetworkUtil.NET_CODE_18:
                return netNameArray[15]; // 4g -> 3gnet / uninet
            case NetworkUtil.NET_CODE_19:
                return netNameArray[17]; // 3g -> 3gwap / uniwap
            case NetworkUtil.NET_CODE_20:
                return netNameArray[14]; // 3g -> 3gnet / uninet
            case NetworkUtil.NET_CODE_21:
                return netNameArray[16]; // 2g -> 3gwap / uniwap
            case NetworkUtil.NET_CODE_22:
                return netNameArray[13]; // 2g -> 3gnet / uninet
            case NetworkUtil.NET_CODE_6:
                return netNameArray[9]; // 4g -> ctnet
            case NetworkUtil.NET_CODE_7:
                return netNameArray[11]; // 3g -> ctwap
            case NetworkUtil.NET_CODE_8:
                return netNameArray[8]; // 3g -> ctnet
            case NetworkUtil.NET_CODE_9:
                return netNameArray[10]; // 2g -> ctwap
            case NetworkUtil.NET_CODE_10:
                return netNameArray[7]; // 2g -> ctnet
            case NetworkUtil.NET_CODE_11:
                return netNameArray[6]; // 4g -> cmwap
            case NetworkUtil.NET_CODE_12:
                return netNameArray[3]; // 4g -> cmnet
            case NetworkUtil.NET_CODE_13:
                return netNameArray[5]; // 3g -> cmwap
            case NetworkUtil.NET_CODE_14:
                return netNameArray[2]; // 3g -> cmnet
            case NetworkUtil.NET_CODE_15:
                return netNameArray[4]; // 2g -> cmwap
            case NetworkUtil.NET_CODE_16:
                return netNameArray[1]; // 2g -> cmnet
            
            case NetworkUtil.NET_CODE_23: // unknown network type
                return netNameArray[19];
        }
        return netNameArray[19];
    }
    
    /**
     * Only NETWORK_TYPE_LTE counts. Any exception, such as a missing permission, gives false.
     */
    public static boolean isLteNetwork(Context context) {
    	if (context == null) return false;
    	try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return false;
            return tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean is3gOrAboveNetwork(Context context) {
    	if (context == null) return false;
    	try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return false;
            // 参考类 TelephonyManager
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return true;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return false;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
        return false;
    }
    
	/**
	 * 获取是否有网络连接
	 */
	public static boolean isAnyNetworkConnected() {
		ConnectivityManager cm =(ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm==null)
			return false;

		// Unlike getNetworkType, this checks every network, not only the active one. Any entry in
		// the CONNECTED state is enough.
		NetworkInfo[] info = cm.getAllNetworkInfo();
		if (info != null && info.length>0) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState()==NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

    public static boolean isWifiNetwork(Context context) {
        // True only when getNetworkType classifies the connection as Wi-Fi (code 4).
        return getNetworkType(context) == NET_CODE_4;
    }    
}
