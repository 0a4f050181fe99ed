package com.torbedor.iReader.plugin.config;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.config.plugin.BookDetailPlugin;
import com.torbedor.iReader.plugin.config.plugin.BookStorePlugin;
import com.torbedor.iReader.plugin.config.plugin.MinePlugin;
import com.torbedor.iReader.plugin.config.plugin.Plugin;
import com.torbedor.iReader.plugin.dync.PluginHolder;

import java.util.ArrayList;

/**
 * Entry of the config plugin, which the app reaches by reflection (PageRouter, PluginUpdater):
 * which plugin page a URL opens, and which plugins are kept up to date.
 */
public class PluginConfig {

    public static final String PLUGIN_SCHEME = "plugin";

    public static final Plugin[] PLUGINS = {new BookStorePlugin(), new BookDetailPlugin(), new MinePlugin()};

    /**
     * The first registered plugin that matches the URL gives the target; else a
     * plugin://&lt;pluginId&gt;/&lt;page&gt; URL names it directly, its query going into the
     * bundle. Null when the URL opens no plugin page.
     */
    public static PluginHolder queryPluginFromUrl(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        for (Plugin plugin : PLUGINS) {
            try {
                int target = plugin.match(url, uri, bundle);
                if (target > 0) {
                    return plugin.getHolder(url, uri, bundle, target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!PLUGIN_SCHEME.equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        PluginHolder holder = new PluginHolder();
        holder.mPluginId = uri.getHost();
        String page = uri.getPath();
        holder.mPageName = page != null && page.startsWith("/") ? page.substring(1) : page;
        holder.bundle = bundle;
        Plugin.addtUrlParams2Bundle(url, holder.bundle);
        return holder;
    }

    /**
     * Ids of the registered plugins that update themselves.
     */
    public static ArrayList<String> getForceUpdatePlugins() {
        ArrayList<String> ids = new ArrayList<>();
        for (Plugin plugin : PLUGINS) {
            if (plugin.autoDownload()) {
                ids.add(plugin.getName());
            }
        }
        return ids;
    }
}
