package app.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.FILE;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.reader.util.FontManager;

/**
 * Keeps track of the font files in the font folder: where a font's file and preview image lie,
 * which files the font list from the server hides, and whether the font chosen for a list page is
 * still there.
 */
public class FontFileChecker {

    /** The font shown when no other is chosen; its preview is a bundled image. */
    public static final String DEFAULT_FONT = Config_Read.DEFAULE_FONT_NAME_CN;
    /** Part of the file name of the font copied from the app's assets on first start. */
    public static final String PRESET_FONT_KEY = "FZYouH";

    /** The font list page of Chinese fonts; other types list the Western fonts. */
    public static final int TYPE_CHINESE_FONT = 10;

    private static final String PREFS_NAME = "font_file_checker";
    private static final String KEY_HIDDEN_FILES = "hidden_font_files";
    private static final String PREVIEW_DIR = ".preview/";

    /** Hidden files of the server list being read; saved when its last entry arrives. */
    private static final Set<String> pendingHidden = new HashSet<String>();

    /** Path of a font file with this file name in the font folder. */
    public static String getFilePath(String fileName) {
        return PATH.getFontDir() + fileName;
    }

    /**
     * Path of the font's file: the one the font manager registered for the name, otherwise the
     * file of that name in the font folder.
     */
    public static String getFontPath(String fontName) {
        FontManager manager = FontManager.getInstance();
        String path = manager.primaryFonts.get(fontName);
        if (path == null) {
            path = manager.secondaryFonts.get(fontName);
        }
        return path != null ? path : getFilePath(fontName);
    }

    /** Where the preview image of the font is kept once recordFont has fetched it. */
    public static String getFontImagePath(String fontName) {
        return PATH.getFontDir() + PREVIEW_DIR + fontName;
    }

    /**
     * Names of the font files in the font folder, without those the server list hides. Null when
     * the folder cannot be read.
     */
    public static List<String> getFontFileNames() {
        File[] files = new File(PATH.getFontDir()).listFiles();
        if (files == null) {
            return null;
        }
        Set<String> hidden = getHiddenFiles();
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            if (file.isFile() && !hidden.contains(file.getName())) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * Fetches the preview image of a font from the server list once; it is kept at
     * getFontImagePath. The download goes to a .tmp file that is renamed when complete.
     */
    public static void recordFont(String showName, String imageUrl) {
        if (TextUtils.isEmpty(showName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }
        final String imagePath = getFontImagePath(showName);
        final String tmpPath = imagePath + ".tmp";
        if (FILE.isExist(imagePath) || FILE.isExist(tmpPath)) {
            return;
        }
        FILE.createDir(PATH.getFontDir() + PREVIEW_DIR);
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest req, int eventType, Object data) {
                if (eventType == 7) {
                    FILE.rename(tmpPath, imagePath);
                } else if (eventType == 0) {
                    FILE.delete(tmpPath);
                }
            }
        });
        request.download(imageUrl, tmpPath);
    }

    /**
     * Notes whether the server list shows the font file. With the list's last entry the hidden
     * files are saved, replacing those of the previous list.
     */
    public static synchronized void updateFontState(boolean visible, String fileName, boolean last) {
        if (!visible && !TextUtils.isEmpty(fileName)) {
            pendingHidden.add(fileName);
        }
        if (last) {
            getPrefs().edit().putStringSet(KEY_HIDDEN_FILES, new HashSet<String>(pendingHidden)).apply();
            pendingHidden.clear();
        }
    }

    /**
     * True when the font chosen for the list page of this type (the Chinese font for
     * TYPE_CHINESE_FONT, the Western font otherwise) can still be used: it is the default font, or
     * its file is in place and not hidden by the server list.
     */
    public static boolean isFontListReady(int type) {
        Config_Read config = ConfigMgr.getInstance().getReadConfig();
        String fontName = type == TYPE_CHINESE_FONT ? config.mFontFamily : config.mFontEnFamily;
        if (TextUtils.isEmpty(fontName) || DEFAULT_FONT.equals(fontName)
                || Config_Read.DEFAULE_FONT_NAME_EN.equals(fontName)) {
            return true;
        }
        String path = getFontPath(fontName);
        return FILE.isExist(path) && !getHiddenFiles().contains(new File(path).getName());
    }

    private static Set<String> getHiddenFiles() {
        return getPrefs().getStringSet(KEY_HIDDEN_FILES, new HashSet<String>());
    }

    private static SharedPreferences getPrefs() {
        return APP.getAppContext().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
    }
}
