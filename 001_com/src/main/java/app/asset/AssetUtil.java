package app.asset;

import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.ChapterBean;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import album.download.DownloadFactory;
import event.EventTracker;

/**
 * What the download pages, the album loaders and the plugins ask about an album and the user's
 * rights to it. The loading and caching itself is app.voice.cache.AssetUtil's.
 */
public class AssetUtil {

    private static final int[] TYPES = {26, 27};

    public static void addToBookshelf(int type, HashMap<String, String> map) {
        app.voice.cache.AssetUtil.saveBookFromAlbum(type, map);
    }

    /**
     * The number of chapters of the album known on this device.
     */
    public static int getChapterCount(int type, int bookId) {
        return app.voice.cache.AssetUtil.getCachedChapterCount(type, bookId);
    }

    public static int getCount(int type, int bookId) {
        return getChapterCount(type, bookId);
    }

    /**
     * The user may listen to the whole album: a listening card covers it.
     */
    public static boolean isAssetBook(int bookId) {
        return app.voice.cache.AssetUtil.isComboActive(bookId);
    }

    public static boolean isAsset(int bookId) {
        return isAssetBook(bookId);
    }

    /**
     * The chapter can be played without buying: the album is covered, or the chapter's right (its
     * token) is saved on this device.
     */
    public static boolean isChapterAvailable(int bookId, int chapterId) {
        if (isAssetBook(bookId)) {
            return true;
        }
        for (int type : TYPES) {
            if (DownloadFactory.getInstance().createFileManager(type).loadAssetBean(bookId, chapterId) != null) {
                return true;
            }
        }
        return false;
    }

    public static void loadBookInfo(int type, int bookId, int chapterId, PluginRely.OnLoadBookInfoListener listener) {
        app.voice.cache.AssetUtil.loadAlbumInfo(type, bookId, chapterId, listener);
    }

    public static void loadChapterList(int type, int bookId, int chapterId, int cacheType,
                                       PluginRely.OnChapterLoadListener listener, int cachePolicy) {
        app.voice.cache.AssetUtil.loadChapters(type, bookId, chapterId, cacheType, listener, cachePolicy);
    }

    public static void loadChapterListByPage(int type, int bookId, int chapterId, int cacheType,
                                             PluginRely.OnChapterLoadListener listener, int cachePolicy, Page page) {
        app.voice.cache.AssetUtil.loadChaptersWithPage(type, bookId, chapterId, cacheType, listener, cachePolicy, page);
    }

    public static Map<Integer, List<ChapterBean>> parseChapterMap(JSONObject json, Page page) {
        return app.voice.cache.AssetUtil.parseChapterPage(json, page);
    }

    /**
     * An album event; track is the event type, the map names the album ("albumId", "albumName").
     */
    public static void reportEvent(int track, HashMap<String, String> map) {
        EventTracker.reportBookEvent(map.get("albumId"), track, map.get("albumName"));
    }

    /**
     * Stops the chapter list loads still running.
     */
    public static void reset() {
        app.voice.cache.AssetUtil.cancelLoaders();
    }
}
