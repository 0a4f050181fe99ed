/*
 * Loads and caches audio album info and paged chapter lists, and keeps a per-user combo-card flag
 * in preferences. Each load first checks a local file, used when it exists and is under twelve
 * hours old or the device is offline; otherwise it sends a signed HTTP request whose callback
 * writes the cache and posts the result to the main thread. Chapter pages are fetched in parallel
 * through the shared mLoaders slots and the mLoadedCount counter: the first request asks for pages
 * 1 to 10, and its response decides how many follow-up loaders to start. Both cache writers
 * synchronize on LOCK and run OldFileCleaner after writing.
 */
package app.voice.cache;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceBookInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginRely.OnChapterLoadListener;
import com.torbedor.iReader.plugin.PluginRely.OnLoadBookInfoListener;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.util.TimeUtils;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import album.download.DownloadFactory;

import app.message.model.Result;

import app.db.TmpBookPrefs;

import app.storage.OldFileCleaner;

import app.util.JsonMapper;

import app.util.StringUtil;

import app.voice3.VoicePlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtil {

    /**
     * Files older than this are refetched, unless the device is offline or the policy is
     * cache-only.
     */
    private static final long CACHE_EXPIRE_MILLIS = TimeUtils.hour2Millisecond(12); // 离线缓存失效时间
    /**
     * Number of pages per request batch; the server is also asked for PAGE_SIZE * 3 = 30 records
     * per page.
     */
    public static final int PAGE_SIZE = 10; // 每次请求的章节列表页数

    /**
     * Passed as the limit to OldFileCleaner after every cache write.
     */
    public final static int MAX_CACHE_COUNT = 1000; // 最大文件数量

    /**
     * Static for the whole process; add returns false for a book already present, so the
     * preference is written at most once per book.
     */
    private static CopyOnWriteArraySet<Integer> sComboIds = new CopyOnWriteArraySet<>(); // 保存有畅听卡的电子书
    /**
     * Serializes writeCacheFile and saveAlbumInfo, which run on loader threads and on a separate
     * thread.
     */
    private static Object LOCK = new Object();

    /**
     * Six slots shared by one chapter load. A slot is set to null when its loader finds every page
     * already requested, and the load counts as complete only when all slots are null.
     */
    private static HttpRequest2[] mLoaders; // 保存加载章节列表的加载器
    /**
     * Highest page number requested so far. It is set to PAGE_SIZE when the first request for
     * pages 1 to 10 starts, and each follow-up batch raises it.
     */
    private static int mLoadedCount; // 已发起请求的章节列表页数

    /**
     * Cancels every non-null loader slot and does nothing before the first network chapter load.
     * Cancelled loaders stay in their slots.
     */
    public static void cancelLoaders() {
        if (mLoaders == null) {
            return;
        }
        for (int i = 0; i < mLoaders.length; i++) {
            if (mLoaders[i] != null) {
                mLoaders[i].cancel();
            }
        }
    }

    /**
     * Reads body.data into ChapterBeans. It returns null when body is absent, when data is missing
     * (the NullPointerException is caught) or when parsing fails.
     */
    public static ArrayList<ChapterBean> parseChapterList(String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONObject body = object.optJSONObject("body");
            if (body != null) {
                return (ArrayList<ChapterBean>) JSON.parseArray(body.optJSONArray("data").toString(), ChapterBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing -1 for both book id and type skips the field-completion loop, so the beans keep only
     * their serialized fields.
     */
    public static Map<Integer, List<ChapterBean>> parseChapterPage(JSONObject json, Page page) {
        return parseChapterMap(json, page, -1, -1);
    }

    /**
     * Joins the 1-based page numbers that follow start. For example, start 10 and count 3 give
     * "11,12,13"; count 0 or less gives null.
     */
    private static String buildPageString(int start, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = (start + 1); i <= (start + count); i++) {
            sb.append(i).append(",");
        }
        int length = sb.length();
        return length == 0 ? null : sb.substring(0, length - 1);
    }

    /**
     * 保存电子书有畅听卡的标记
     */
    public static void updateComboState(boolean inCombo, int bookId) {
        // Only a true flag is stored; a false value never clears an earlier one.
        if (inCombo) {
            boolean add = sComboIds.add(bookId);
            // The preference key is built from the user name and company id (see getComboKey), so
            // it is written only when both are known and the company has not expired.
            if (add && !TextUtils.isEmpty(PluginRely.getUserName())
                && !TextUtils.isEmpty(PluginRely.getUserCompanyId())
                && !PluginRely.isCompanyExpired()) {
                TmpBookPrefs.getInstance().putBoolean(getComboKey(), true);
            }
        }
    }

    // 计算出专辑文件的本地路径
    public static String getChapterFilePath(int type, String id) {
        // Only types 26 and 27 have a file path; any other type or an empty id gives an empty
        // string.
        if ((26 == type || 27 == type) && !StringUtil.isEmpty(id)) {
            String dirPath = DownloadFactory.getInstance().createPathProvider(type).getRootDir();
            String fileName = "fils/" + id;
            return dirPath + fileName;
        }
        return "";
    }

    public static boolean hasBook(int bookId, int type) {
        return DBAdapter.getInstance().queryBookID(bookId, type) != null;
    }

    /**
     * Produces the {data, page} shape that parseChapterMap reads back, with page numbers as the
     * keys of data. Returns null if serialization fails.
     */
    public static String toCacheJson(Map<Integer, List<ChapterBean>> map, Page page) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("data", new JSONObject(JSON.toJSON(map).toString()));
            ret.put("page", new JSONObject(JSON.toJSON(page).toString()));
            return ret.toString();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * 把章节列表转换成Map，并务必把ChapterBean需要的字段补全，即
     * {@link ChapterBean#mFilePath}、{@link ChapterBean#mBookId}
     * 、{@link ChapterBean#mType}、{@link ChapterBean#mTotalCount}、
     * {@link ChapterBean#mChapterIndex}
     *
     * @param json
     * @param page
     * @param mBookId
     * @param mType
     */
    public static Map<Integer, List<ChapterBean>> parseChapterMap(JSONObject json, Page page, int mBookId, int mType) {
        try {
            // A null page is replaced locally, so paging info reaches a caller only through a Page
            // the caller passed in.
            if (page == null) {
                page = new Page();
            }

            if (json == null) {
                return null;
            }

            JSONObject pageObject = json.optJSONObject("page"); // 页码信息
            if (pageObject != null) { // 更新页码信息
                page.mCurrentPage = pageObject.optInt("currentPage");
                // Only the current page is refreshed on every call. Size, total pages and record
                // count come from the first response that sets mTotalPage, so later responses keep
                // those totals.
                if (page.mTotalPage == 0) {
                    page.mPageSize = pageObject.optInt("pageSize");
                    page.mTotalPage = pageObject.optInt("totalPage");
                    page.mTotalRecord = pageObject.optInt("totalRecord");
                }
            }

            Map<Integer, List<ChapterBean>> map = new HashMap<>();
            List<ChapterBean> tmpList;

            // 保存章节列表
            JSONObject dataObject = json.optJSONObject("data");

            // Walks pages 1 to mTotalPage and keeps only the pages found in data. When mTotalPage
            // is 0 the map comes back empty, which callers report as an error; a missing data
            // object throws, and the method returns null.
            for (int i = 1; i <= page.mTotalPage; i++) {
                JSONArray array = dataObject.optJSONArray("" + i);
                if (array != null) { // 解析并保存某一页的章节列表
                    tmpList = JSON.parseArray(array.toString(), ChapterBean.class);
                    map.put(i, tmpList);
                    if (mBookId != -1 || mType != -1) { // 补全缺失的字段ChapterBean字段
                        // Indexes are 1-based across the whole album. For example, on page 3 with
                        // a page size of 30, the second bean gets (3 - 1) * 30 + 2 = 62.
                        int startIndex = (i - 1) * page.mPageSize; // 下标
                        for (int j = 0; j < tmpList.size(); j++) {
                            ChapterBean bean = tmpList.get(j);
                            if (bean != null) {
                                bean.mPage = i;
                                bean.mBookId = mBookId;
                                bean.mType = mType;
                                bean.mChapterIndex = (startIndex + (j + 1));
                                bean.mTotalCount = page.mTotalRecord;
                                // Each bean's audio path comes from the path provider for its
                                // type, built from the book id and the chapter id.
                                bean.mFilePath = DownloadFactory.getInstance().createPathProvider(mType).getAudioFilePath(
                                        String.valueOf(mBookId), bean.mChapterId);
                            }
                        }
                    }
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加载专辑信息，优先读取未过期的本地缓存
     */
    public static void loadAlbumInfo(final int type, final int bookId, final int chapterId,
                                     final PluginRely.OnLoadBookInfoListener listener) {
        // 优先从本地文件夹中读取（如果没有网络，即使是超过12小时的专辑信息，也取本地数据）
        String cachePath = DownloadFactory.getInstance().createPathProvider(type).getBookPackPath(String.valueOf(bookId));
        File cacheFile = new File(cachePath);
        // If getNetType() returns -1, the file is used however old it is.
        boolean fromLocal = cacheFile.exists() && (!isCacheExpired(cacheFile, CACHE_EXPIRE_MILLIS)
                || PluginRely.getNetType() == -1);
        if (fromLocal) {
            final String str = FILE.read(cachePath);
            try {
                // Only a non-empty file is delivered; a JSONException falls through to the network
                // request below.
                if (!TextUtils.isEmpty(str)) {
                    JSONObject jsonObject = new JSONObject(str);
                    final String data = jsonObject.optJSONObject("bookInfo").toString();
                    // The listener is called on the main thread even when the data comes from the
                    // cache.
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(type, bookId, data);
                            }
                        }
                    });
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 若本专辑文件不存在或已超过12小时，则从网络上加载
        HttpRequest2 mLoader = new HttpRequest2();
        mLoader.setEventListener(new AlbumInfoCallback(type, cachePath, listener, bookId));
        StringBuilder url = new StringBuilder();
        url.append(URL.appendURLParamNoSign(URL.URL_VOICE_ALBUM_INFO));
        url.append("&bookId=").append(bookId);
        url.append("&resType=").append(type);
        url.append("&plug=").append((int) PluginManager.getPluginVersion("pluginweb_pub_bookstore"));
        url.append("&chapterId=").append(chapterId);
        // The signature covers the bookId, chapterId and usr parameters.
        mLoader.getForString(PluginRely.appendURLParamWithSign(url.toString(), "bookId", "chapterId", "usr"));
    }

    /**
     * 加载章节列表，优先选用本地已经缓存的文件，若没有再从网络上加载
     *
     * @param type     专辑的类型
     * @param bookId   专辑的id
     * @param listener 加载章节列表的回调
     */
    public static void loadChapters(int type, int bookId, int startChapterId, int cacheType, OnChapterLoadListener listener,
                                    int cachePolicy) {
        // A fresh Page has mTotalPage 0, so the first parsed response sets the totals.
        loadChaptersWithPage(type, bookId, startChapterId, cacheType, listener, cachePolicy, new Page());
    }

    @VersionCode(10600)
    public static void loadChaptersWithPage(final int type, final int bookId, final int chapterId,
                                            final int cacheType, final OnChapterLoadListener listener,
                                            final int cachePolicy, final Page page) {
        // Shared by the cache reader and by every loader of this call; each response merges its
        // pages into it.
        final Map<Integer, List<ChapterBean>> tmpList = new HashMap<>();
        String cachePath = DownloadFactory.getInstance().createPathProvider(type).getCheckpointPath(String.valueOf(bookId));
        File cacheFile = new File(cachePath);

        // Only CACHE_ELSE_NET and CACHE_ONLE consider the file, and CACHE_ONLE uses it regardless
        // of age or network state.
        boolean fromCache = cachePolicy == HttpRequest2.CachePolicy.CACHE_ELSE_NET.value()
                || cachePolicy == HttpRequest2.CachePolicy.CACHE_ONLE.value();

        // 若本地有该专辑的缓存且小于{@Link CACHE_EXPIRE_MILLIS}，则从该目录下读取
        boolean fromLocal = cacheFile.exists() && fromCache
                && (!isCacheExpired(cacheFile, CACHE_EXPIRE_MILLIS) || PluginRely.getNetType() == -1
                || cachePolicy == HttpRequest2.CachePolicy.CACHE_ONLE.value());

        if (fromLocal) { // 当本地有缓存时读取缓存
            // The cache is read on a new thread; chapterId fills the loader's requiredCount.
            Runnable r = new ChapterListLoader(cachePath, page, listener, tmpList, cachePolicy, chapterId,
                    bookId, type);
            new Thread(r).start();
            // This compares against CACHE_THEN_NET's ordinal, not its value(); on a match the
            // network load also starts after the cache read.
            if (cachePolicy != HttpRequest2.CachePolicy.CACHE_THEN_NET.ordinal()) {
                return;
            }
        }

        // 非缓存模式或没有缓存，则加载网络数据
        mLoaders = new HttpRequest2[6];
        mLoadedCount = PAGE_SIZE;
        String pageStr = "1,2,3,4,5,6,7,8,9,10";

        // Slot 0 carries the first request, and its response decides how many more loaders to
        // start.
        startChapterLoad(bookId, type, tmpList, page, cachePath, listener, chapterId, 0, pageStr);
    }

    private static void startChapterLoad(int bookId, int type, Map<Integer, List<ChapterBean>> tmpList,
                                         Page page, String cachePath, OnChapterLoadListener listener,
                                         int chapterId, int loaderId, String pageStr) {
        // A follow-up batch can reuse a finished slot, because each slot is overwritten with the
        // new loader.
        mLoaders[loaderId] = new HttpRequest2();
        mLoaders[loaderId].setEventListener(new ChapterListCallback(bookId, page, type, listener, tmpList, cachePath, chapterId, loaderId));

        StringBuilder url = new StringBuilder();
        url.append(URL.appendURLParamNoSign(URL.URL_VOICE_CHAPTER_LISTS));
        url.append("&bookId=").append(bookId);
        url.append("&resType=").append(type);
        url.append("&page=").append(pageStr);
        url.append("&pageSize=").append(PAGE_SIZE * 3);
        url.append("&order=").append(0);
        // The signature covers the bookId, page, pageSize and usr parameters.
        mLoaders[loaderId].getForString(
                PluginRely.appendURLParamWithSign(url.toString(), "bookId", "page", "pageSize", "usr"));
    }

    @VersionCode(10600)
    private static void notifyChapterError(final OnChapterLoadListener listener, final Exception e) {
        // The listener is called on the main thread. cancelLoaders runs even without a listener,
        // so one failed page stops the other loaders.
        if (listener != null) {
            // 未传入异常时使用默认的错误提示
            final Exception exception = e == null ? new Exception("章节请求错误") : e;
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(exception);
                }
            });
        }
        cancelLoaders();
    }

    private static void writeCacheFile(String cachePath, Map<Integer, List<ChapterBean>> map, Page page) {
        synchronized (LOCK) { // 加锁，防止请求多个分页时的文件读写时混乱
            File file = FILE.createDirWithFile(cachePath);
            String data = toCacheJson(map, page);
            FILE.writeFile(data, cachePath); // 写入文件缓存
            // Runs OldFileCleaner on the file just written, with MAX_CACHE_COUNT and PAGE_SIZE.
            new OldFileCleaner(file, ".a", MAX_CACHE_COUNT, PAGE_SIZE).deleteOldFiles();
        }
    }

    private static void saveAlbumInfo(final String cachePath, final JSONObject object) {
        // Runs on its own thread so the HTTP callback returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) { // 确保添加至缓存文件夹时的线程安全
                    File file = FILE.createDirWithFile(cachePath);

                    String content = FILE.read(cachePath);
                    // Keeps the timeStamp already stored in the file, replacing the fetch time the
                    // callback set. With no earlier file it becomes 0.
                    long oldTimeStamp = 0;
                    try {
                        if (!TextUtils.isEmpty(content)) {
                            VoiceBookInfo bookInfo = JSON.parseObject(content, VoiceBookInfo.class);
                            oldTimeStamp = bookInfo.bookInfo.timeStamp;
                        }
                        object.optJSONObject("bookInfo").put("timeStamp", oldTimeStamp);
                        FILE.writeFile(object.toString().getBytes(), cachePath);
                    } catch (Exception ignored) {
                        // If the old file fails to parse, the timeStamp is not replaced, so the
                        // fetch time set by the callback is written.
                        FILE.writeFile(JSON.toJSON(object).toString().getBytes(), cachePath);
                        ignored.printStackTrace();
                    }
                    new OldFileCleaner(file, ".a", MAX_CACHE_COUNT, PAGE_SIZE).deleteOldFiles();
                }
            }
        }).start();
    }

    public static boolean isCacheExpired(File file, long delay) {
        // Expired when the file's age is greater than delay. For example, a file 13 hours old is
        // expired against 12 hours. A missing file reports lastModified 0 and so counts as
        // expired.
        return (System.currentTimeMillis() - file.lastModified()) > delay;
    }

    /**
     * 是否含有畅听卡标记
     *
     * @return 未过期且保存过畅听卡标记时返回true，否则返回false
     */
    public static boolean isComboActive(int bookId) {
        // True only while the company has not expired and the flag under getComboKey was saved.
        return !PluginRely.isCompanyExpired() && (TmpBookPrefs.getInstance().getBoolean(getComboKey(), false));
    }

    /**
     * 保存从专辑页进入时，无论该电子书是否在书架上均自动保存至书架
     */
    public static void saveBookFromAlbum(int type, HashMap<String, String> tag) {
        BookItem existBook;
        long posId;
        // tag must hold a numeric albumId; Integer.parseInt throws otherwise.
        int bookId = Integer.parseInt(tag.get("albumId"));
        existBook = DBAdapter.getInstance().queryBookID(bookId, type);
        // An existing shelf entry is reused as it is and may only be moved to the front.
        if (existBook != null) {
            posId = existBook.mID;
        } else {
            BookItem book = new BookItem();
            book.mBookID = Integer.parseInt(tag.get("albumId"));
            book.mAuthor = tag.get("player");
            book.mName = tag.get("albumName");
            book.mType = type;
            book.mCoverPath = PATH.getCoverPathName(book.mType, book.mBookID);
            book.mFile = getChapterFilePath(book.mType, String.valueOf(book.mBookID));
            book.mReadTime = System.currentTimeMillis();
            try {
                // bookOverStatus is optional; a missing or non-numeric value leaves the field at
                // its default.
                book.mBookOverStatus = Integer.parseInt(tag.get("bookOverStatus"));
            } catch (Exception e) {
            }
            ChapterBean bean = VoicePlayer.getInstance().currentChapter;
            // Progress is copied only when the player's current chapter belongs to this album and
            // this type.
            if (bean != null && bean.mBookId == book.mBookID && bean.mType == book.mType) {
                book.mReadPosition = bean.getReadPosition();// 转换进度
                book.mChapterTotalCount = bean.mTotalCount; // 收藏章节总数
                // 保存收藏的上次听到的章节序号
                book.mReadPosition = bean.mChapterIndex + "";
            }
            posId = DBAdapter.getInstance().insertBook(book);
        }
        // The row is moved to the front only when the shelf sorts by time.
        if (BookSHUtil.isTimeSort()) {
            DBAdapter.getInstance().pushBookToFirstOrder(posId);
        }
    }

    public static String getComboKey() {
        // For example, user "u" with company "c" gives the key "u_c_inCombo".
        return PluginRely.getUserName() + "_" + PluginRely.getUserCompanyId() + "_inCombo";
    }

    /**
     * 获取本地缓存的章节数量
     *
     * @param type   专辑资源类型
     * @param unitId 专辑资源ID
     */
    public static int getCachedChapterCount(int type, int unitId) {
        // 计算出章节列表的路径
        String dirPath = DownloadFactory.getInstance().createPathProvider(type).getCheckpointPath(String.valueOf(unitId));
        // The chapter-list cache is tried first in body.data form. The type-specific fallback runs
        // when the file is missing or empty, or when parseChapterList returns null.
        if (new File(dirPath).exists()) {
            String str = FILE.read(dirPath);
            if (!TextUtils.isEmpty(str)) {
                try {
                    List<ChapterBean> chapters = parseChapterList(str);
                    if (chapters != null) {
                        return chapters.size();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Type 26 counts chapters from the album info file and type 27 from the list file; any
        // other type gives 0.
        if (26 == type) {
            return getMediaChapterCount(unitId);
        } else if (27 == type) {
            return getListCacheCount(unitId);
        }
        return 0;
    }

    public static int getListCacheCount(int bookId) {
        int count = 0;
        // 计算出章节列表的路径
        String dirPath = DownloadFactory.getInstance().createPathProvider(27).getCheckpointPath(String.valueOf(bookId));
        if (new File(dirPath).exists()) {
            String str = FILE.read(dirPath);
            try {
                // Here the file is read as a bare JSON array; anything else is caught, and the
                // count stays 0.
                JSONArray items = new JSONArray(str);
                count = items.length();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    public static int getMediaChapterCount(int bookId) {
        int count = 0;
        // 计算出专辑信息的路径
        String dirPath = DownloadFactory.getInstance().createPathProvider(26).getBookPackPath(String.valueOf(bookId));
        if (new File(dirPath).exists()) {
            String path = FILE.read(dirPath);
            try {
                Result<MediaBookItem> result = new Result<>();
                // The count is mChapterCount from the album info file; a parse failure leaves 0.
                result.data = JsonMapper.fromJson(path, MediaBookItem.class);
                count = result.data.mChapterCount;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Handles one page-batch response. index is the mLoaders slot this loader occupies, and map is
     * the result shared by every loader of the load.
     */
    private static class ChapterListCallback implements HttpEventListener {
        private final int bookId;
        private final Page page;
        private final int type;
        private final OnChapterLoadListener listener;
        private final int chapterId;
        private final Map<Integer, List<ChapterBean>> map;
        private final String cachePath;
        private final int index;

        public ChapterListCallback(int bookId, Page page, int type,
                                   OnChapterLoadListener listener,
                                   Map<Integer, List<ChapterBean>> map,
                                   String cachePath,
                                   int chapterId,
                                   int index) {
            this.bookId = bookId;
            this.page = page;
            this.type = type;
            this.listener = listener;
            this.map = map;
            this.cachePath = cachePath;
            this.chapterId = chapterId;
            this.index = index;
        }

        @Override
        public void onHttpEvent(HttpRequest loader, int event, Object obj) {
            // Event 0 is a failure and 5 carries data; any other event is ignored.
            if (event == 0) { // 请求失败
                // 网络请求失败时，返回网络连接失败的错误提示
                notifyChapterError(listener, PluginRely.isNetInvalid() ? new NetworkErrorException(APP.getString(R.string.network_general_error)) : null);
            } else if (event == 5) { // 返回数据
                try {
                    String str = (String) obj;
                    JSONObject jsonObj = new JSONObject(str);
                    JSONObject mJSONBody = jsonObj.optJSONObject("body");
                    AssetUtil.updateComboState(mJSONBody.optBoolean("inCombo", false), bookId);
                    Map<Integer, List<ChapterBean>> tmpList = parseChapterMap(mJSONBody, page, bookId, type);
                    // An empty parse ends the whole load, because notifyChapterError also cancels
                    // the other loaders.
                    if (tmpList == null || tmpList.size() == 0) {
                        notifyChapterError(listener, null);
                        return;
                    }
                    // The class lock serializes the merge and the bookkeeping of counter and slots
                    // across loader threads.
                    synchronized (AssetUtil.class) {
                        map.putAll(tmpList);
                        // 根据预估的分页数量来确定需要加载章节列表的次数
                        if (mLoadedCount == PAGE_SIZE
                                && mLoadedCount < page.mTotalPage) {
                            int requestCount = (page.mTotalPage - mLoadedCount) % PAGE_SIZE == 0 ? (page.mTotalPage - mLoadedCount) / PAGE_SIZE : (page.mTotalPage - mLoadedCount) / PAGE_SIZE + 1;
                            requestCount = requestCount > mLoaders.length ? mLoaders.length : requestCount;
                            for (int i = 0; i < requestCount; i++) {
                                int count = page.mTotalPage - mLoadedCount > PAGE_SIZE ? PAGE_SIZE : page.mTotalPage - mLoadedCount;
                                startChapterLoad(bookId, type, map, page, cachePath, listener, chapterId, i, buildPageString(mLoadedCount, count));
                                mLoadedCount = mLoadedCount + count;
                            }
                        } else if (mLoadedCount >= page.mTotalPage) {
                            // 加载完毕，取消引用计数器
                            mLoaders[index] = null;
                        } else { // 继续加载下一页的网络请求
                            // Chains the next batch of up to 10 pages into this loader's own slot;
                            // used when the capped fan-out did not cover every page.
                            int count = page.mTotalPage - mLoadedCount > PAGE_SIZE ? PAGE_SIZE : page.mTotalPage - mLoadedCount;
                            startChapterLoad(bookId, type, map, page, cachePath, listener, chapterId, index, buildPageString(mLoadedCount, count));
                            mLoadedCount = mLoadedCount + count;
                        }
                        // 查看是否还有网络请求器未执行完毕，只有全部执行完毕才算作加载完
                        for (int j = 0; j < mLoaders.length; j++) {
                            if (mLoaders[j] != null) { // 还有网络加载器未完成
                                return;
                            }
                        }
                    }
                    // 写入文件缓存
                    writeCacheFile(cachePath, map, page);
                    // 重新在主线程中执行
                    IreaderApplication.getInstance().getMainHandler().post(new ChapterListNotifier(this, str));
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyChapterError(listener, e);
                }
            }
        }
    }

    /**
     * Delivers the merged map to the listener on the main thread.
     */
    private static class ChapterListNotifier implements Runnable {

        private final ChapterListCallback owner;
        private final String json;

        ChapterListNotifier(ChapterListCallback owner, String json) {
            this.owner = owner;
            this.json = json;
        }

        @Override
        public void run() {
            if (owner.listener != null) {
                owner.listener.onFinish(owner.bookId, owner.type, json, owner.map);
            }
        }
    }

    /**
     * Reads the cached {data, page} file on a worker thread and merges its pages into the shared
     * map.
     */
    private static class ChapterListLoader implements Runnable {

        private final String cachePath;
        private final Page page;
        private final OnChapterLoadListener listener;
        private final Map map;
        private final int cachePolicy;
        private final int requiredCount;
        private final int bookId;
        private final int type;

        ChapterListLoader(String cachePath, Page page, OnChapterLoadListener listener, Map map, int cachePolicy, int requiredCount, int bookId, int type) {
            this.cachePath = cachePath;
            this.page = page;
            this.listener = listener;
            this.map = map;
            this.cachePolicy = cachePolicy;
            this.requiredCount = requiredCount;
            this.bookId = bookId;
            this.type = type;
        }

        @Override
        public void run() {
            String str = FILE.read(cachePath);
            // An empty file, or JSON that fails to parse, is reported to the listener as an error.
            if (!TextUtils.isEmpty(str)) {
                try {
                    JSONObject jsonObj = new JSONObject(str);
                    // Fills paging info, but the beans keep only their serialized fields.
                    Map<Integer, List<ChapterBean>> tmpList = parseChapterPage(jsonObj, page);

                    if (tmpList == null || tmpList.size() == 0) {
                        notifyChapterError(listener, null);
                        return;
                    }
                    map.putAll(tmpList);
                    // Posts unless the policy is NET_ONLY and the map holds fewer pages than
                    // requiredCount.
                    if (cachePolicy != HttpRequest2.CachePolicy.NET_ONLY.value() || map.size() >= requiredCount) {
                        // 重新在主线程中执行
                        IreaderApplication.getInstance().getMainHandler().post(new CacheReadNotifier(this, str));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyChapterError(listener, e);
                }
            } else {
                notifyChapterError(listener, null);
            }
        }
    }

    /**
     * Delivers the cache-read result to the listener on the main thread.
     */
    private static class CacheReadNotifier implements Runnable {
        private final ChapterListLoader owner;
        private final String json;

        CacheReadNotifier(ChapterListLoader owner, String json) {
            this.owner = owner;
            this.json = json;
        }

        @Override
        public void run() {
            if (owner.listener != null) {
                owner.listener.onFinish(owner.bookId, owner.type, json, owner.map);
            }
        }
    }

    /**
     * Handles the album-info response: it caches the body and hands it to the listener on the main
     * thread.
     */
    private static class AlbumInfoCallback implements HttpEventListener {

        private final int type;
        private final String cachePath;
        private final OnLoadBookInfoListener listener;
        private final int bookId;

        public AlbumInfoCallback(int type,
                                 String cachePath,
                                 OnLoadBookInfoListener listener, int bookId) {
            this.type = type;
            this.cachePath = cachePath;
            this.listener = listener;
            this.bookId = bookId;
        }

        @Override
        public void onHttpEvent(HttpRequest loader, int what, Object msg) {
            if (what == 0) { // 请求失败
                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // getNetType() of -1 gives a network error; otherwise the error is a
                            // generic one.
                            if (PluginRely.getNetType() == -1) {
                                listener.onError(new NetworkErrorException(APP.getString(R.string.network_general_error)));
                            } else {
                                listener.onError(new Exception("专辑信息请求错误"));
                            }

                        }
                    }
                });
            } else if (what == 5) { // 返回数据
                try {
                    String str = (String) msg;
                    JSONObject jsonObj = new JSONObject(str);
                    JSONObject object = jsonObj.optJSONObject("body");
                    // Stamps the fetch time and the album type into bookInfo and removes
                    // chapterIntro before caching and delivery.
                    object.optJSONObject("bookInfo").put("timeStamp", System.currentTimeMillis()) //保存时间戳
                            .put("mAlbumType", type)
                            .remove("chapterIntro"); // 移除章节简介字段

                    // data is taken before saveAlbumInfo runs, so the listener sees the fresh
                    // timeStamp even when the saved file keeps the older one.
                    final String data = object.toString();
                    saveAlbumInfo(cachePath, object); // 保存至缓存
                    // 重新在主线程中执行
                    IreaderApplication.getInstance().getMainHandler().post(new AlbumInfoNotifier(this, data));
                } catch (final Exception e) {
                    e.printStackTrace();
                    IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(e);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Delivers the album JSON to the listener on the main thread.
     */
    private static class AlbumInfoNotifier implements Runnable {

        private final AlbumInfoCallback owner;
        private final String json;

        AlbumInfoNotifier(AlbumInfoCallback owner, String json) {
            this.owner = owner;
            this.json = json;
        }

        @Override
        public void run() {
            if (owner.listener != null) {
                owner.listener.onFinish(owner.type, owner.bookId, json);
            }
        }
    }
}
