package fontload;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;

import java.io.File;
import java.util.ArrayList;

import app.reader.util.FontManager;
import download.list.DownloadListLoader;
import download.list.DownloadTask;

/**
 * The font setup that runs once per app version: init registers the fonts in the font folder,
 * load fetches the server's font lists (Chinese fonts, type 10, and Western fonts, type 7).
 * Each step records its success in the version's result flag (BookSHUtil.updateResultKey): 0x1
 * for init, 0x10 for load, so that APP.initBookShelfFlags runs only what is still missing.
 */
public class FontLoader {

    public static final int FLAG_INIT_DONE = 0x1;
    public static final int FLAG_LOAD_DONE = 0x10;

    private static final int[] FONT_LIST_TYPES = {10, 7};

    private static FontLoader instance;

    private int loadedLists;

    public static synchronized FontLoader getInstance() {
        if (instance == null) {
            instance = new FontLoader();
        }
        return instance;
    }

    /** Registers the font files in the font folder with both font registries. */
    public void init() {
        File fontDir = new File(PATH.getFontDir());
        if (!fontDir.isDirectory()) {
            return;
        }
        FontManager.getInstance().scanFontDir();
        TypefaceManager.getInstance().refreshFonts(fontDir);
        markDone(FLAG_INIT_DONE);
    }

    /**
     * Fetches the font lists. With silent set, only the fonts the server forces are offered for
     * download. The step counts as done once every list has arrived.
     */
    public void load(boolean silent) {
        synchronized (this) {
            loadedLists = 0;
        }
        for (int type : FONT_LIST_TYPES) {
            new DownloadListLoader(new DownloadListLoader.LoadFinishListener() {
                @Override
                public void onLoadFinish(int ret, ArrayList<DownloadTask> taskList) {
                    // 5 reports a parsed list, 0 a failure.
                    if (ret != 5) {
                        return;
                    }
                    boolean all;
                    synchronized (FontLoader.this) {
                        loadedLists++;
                        all = loadedLists == FONT_LIST_TYPES.length;
                    }
                    if (all) {
                        markDone(FLAG_LOAD_DONE);
                    }
                }
            }).loadDownloadList(type, silent);
        }
    }

    private static synchronized void markDone(int flag) {
        SPHelperTemp prefs = SPHelperTemp.getInstance();
        prefs.setInt(BookSHUtil.updateResultKey, prefs.getInt(BookSHUtil.updateResultKey, 0) | flag);
    }
}
