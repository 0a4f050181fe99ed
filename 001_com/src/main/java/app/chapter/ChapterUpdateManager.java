/*
 * Checks the server for new chapters of shelf books and records the counts locally.
 * checkChapterUpdates builds a query string of book IDs from the database, and postUpdateRequest
 * splits it into signed POST parameters. The JSON reply goes through notifyUpdatedCount into
 * updateBookChapterCounts, which compares each server count with the local catalog total from
 * readChapterCount. Every check ends in message 116: the number of newly flagged books, or -1 when
 * the request fails or there is nothing to ask about. Separately, chapterPaths is a lock-guarded
 * cache of chapter paths keyed by book ID.
 */
package app.chapter;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import account.AccountTaskBase;
import app.bookshelf2.BookShelfManager;
import app.db.TmpBookPrefs;
import idea.BaseJsonLoader;
import idea.RequestCallback;
import idea.Response2;
import app.asset.AssetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * @desc: 章节更新提醒
 */
public class ChapterUpdateManager
{
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile ChapterUpdateManager        instance;
    /**
     * Read by buildBookIdsParam on each check; when false, rows whose type equals
     * CONSTANT.BOOKTYPE_VOICE are left out of the request but still use up one of the 50 slots.
     */
    public        boolean                     includeTingBooks = true;
    /**
     * Insertion-ordered map from book ID to chapter path, guarded by the instance lock in
     * getChapterPath, putChapterPath and clearChapterCache.
     */
    public        LinkedHashMap<Integer, String> chapterPaths     = new LinkedHashMap<>();

    /**
     * Returns a string such as "bookIds=1,2&tingBookIds=3&albumIds=4", or "" when no row
     * qualifies. Rows come most recently read first, and at most 50 qualifying rows are taken, so
     * the least recently read books drop out first. On an exception it logs and returns whatever
     * bookIds holds at that moment.
     */
    private String buildBookIdsParam()
    {
        StringBuilder bookIds = new StringBuilder();
        StringBuilder bookIdsTing = new StringBuilder();
        StringBuilder bookIdsAlbum = new StringBuilder();
        try
        {
            Cursor cursor = DBAdapter.getInstance().queryBooks("type == \"24\"", "readlasttime desc", null);
            int index = 0;
            while (cursor.moveToNext())
            {
                String bookId = cursor.getString(cursor.getColumnIndex("bookid"));
                int currentStatus = cursor.getInt(cursor.getColumnIndex("bookstatus"));
                int bookType = cursor.getInt(cursor.getColumnIndex("type"));

                // A row needs a non-empty ID and a status other than 1; index counts every row
                // that passes this test.
                if (!TextUtils.isEmpty(bookId) && index < 50 && currentStatus != 1)
                {
                    if (bookType == CONSTANT.BOOKTYPE_VOICE)
                    {
                        if (includeTingBooks)
                        {
                            bookIdsTing.append(bookId + ",");
                        }
                    }
                    else if (bookType == CONSTANT.BOOKTYPE_ALBUM)
                    {
                        bookIdsAlbum.append(bookId + ",");
                    }
                    else
                    {
                        bookIds.append(bookId + ",");
                    }
                    index++;
                }
            }
            cursor.close();
            // Drops the trailing comma each append leaves, so "12,34," becomes "12,34".
            if(!TextUtils.isEmpty(bookIds)){
                bookIds.deleteCharAt(bookIds.length() - 1);
            }
            if(!TextUtils.isEmpty(bookIdsTing)){
                bookIdsTing.deleteCharAt(bookIdsTing.length() - 1);
            }
            if(!TextUtils.isEmpty(bookIdsAlbum)){
                bookIdsAlbum.deleteCharAt(bookIdsAlbum.length() - 1);
            }
            String bookIdsStr = bookIds.toString();
            String bookIdsTingStr = bookIdsTing.toString();
            String bookIdsAlbumStr = bookIdsAlbum.toString();
            if (TextUtils.isEmpty(bookIdsStr) && TextUtils.isEmpty(bookIdsTingStr) && TextUtils.isEmpty(bookIdsAlbum))
            {
                return "";
            }
            // With no plain book IDs the string starts with "&", as in "&tingBookIds=7";
            // postUpdateRequest skips the empty piece before that "&".
            bookIds = new StringBuilder();
            if (!TextUtils.isEmpty(bookIdsStr))
            {
                bookIds.append("bookIds=");
                bookIds.append(bookIdsStr);
            }
            if (!TextUtils.isEmpty(bookIdsTingStr))
            {
                bookIds.append("&");
                bookIds.append("tingBookIds=");
                bookIds.append(bookIdsTingStr);
            }
            if (!TextUtils.isEmpty(bookIdsAlbumStr))
            {
                bookIds.append("&");
                bookIds.append("albumIds=");
                bookIds.append(bookIdsAlbumStr);
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
        }

        return bookIds.toString();
    }

    /**
     * Reads the "readingGroup" array with albumId and issueCount, takes the local count from
     * AssetUtil with type 27, and looks the book up by ID and type 27. It returns how many books
     * went from no pending count to one. Any exception resets the result to 0, but database writes
     * already made stay.
     */
    private int updateAlbumChapterCounts(JSONObject json)
    {
        int ret = 0;
        try
        {
            JSONArray bookInfo = json.getJSONArray("readingGroup");
            int bookNum = bookInfo == null ? 0 : bookInfo.length();
            for (int i = 0; i < bookNum; i++)
            {
                JSONObject book = (JSONObject) bookInfo.get(i);

                if (book.has("albumId") && book.has("issueCount"))
                {
                    int chapterCount = book.getInt("issueCount");
                    int bookId = book.getInt("albumId");

                    //获取此时章节数
                    int srcChapterCount = AssetUtil.getChapterCount(27, bookId);
                    //无本地章节信息时，不作通知
                    if (chapterCount > srcChapterCount && srcChapterCount != 0)
                    {
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId, 27);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                ret++;
                            }
                            bookItem.mNewChapCount = chapterCount;
                            DBAdapter.getInstance().updateBook(bookItem);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            ret = 0;
        }
        return ret;
    }

    /**
     * Same steps for the "ting" array, with local counts from AssetUtil type 26; it updates only
     * the database, not the shelf manager or TmpBookPrefs.
     */
    private int updateTingChapterCounts(JSONObject json)
    {
        int ret = 0;
        try
        {
            JSONArray bookInfo = json.getJSONArray("ting");
            int bookNum = bookInfo == null ? 0 : bookInfo.length();
            for (int i = 0; i < bookNum; i++)
            {
                JSONObject book = (JSONObject) bookInfo.get(i);

                if (book.has("bookId") && book.has("chapterCnt"))
                {
                    int chapterCount = book.getInt("chapterCnt");
                    int bookId = book.getInt("bookId");

                    //获取此时章节数
                    int srcChapterCount = AssetUtil.getChapterCount(26, bookId);
                    //无本地章节信息时，不作通知
                    if (chapterCount > srcChapterCount && srcChapterCount != 0)
                    {
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                ret++;
                            }
                            bookItem.mNewChapCount = chapterCount;
                            DBAdapter.getInstance().updateBook(bookItem);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            ret = 0;
        }
        return ret;
    }

    /**
     * For each "bookInfo" entry whose chapterCnt exceeds the local count, it stores the server
     * count as mNewChapCount in the shelf manager, the database and TmpBookPrefs under "bookKey"
     * plus the ID. Only books whose mNewChapCount was 0 are counted. Example: server 120, local
     * 100, stored 0 adds 1 and stores 120; a second run with stored 120 adds nothing.
     */
    private int updateBookChapterCounts(JSONObject json)
    {
        int ret = 0;
        try
        {
            JSONArray bookInfo = json.getJSONArray("bookInfo");
            int bookNum = bookInfo == null ? 0 : bookInfo.length();
            for (int i = 0; i < bookNum; i++)
            {
                JSONObject book = (JSONObject) bookInfo.get(i);

                if (book.has("bookId") && book.has("chapterCnt"))
                {
                    // readChapterCount returns Integer.MAX_VALUE when the catalog is missing or
                    // unreadable, which makes the comparison below false; a catalog without
                    // totalRecord gives 0, which the != 0 check blocks.
                    int chapterCount = book.getInt("chapterCnt");
                    int bookId = book.getInt("bookId");

                    //获取此时章节数
                    int srcChapterCount = readChapterCount(bookId);
                    //无本地章节信息时，不作通知
                    if (chapterCount > srcChapterCount && srcChapterCount != 0)
                    {
                        BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                        if (bookItem != null)
                        {
                            if (bookItem.mNewChapCount == 0)
                            {
                                ret++;
                            }
                            bookItem.mNewChapCount = chapterCount;
                            BookShelfManager.getInstance().updateBook(bookItem);
                            DBAdapter.getInstance().updateBook(bookItem);
                            TmpBookPrefs.getInstance().putInt("bookKey" + bookId, bookItem.mNewChapCount);
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOG.E("", e.toString());
            ret = 0;
        }
        return ret;
    }

    /**
     * The outer null test skips the lock once the instance exists; the inner one stops two threads
     * that both saw null from creating two instances.
     */
    public static ChapterUpdateManager getInstance()
    {
        if (instance == null)
        {
            synchronized (ChapterUpdateManager.class)
            {
                if (instance == null)
                {
                    instance = new ChapterUpdateManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * 服务端返回json, 存储解析并发送更新章节数消息
     */
    private void notifyUpdatedCount(JSONObject json)
    {
        int updateCount;
        try
        {
            // updateBookChapterCounts catches its own errors and returns 0, so a reply without
            // "bookInfo" is reported as 0 rather than -1.
            updateCount = updateBookChapterCounts(json);
            APP.sendMessage(116, updateCount);
        }
        catch (Exception e)
        {
            APP.sendMessage(116, -1);
            e.printStackTrace();
        }
    }

    /**
     * Post情况
     */
    private void postUpdateRequest(String path, String bookIds)
    {
        // Malformed response text makes the JSONObject constructor throw a JSONException out of
        // parse.
        BaseJsonLoader<JSONObject> loader = new BaseJsonLoader<JSONObject>()
        {
            @Override
            public JSONObject parse(String data) throws JSONException
            {
                //解析返回数据
                JSONObject jsonObject = new JSONObject(data);
                return jsonObject;
            }
        };
        loader.setCallback(new RequestCallback<JSONObject>()
        {
            @Override
            public void onError(int errorCode, String errorMsg)
            {
                APP.sendMessage(116, -1);
            }

            @Override
            public Response2 onResponse(Response2<JSONObject> data)
            {
                notifyUpdatedCount(data.data);
                return super.onResponse(data);
            }

            @Override
            public void onFinish(Response2<JSONObject> response2)
            {
            }

        });
        HashMap<String, String> param = new HashMap<>();
        param.put("usr", PluginRely.getUserName());

        // Turns "bookIds=1,2&tingBookIds=3" into bookIds→"1,2" and tingBookIds→"3"; any piece that
        // does not split into exactly two parts is skipped.
        String[] ps = bookIds.split("&");
        for (String pStr : ps)
        {
            String[] part = pStr.split("=");
            if (part.length == 2)
            {
                param.put(part[0], part[1]);
            }
        }
        //计算签名
        AccountTaskBase.putSignature(param);
        //发起请求
        loader.post(path, param);
    }

    /**
     * With no qualifying books it sends -1 at once and makes no request; otherwise the result
     * arrives later through the loader callbacks.
     */
    public void checkChapterUpdates()
    {
        String bookIds = buildBookIdsParam();
        if (TextUtils.isEmpty(bookIds))
        {
            APP.sendMessage(116, -1);
            return;
        }
        try
        {
            String path = URL.appendURLParam(URL.URL_CHAPTER_UPDATE_INFO);
            postUpdateRequest(path, bookIds);
        }
        catch (Exception e)
        {
            APP.sendMessage(116, -1);
            e.printStackTrace();
        }
    }

    /**
     * 根据bookid返回结果
     */
    public synchronized String getChapterPath(int bookID)
    {
        return chapterPaths.get(bookID);
    }

    /**
     * 根据bookID读取本地章节数
     */
    public int readChapterCount(int bookID)
    {
        // Starts at Integer.MAX_VALUE so a missing file or failed parse never looks smaller than a
        // server count.
        int ret = Integer.MAX_VALUE;
        File fileCatalog = new File(PATH.getChapListPathName_New(bookID));
        try
        {
            if (fileCatalog.exists())
            {
                SAXParserFactory spfactory = SAXParserFactory.newInstance();
                SAXParser parser = spfactory.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                ChapterListXmlHandler handler = new ChapterListXmlHandler();
                xmlReader.setContentHandler(handler);
                // The stream is closed even when parsing throws; the exception then reaches the
                // empty catch, and MAX_VALUE is returned.
                FileInputStream in = new FileInputStream(fileCatalog);
                try
                {
                    xmlReader.parse(new InputSource(in));
                }
                finally
                {
                    in.close();
                }
                ret = handler.totalRecordCount;
            }
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    /**
     * 存储章节
     */
    public synchronized void putChapterPath(int bookID, String chapterPath)
    {
        // A repeated ID replaces the path but keeps the entry's first insertion position.
        chapterPaths.put(bookID, chapterPath);
    }

    /**
     * 清除章节缓存
     */
    public synchronized void clearChapterCache()
    {
        chapterPaths.clear();
    }

    /**
     * 设置是否包含听书
     */
    public void setIncludeTingBooks(boolean includeTingBooks)
    {
        // Takes effect on the next buildBookIdsParam call, not on a request already sent.
        this.includeTingBooks = includeTingBooks;
    }
}
