package com.torbedor.iReader.plugin.dync;

import android.os.Bundle;

/**
 * Target of a plugin URL as the config plugin resolves it: plugin id and least version, page name,
 * extra field and the page's arguments. mIsInstalled is filled by PageRouter.
 */
public class PluginHolder {
    public String mPluginId;
    public double mPluginVersion;
    public String mPageName;
    public String mExtra;
    public Bundle bundle;
    public boolean mIsInstalled;
}
