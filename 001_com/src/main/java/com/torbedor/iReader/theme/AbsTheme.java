/*
 * Base class for theme implementations. It holds the app context, a shared TypedValue buffer and
 * the theme names. Its helpers inspect a resource's file path to tell nine-patch and XML drawables
 * apart and to extract the file name. Subclasses supply colour, drawable and bitmap loading plus
 * version setup, while theme add, update and delete default to no-ops.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.APP;

import themedata.ThemeItem;
import themedata.ThemeParser;

import java.util.ArrayList;

public abstract class AbsTheme implements ITheme {

    public Context mAppContext;
    /**
     * Shared by every lookup below and overwritten on each call; it must be assigned before they
     * run.
     */
    public TypedValue mTypedValue;

    /**
     * Static, so one version string is shared by all theme instances.
     */
    public static String mCurrThemeVersion = "";
    public String mDefualtThemeName;
    public String mThemeName;//当前主题名字

    public ThemeParser mParser;
    public ArrayList<ThemeItem> mThemeItems;

    public static boolean isNull(CharSequence del) {
        return del == null || del.equals("");

    }

    public BitmapFactory.Options getOption() {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // Source bitmaps are treated as 240 dpi and scaled to 160 times the screen density. At a
        // density of 3.0 the target is 480, so images are drawn at twice their pixel size.
        ops.inDensity = 240;

        ops.inTargetDensity = (int) (160 * mAppContext.getResources()
                .getDisplayMetrics().density);
        ops.inScaled = true;

        return ops;
    }

    public boolean is9PathDrawble(int id) {
        // Resolving with resolveRefs true follows references, so mTypedValue.string ends up as the
        // resource's file path, such as a name ending in .9.png.
        APP.getAppContext().getResources().getValue(id, mTypedValue, true);
        if (!isNull(mTypedValue.string)) {
            return ((String) mTypedValue.string).endsWith(".9.png");

        }
        return false;
    }

    public boolean isXmlDrawble(int id) {
        APP.getAppContext().getResources().getValue(id, mTypedValue, true);
        if (!isNull(mTypedValue.string)) {
            return ((String) mTypedValue.string).endsWith(".xml");
        }
        return false;
    }

    public String resPath(int id) {
        APP.getAppContext().getResources().getValue(id, mTypedValue, true);
        String path = "";
        if (!isNull(mTypedValue.string)) {
            path = (String) mTypedValue.string;
            // Keeps only the text after the last slash, so "res/drawable/a.png" becomes "a.png".
            // With no slash, lastIndexOf gives -1 and the whole string is kept. An unresolved path
            // yields an empty string.
            int first = path.lastIndexOf("/") + 1;
            int last = path.length();
            path = path.substring(first, last);
        }
        return path;
    }

    public abstract int loadColor(int resId);

    public abstract Drawable loadDrawable(int resId);

    public abstract Drawable theme(int resId);

    public abstract Bitmap getBitmapByNoState(int resId);

    public abstract boolean isNinePath(int resId);

    public abstract boolean isXMLDrawable(int resId);

    /**
     * Returns null by default; subclasses that load bitmaps from a path override it.
     */
    public Bitmap loadBitmap(String path, int resId) {
        return null;
    }

    public Bitmap loadBitmap160(int resId) {
        return null;
    }

    public abstract Bitmap getBitmapByNoState160(int resId);

    public abstract void initVersion(String themeversion);

    /**
     * 初始化当前主题版本
     */
    public abstract boolean initThemeVersion(String themeversion);

    @Override
    public void addThemeByThemeName(String name) {
    }

    @Override
    public void updateThemeByThemeName(String name) {
    }

    @Override
    public void deleteThemeByThemeName(String name) {
    }
}
