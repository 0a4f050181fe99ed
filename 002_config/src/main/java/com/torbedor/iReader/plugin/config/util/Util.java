/*
 * Looks up and caches two version numbers: a plugin's version, read from the plugin manager's map
 * of loaded diff plugins, and the host app's version code, taken from the plugin API or else the
 * package manager. Static fields hold both results so repeated calls skip the lookups.
 */
package com.torbedor.iReader.plugin.config.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

import org.json.JSONObject;

public class Util {
	public static final int VERSION_CODE_10600 = 10600;
	private static int mVersionCode;
	private static HashMap<String, Double> sPluginVersion = new HashMap<String, Double>();
	public static double getPluginVersion(String id) {
		Double version = sPluginVersion.get(id);
		// A missing cache entry, or one that is zero or less, falls through, so a failed lookup is
		// tried again on every call.
		if (version != null && version > 0) {
			return version;
		}
		HashMap<String, Object> diffPlugs = PluginManager.getLoadedDiffPlugin();
		Object pluginInfo = diffPlugs.get(id);
		if (pluginInfo != null) {
            // A loaded entry is either the version as a Double or an object whose text is JSON
            // with a "version" field; for example, {"version":"1.2"} gives 1.2.
            if (pluginInfo instanceof Double) {
                version = (Double) pluginInfo;
            } else {
                try {
                    String info = pluginInfo.toString();
                    JSONObject json = new JSONObject(info);
                    String s = json.optString("version");
                    if (s != null) {
                        version = Double.valueOf(s);
                    }
                } catch (Throwable tr) {
                }
            }
        }
		sPluginVersion.put(id, version);
		return version == null ? 0 : version;
	}
	
	/**
	 * 获得程序的版本号
	 */
	public static int getVersionCode() {

		if (mVersionCode > 0)
			return mVersionCode;

		if (mVersionCode <= 0) {
			try {
				mVersionCode = PluginRely.getAPIVersion();
			} catch (Exception e) {
				LOG.E("iReader_log",
						"Could not get versionCode:" + e);
			}
		}

		// Used only when the plugin API threw or gave zero or less.
		if (mVersionCode <= 0) {
			Context ctx = PluginRely.getAppContext();

			try {
				PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0);
				mVersionCode = pinfo.versionCode;
			} catch (Exception e) {
				LOG.E("iReader_log",
						"Could not get versionCode:" + e);
			}
		}

		return mVersionCode;
	}
	
	public static boolean isThan10600() {
		return getVersionCode() >= VERSION_CODE_10600;
	}
}
