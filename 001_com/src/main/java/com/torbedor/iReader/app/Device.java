/*
 * Exposes app-wide channel and device values as statics: the channel id and channel config are
 * read once through ChannelHelper when the class initialises, so IreaderApplication.getInstance()
 * must already be set by then. Network type and URL lookups are passed straight through to
 * DeviceInfor. reloadChannel re-initialises DeviceInfor and re-reads the channel id, but leaves
 * channelConfig as first loaded.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import apkchannel.ChannelInfo;
import apkchannel.ChannelHelper;

import java.util.Map;

public class Device {
    public static final String appKey = "501657";

    /**
     * Computed on first use of Device, before channelConfig below, in declaration order.
     */
    public static String channel = getChannel();
    public static Map<String, String> channelConfig = getChannelConfig();
    public static String APP_UPDATE_VERSION = "12120157";

    public static String getApkPackageName() {
        return DeviceInfor.getApkPackageName();
    }

    public static String getChannel() {
        String ci = ChannelHelper.getChannelId(IreaderApplication.getInstance());
        // Null and empty ids both fall back to this fixed default, so channel is never empty.
        if (TextUtils.isEmpty(ci)) {
            ci = "107166";
        }
        return ci;
    }

    public static Map<String, String> getChannelConfig() {
        ChannelInfo channelInfo = ChannelHelper.getChannelInfo(IreaderApplication.getInstance());
        if (channelInfo != null) {
            return channelInfo.getConfig();
        }
        // Null when no ChannelInfo is found, so channelConfig can be null and callers must check
        // it.
        return null;
    }

    public static int getNetType() {
        return DeviceInfor.getNetTypeImmediately(IreaderApplication.getInstance());
    }

    public static int getNetTypeOf(Context context) {
        return DeviceInfor.getNetTypeImmediately(context);
    }

    public static String getChannelName() {
        return channel;
    }

    public static String getAppUpdateVersion() {
        return APP_UPDATE_VERSION;
    }

    public static String getUrl() {
        return DeviceInfor.getURL(APP.getAppContext());
    }

    public static String getUrlOf(Context context) {
        return DeviceInfor.getURL(context);
    }

    /**
     * Takes up the current network type as the last known one (DeviceInfor.getLastNetType).
     */
    public static void refreshState() {
        DeviceInfor.setNetType(getNetType());
    }

    public static void reloadChannel() {
        DeviceInfor.init(APP.getAppContext());
        try {
            // Any failure here, a missing package included, is caught and printed, leaving channel
            // at its earlier value; DeviceInfor.init has already run by then.
            ApplicationInfo ai = APP.getAppContext().getPackageManager().getApplicationInfo(APP.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                channel = getChannel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
