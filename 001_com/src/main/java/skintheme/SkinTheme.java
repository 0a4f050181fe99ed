package skintheme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import themedata.ThemeItem;
import themedata.ThemeParser;

/**
 * A skin read from a zy.skin archive under the skin directory. The archive holds images named
 * like the app's drawable files (e.g. "bookshelf_bg.png", "titlebar_bg.9.png", drawn for 240 dpi)
 * and a values file (see {@link ThemeParser}) with colours and other values keyed by resource
 * entry name. Whatever the skin leaves out comes from the app's own resources; the default skin
 * uses the app's resources only.
 */
public class SkinTheme extends AbsTheme {

    public ZipFile mSkinFile;
    public HashMap<String, ThemeItem> mItemMap = new HashMap<>();

    public SkinTheme(String defaultThemeName, Context context) {
        mAppContext = context;
        mTypedValue = new TypedValue();
        mDefualtThemeName = defaultThemeName;
        mThemeName = defaultThemeName;
        mParser = new ThemeParser();
        mThemeItems = new ArrayList<>();
    }

    @Override
    public void initVersion(String themeversion) {
        initThemeVersion(themeversion);
    }

    /**
     * Switches to the named skin. A failed load keeps the skin in use and returns false.
     */
    @Override
    public boolean initThemeVersion(String themeversion) {
        if (isNull(themeversion) || themeversion.equals(mDefualtThemeName)) {
            useSkin(mDefualtThemeName, null, new ArrayList<ThemeItem>());
            return true;
        }
        return loadSkin(themeversion, PATH.getSkinDir() + themeversion + File.separator + CONSTANT.ZY_SKIN);
    }

    /**
     * Opens the skin archive at skinPath and makes it current under the given name.
     */
    public boolean loadSkin(String name, String skinPath) {
        ZipFile zip = null;
        InputStream in = null;
        try {
            zip = new ZipFile(skinPath);
            ArrayList<ThemeItem> items = new ArrayList<>();
            ZipEntry values = zip.getEntry(ThemeParser.VALUES_ENTRY);
            if (values != null) {
                in = zip.getInputStream(values);
                items = mParser.parse(in);
            }
            useSkin(name, zip, items);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Util.close(zip);
            return false;
        } finally {
            Util.close(in);
        }
    }

    private synchronized void useSkin(String name, ZipFile zip, ArrayList<ThemeItem> items) {
        if (mSkinFile != null && mSkinFile != zip) {
            Util.close(mSkinFile);
        }
        mSkinFile = zip;
        mThemeItems = items;
        mItemMap = new HashMap<>();
        for (ThemeItem item : items) {
            mItemMap.put(item.getKey(), item);
        }
        mThemeName = name;
        mCurrThemeVersion = name;
    }

    @Override
    public boolean isCurrDefaultSkin(String skinName) {
        return isNull(skinName) || skinName.equals(mDefualtThemeName) || mSkinFile == null;
    }

    /**
     * The skin's value of the given type for the resource, or null when the skin has none.
     */
    public ThemeItem findItem(String type, int resId) {
        if (mSkinFile == null) {
            return null;
        }
        try {
            String name = mAppContext.getResources().getResourceEntryName(resId);
            return mItemMap.get(type + "/" + name);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Override
    public int loadColor(int resId) {
        ThemeItem item = findItem("color", resId);
        if (item != null) {
            try {
                return Color.parseColor(item.value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return mAppContext.getResources().getColor(resId);
    }

    @Override
    public Drawable loadDrawable(int resId) {
        Drawable drawable = theme(resId);
        return drawable != null ? drawable : mAppContext.getResources().getDrawable(resId);
    }

    /**
     * The skin's drawable for the resource, or null when the skin does not replace it.
     */
    @Override
    public Drawable theme(int resId) {
        if (mSkinFile == null) {
            return null;
        }
        Resources res = mAppContext.getResources();
        Bitmap bitmap = getBitmapByNoState(resId);
        if (bitmap != null) {
            byte[] chunk = bitmap.getNinePatchChunk();
            if (isNinePath(resId) && chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
            }
            return new BitmapDrawable(res, bitmap);
        }
        ThemeItem item = findItem("color", resId);
        if (item != null) {
            try {
                return new ColorDrawable(Color.parseColor(item.value));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Bitmap getBitmapByNoState(int resId) {
        return decodeSkinBitmap(resId, getOption());
    }

    /**
     * Like getBitmapByNoState, for images drawn for 160 dpi.
     */
    @Override
    public Bitmap getBitmapByNoState160(int resId) {
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inDensity = 160;
        ops.inTargetDensity = (int) (160 * mAppContext.getResources().getDisplayMetrics().density);
        ops.inScaled = true;
        return decodeSkinBitmap(resId, ops);
    }

    private Bitmap decodeSkinBitmap(int resId, BitmapFactory.Options ops) {
        ZipFile zip = mSkinFile;
        if (zip == null) {
            return null;
        }
        String file = resPath(resId);
        if (isNull(file) || isXMLDrawable(resId)) {
            return null;
        }
        ZipEntry entry = zip.getEntry(file);
        if (entry == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = zip.getInputStream(entry);
            return BitmapFactory.decodeStream(in, null, ops);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            Util.close(in);
        }
    }

    @Override
    public boolean isNinePath(int resId) {
        return is9PathDrawble(resId);
    }

    @Override
    public boolean isXMLDrawable(int resId) {
        return isXmlDrawble(resId);
    }
}
