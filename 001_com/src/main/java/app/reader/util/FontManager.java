/*
 * Keeps two font tables that map a name to a path, filled by scanning the font directory and by
 * putFont calls. It turns a font name into a Typeface loaded from the app assets or from a file.
 * loadTypeface tries the primary table first, then the secondary one, and the first load scans the
 * directory when both tables are empty. During a scan, FontNameCodec reads each file's name and
 * version. Valid fonts below the version limit go to the secondary table and other fonts to the
 * primary one, except small ".ftf.ttf" files, which are deleted.
 */
package app.reader.util;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import font.FontNameCodec;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * 字体管理器
 */
public class FontManager {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes; a ".ftf.ttf" file at or below this size that does not
     * qualify for the secondary table is deleted during a scan.
     */
    public static final int MAX_UNUSED_SIZE_BYTES = 2 * 1024 * 1024;

    /**
     * A font must be valid and have a parsed version below this to enter the secondary table.
     */
    public static final int FONT_VERSION_LIMIT = 6763;

    /**
     * selectFontMap sends TYPE_FALLBACK to secondaryFonts; TYPE_DEFAULT and any other value,
     * TYPE_THIRD included, go to primaryFonts.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_FALLBACK = 1;
    public static final int TYPE_THIRD = 2;

    /**
     * Shared by resolveFontName and scanFontDir; the scan calls getVersion and isValid right after
     * parseFontName for the same file.
     */
    public FontNameCodec fontParser = new FontNameCodec();

    public static FontManager instance;

    public ArrayMap<String, String> primaryFonts = new ArrayMap<>();
    public ArrayMap<String, String> secondaryFonts = new ArrayMap<>();


    public static FontManager getInstance() {

        if (instance == null) {
            instance = new FontManager();
        }

        return instance;
    }

    /**
     * True for a non-empty name found in either table; this check never triggers a scan.
     */
    public boolean hasFont(String fontName) {
        return !TextUtils.isEmpty(fontName) && (primaryFonts.containsKey(fontName) || secondaryFonts.containsKey(fontName));
    }

    /**
     * Returns null when neither table has the name or the load fails.
     */
    public Typeface loadTypeface(String fontName) {
        Typeface typeface = loadTypefaceOfType(fontName, TYPE_DEFAULT);

        if (typeface == null) {
            typeface = loadTypefaceOfType(fontName, TYPE_FALLBACK);
        }

        return typeface;
    }

    /**
     * Returns "" for empty input and when parsing throws; otherwise returns whatever the parser
     * gives, which may be null.
     */
    public String resolveFontName(String fontName) {

        if (TextUtils.isEmpty(fontName)) {
            return "";
        }

        String realFontName = "";

        try {
            realFontName = fontParser.parseFontName(fontName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return realFontName;
    }

    public List<String> listFontNames() {
        ArrayList<String> fontNames = new ArrayList<>();
        fontNames.addAll(primaryFonts.keySet());
        fontNames.addAll(secondaryFonts.keySet());

        return fontNames;
    }

    /**
     * Returns a copy, so callers can change it without touching the table, and returns null rather
     * than an empty map when the table is empty.
     */
    public ArrayMap<String, String> copyFontMap(int type) {

        SimpleArrayMap<String, String> map = selectFontMap(type);

        if (map != null && !map.isEmpty()) {
            return new ArrayMap<>(map);
        }

        return null;
    }


    private ArrayMap<String, String> selectFontMap(int type) {

        if (type == TYPE_FALLBACK) {
            return secondaryFonts;
        }
        return primaryFonts;
    }


    /**
     * Scans only when both tables are empty. A scan always adds the system font entry to the
     * primary table, so later calls never scan again. A name mapped to a null path returns null.
     */
    public Typeface loadTypefaceOfType(String fontName, int type) {

        if (TextUtils.isEmpty(fontName)) {
            return null;
        }

        if (primaryFonts.size() < 1 && secondaryFonts.size() < 1) {
            scanFontDir();
        }

        Typeface typeface = null;

        ArrayMap<String, String> map = selectFontMap(type);
        String path = map.get(fontName);
        if (path == null) {
            return null;
        }

        try {

            // Paths beginning "fonts/" are read as asset paths relative to the assets root; any
            // other path is read as a file path.
            if (path.startsWith("fonts/")) {//打的包中的字体文件
                typeface = Typeface.createFromAsset(APP.getAppContext()
                        .getAssets(), path);
            } else {
                typeface = Typeface.createFromFile(path);// 加载外置安装的字体文件
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return typeface;
    }

    /**
     * Clears both tables first, so fonts added through putFont are lost when the directory is
     * scanned again.
     */
    public void scanFontDir() {
        if (secondaryFonts != null) {
            secondaryFonts.clear();
        }

        if (primaryFonts != null) {
            primaryFonts.clear();
        }

        String fontFolderPath = PATH.getFontDir();
        File fontFolder = new File(fontFolderPath);

        if (fontFolder.exists()) {

            // accept is used only for its side effects of filling the tables; it returns false, so
            // the array that list returns is empty and is discarded.
            fontFolder.list(new FilenameFilter() {

                public String path = null;
                public String key = null;

                @Override
                public boolean accept(File dir, String file) {
                    File f = new File(dir, file);

                    if (f.isFile()) {
                        path = dir + "/" + file;
                        try {
                            key = fontParser.parseFontName(path);

                            // A file whose name cannot be parsed is skipped.
                            if (key == null) {
                                return true;
                            }

                            long version = fontParser.getVersion();

                            if (fontParser.isValid()
                                    && version < FONT_VERSION_LIMIT) {
                                // Example: ".../a.ftf.ttf" loses its last 4 characters and becomes
                                // ".../a.ftf", and the table stores the new path.
                                if (path.endsWith(".ftf.ttf")) {
                                    String ttf = path.substring(0, path.length() - ".ttf".length());
                                    FILE.rename(path, ttf);
                                    path = ttf;
                                }
                                secondaryFonts.put(key, path);
                            } else {
                                // A non-qualifying ".ftf.ttf" file of 2 MiB or less is deleted;
                                // larger ones and all other files go into the primary table.
                                if (path.endsWith(".ftf.ttf") && f.length() <= MAX_UNUSED_SIZE_BYTES) {
                                    f.delete();
                                } else {
                                    primaryFonts.put(key, path);
                                }

                            }

                        } catch (Exception e) {

                        }
                    }
                    return false;
                }
            });

        }

        if (primaryFonts != null) {
            // Added after every scan with a null path, so listFontNames lists it and loading it
            // returns null.
            primaryFonts.put("系统字体", null);
        }

    }

    public void putFont(String fontName, String path) {
        putFontOfType(fontName, path, TYPE_DEFAULT);
    }


    /**
     * Overwrites any existing path for the same name in the chosen table.
     */
    public void putFontOfType(String fontName, String path, int type) {
        selectFontMap(type).put(fontName, path);
    }

}
