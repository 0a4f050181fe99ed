/*
 * Creates plugin objects by name, caches them, and opens the search page. createPlugin returns a
 * cached instance when one exists; otherwise it picks a class by name and stores the result. Each
 * launch method puts jumpSource into a Bundle and passes it to PageRouter with the search plugin's
 * URL.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

import app.plugin.dict.DictPlugin;
import app.plugin.dict.PluginChecker;
import app.plugin.dict.PluginBase;

import app.page.PageRouter;

public class PluginFactory {
    /**
     * Static map from name to plugin, so each name keeps one instance while the class is loaded.
     */
    public volatile static ArrayMap<String, AbsPlugin> pluginCache = new ArrayMap<>();

    public static AbsPlugin createPlugin(String pluginName) {
        AbsPlugin plugin = null;
        try {
            plugin = pluginCache.get(pluginName);
            if (plugin != null) {
                return plugin;
            }
            // "plugin_tts" gives PluginChecker, "plugin_dict2" gives DictPlugin, and any other
            // name, including "pluginweb_pub_search", gives PluginBase.
            if ("plugin_tts".equals(pluginName)) {
                plugin = new PluginChecker(pluginName);
            } else if ("plugin_dict2".equals(pluginName)) {
                plugin = new DictPlugin(pluginName);
            } else {
                plugin = new PluginBase(pluginName);
            }
            pluginCache.put(pluginName, plugin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plugin;
    }

    public static void launchSearchPlugin(Context context, int jumpSource) {
        // Uses an empty search key.
        launchSearchPlugin(context, "", jumpSource);
    }

    public static void launchSearchPlugin(Context context, String key, int jumpSource) {
        Bundle bundle = new Bundle();
        bundle.putInt("jumpSource", jumpSource);
        bundle.putString("search_key", key);
        // Ignores the context argument; the current activity from APP is cast to ActivityBase
        // instead.
        PageRouter.openUrl((ActivityBase) APP.getCurrActivity(), PageRouter.buildPluginUrl("pluginweb_pub_search"), bundle);
    }

    public static void launchSearchPlugin(Context context, Bundle arg, int jumpSource) {
        openSearchPlugin(context, arg, jumpSource);
    }

    public static void openSearchPlugin(Context context, Bundle arg, int jumpSource) {
        // Replaces a null bundle; a bundle that is passed in is modified in place by adding
        // jumpSource.
        if (null == arg) {
            arg = new Bundle();
        }
        arg.putInt("jumpSource", jumpSource);
        PageRouter.openUrl((Activity) context, PageRouter.buildPluginUrl("pluginweb_pub_search"), arg);
    }
}
