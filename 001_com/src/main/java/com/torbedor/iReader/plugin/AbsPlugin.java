/*
 * Base for plugins identified by an id string: subclasses supply version checks, install,
 * uninstall and readiness, while the base resolves the install path lazily and maps the id to a
 * numeric type.
 */
package com.torbedor.iReader.plugin;

import android.text.TextUtils;

public abstract class AbsPlugin {
    public static final double NO_CHECK_VERSION = 0.0;
    public String pathInfo = "";
    public String pluginId;

    /**
     * @param pluginId 插件Id
     */
    public AbsPlugin(String pluginId) {
        this.pluginId = pluginId;
    }

    /**
     * 安装目录
     */
    public String getPathInfo() {
        // Caches the path after the first non-empty lookup; if PluginUtil returns an empty path,
        // the next call looks it up again.
        if (!TextUtils.isEmpty(pathInfo)) return pathInfo;
        pathInfo = PluginUtil.getPathInfo(pluginId);
        return pathInfo;
    }

    /**
     * 插件id映射类型值
     */
    public int getType() {
        // For example "plugin_dict2" gives 3, "pluginweb_pub_search" gives 5, and any other id
        // gives -1; comparing from the literal side keeps a null id from throwing.
        if ("plugin_tts".equals(pluginId)) {
            return 2;
        } else if ("plugin_dict2".equals(pluginId)) {
            return 3;
        } else if (!TextUtils.isEmpty(pluginId) && pluginId.startsWith("pluginweb_pub_")) {
            return 5;
        }
        return -1;
    }

    /**
     * 检查版本更新
     */
    public abstract boolean hasUpdate(double version);

    /**
     * 获取当前版本号
     */
    public abstract double getCurrVersion();

    /**
     * 获取当前插件名字
     */
    public abstract String getPluginName();

    /**
     * 检查安装是否成功
     */
    public abstract boolean isInstall(double version, boolean msgNotice);

    /**
     * 安装已下载的插件包
     */
    public abstract boolean install();

    public abstract boolean uninstall();

    public abstract boolean isReady();
}
