package com.torbedor.iReader.theme.loader;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import java.io.File;
import java.util.ArrayList;

import reader.callback.TaskCallback;
import skintheme.SkinTheme;
import themedata.ThemeItem;

/**
 * Resolves colours, drawables and flags through the current skin (APP.mITheme), falling back to
 * the app's resources (dimensions and strings come from the app's resources only), and tells the
 * attached pages when the skin changes.
 */
public class ThemeManager {

    /**
     * Theme modes of setThemeMode: the app's own resources, or a skin archive given by path.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SKIN_FILE = 4;

    private static volatile ThemeManager instance;

    public final ArrayList<OnThemeChangedListener> mListeners = new ArrayList<>();
    public int mThemeMode = MODE_DEFAULT;

    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    public void attach(OnThemeChangedListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void detach(OnThemeChangedListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Calls every attached listener; a copy is walked so listeners may detach meanwhile.
     */
    public void notifyThemeChanged(boolean isFullTheme) {
        ArrayList<OnThemeChangedListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<>(mListeners);
        }
        for (OnThemeChangedListener listener : listeners) {
            listener.onThemeChanged(isFullTheme);
        }
    }

    /**
     * Switches the skin: MODE_DEFAULT goes back to the app's resources, any other mode loads the
     * skin archive at skinPath (its folder name is the skin name). On success the attached pages
     * are re-themed before the callback's onSuccess; a skin that fails to load leaves the current
     * one in place and reports onError.
     */
    public void setThemeMode(int mode, String skinPath, TaskCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        AbsTheme theme = APP.mITheme;
        boolean success;
        if (theme == null) {
            success = false;
        } else if (mode == MODE_DEFAULT) {
            success = theme.initThemeVersion(theme.mDefualtThemeName);
        } else {
            File file = new File(skinPath);
            String name = file.getParentFile() == null ? file.getName() : file.getParentFile().getName();
            success = ((SkinTheme) theme).loadSkin(name, skinPath);
        }
        if (success) {
            mThemeMode = mode;
            notifyThemeChanged(true);
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            callback.onError();
        }
    }

    public int getColor(int resId) {
        AbsTheme theme = APP.mITheme;
        return theme == null ? getResources().getColor(resId) : theme.loadColor(resId);
    }

    public Drawable getDrawable(int resId) {
        AbsTheme theme = APP.mITheme;
        return theme == null ? getResources().getDrawable(resId) : theme.loadDrawable(resId);
    }

    public int getDimensionPixelSize(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public boolean getBoolean(int resId) {
        ThemeItem item = findItem("bool", resId);
        if (item != null) {
            return Boolean.parseBoolean(item.value);
        }
        return getResources().getBoolean(resId);
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    private ThemeItem findItem(String type, int resId) {
        AbsTheme theme = APP.mITheme;
        if (theme instanceof SkinTheme) {
            return ((SkinTheme) theme).findItem(type, resId);
        }
        return null;
    }

    private Resources getResources() {
        return APP.getAppContext().getResources();
    }
}
