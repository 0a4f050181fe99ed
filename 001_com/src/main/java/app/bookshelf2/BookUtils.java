/*
 * Static helpers for bookshelf items. They filter item lists by type or keyword, expanding folder
 * items (isSpecial) into their childBooks one level deep. They also build title text from JSON
 * arrays, compose cover URLs, open books, detail pages and search, and fill a database extra-info
 * table. syncExtraTable finds ids per type that lack extra rows, joins them with joinIds and
 * passes them to fetchExtraBookInfo. That method sends a signed request and, on a successful
 * response, writes all parsed rows in one batch before posting an app message.
 */
package app.bookshelf2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ClickableSpanWithPress;

import account.AccountTaskBase;
import app.bookshelf.BookShelfItem;
import app.bookshelf.BookState2;
import app.launch.BookBrowserLauncher;
import app.page.PageRouter;
import app.util.ListUtil;
import app.util.StringUtil;
import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookUtils {

    public static final String KEY_OPEN_BOOK_ORDER_KEEP = "openBookOrderKeep";
    public static final String KEY_DISABLE_CLOSE_ANIM = "disableCloseAnim";
    /**
     * Type codes accepted by filterByType: expand keeps every book, book keeps serialized EPUB,
     * audio keeps voice or album, and 4, 5 and 6 keep items whose isLocal, isPlayable or
     * isPurchasable returns true.
     */
    public static final int FILTER_EXPAND = 1;
    public static final int FILTER_BOOK = 2;
    public static final int FILTER_AUDIO = 3;

    public static final int FILTER_TYPE_4 = 4;
    public static final int FILTER_TYPE_5 = 5;
    public static final int FILTER_TYPE_6 = 6;

    public static final int PAGE_SIZE = 250;

    public static final String KEY_TOTAL_TIME_SINGLE_READ = "totalTimeSingleRead";

    /**
     * Builds a new list and never changes the input. A folder item is replaced by those of its
     * children that pass the same test, and a null childBooks adds nothing. Only one level of
     * nesting is expanded, and input order is kept. An unrecognized type adds nothing, so the
     * result is empty. Example: [folder{epub A, voice B}, voice C] with FILTER_AUDIO gives [B, C].
     */
    @VersionCode(11700)
    public static List<BookShelfItem> filterByType(List<BookShelfItem> books, int type) {
        List<BookShelfItem> result = new ArrayList<>();
        if (books == null || books.isEmpty()) {
            return result;
        }
        Iterator<BookShelfItem> iterator = books.iterator();
        while (iterator.hasNext()) {
            BookShelfItem item = iterator.next();
            switch (type) {
                case FILTER_EXPAND:
                    if (item.isSpecial()) {
                        if (item.childBooks != null)
                            result.addAll(item.childBooks);
                    } else result.add(item);
                    break;
                case FILTER_BOOK:
                    if (item.isSpecial()) {
                        if (item.childBooks != null) {
                            Iterator<BookShelfItem> child = item.childBooks.iterator();
                            while (child.hasNext()) {
                                BookShelfItem bookShelfItem = child.next();
                                if (bookShelfItem.bookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
                                    result.add(bookShelfItem);
                                }
                            }
                        }
                    } else {
                        if (item.bookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
                            result.add(item);
                        }
                    }
                    break;
                case FILTER_AUDIO:
                    if (item.isSpecial()) {
                        if (item.childBooks != null) {
                            Iterator<BookShelfItem> child = item.childBooks.iterator();
                            while (child.hasNext()) {
                                BookShelfItem bookShelfItem = child.next();
                                if (bookShelfItem.bookType == CONSTANT.BOOKTYPE_VOICE
                                        || bookShelfItem.bookType == CONSTANT.BOOKTYPE_ALBUM) {
                                    result.add(bookShelfItem);
                                }
                            }
                        }
                    } else {
                        if (item.bookType == CONSTANT.BOOKTYPE_VOICE
                                || item.bookType == CONSTANT.BOOKTYPE_ALBUM) {
                            result.add(item);
                        }
                    }
                    break;

                case FILTER_TYPE_4:
                    if (item.isSpecial()) {
                        if (item.childBooks != null) {
                            Iterator<BookShelfItem> child = item.childBooks.iterator();
                            while (child.hasNext()) {
                                BookShelfItem bookShelfItem = child.next();
                                if (bookShelfItem.isLocal()) {
                                    result.add(bookShelfItem);
                                }
                            }
                        }
                    } else {
                        if (item.isLocal()) {
                            result.add(item);
                        }
                    }
                    break;
                case FILTER_TYPE_5:
                    if (item.isSpecial()) {
                        if (item.childBooks != null) {
                            Iterator<BookShelfItem> child = item.childBooks.iterator();
                            while (child.hasNext()) {
                                BookShelfItem bookShelfItem = child.next();
                                if (bookShelfItem.isPlayable()) {
                                    result.add(bookShelfItem);
                                }
                            }
                        }
                    } else {
                        if (item.isPlayable()) {
                            result.add(item);
                        }
                    }
                    break;
                case FILTER_TYPE_6:
                    if (item.isSpecial()) {
                        if (item.childBooks != null) {
                            Iterator<BookShelfItem> child = item.childBooks.iterator();
                            while (child.hasNext()) {
                                BookShelfItem bookShelfItem = child.next();
                                if (bookShelfItem.isPurchasable()) {
                                    result.add(bookShelfItem);
                                }
                            }
                        }
                    } else {
                        if (item.isPurchasable()) {
                            result.add(item);
                        }
                    }
                    break;
            }
        }
        return result;

    }

    /**
     @param isPBook 为true时直接返回jsonLink原文，否则解析为不可点击的书名串
     @param preString 添加到首个书名前的前缀
     @param jsonLink 书名及链接的JSON数组字符串
     @return
     */
    @VersionCode(10800)
    public static SpannableStringBuilder buildSpannable(boolean isPBook, String preString, String jsonLink) {
        // When isPBook is true the raw jsonLink text is returned, or null for empty, and preString
        // is ignored. buildSpannableLinks is therefore only reached here with isPBook false, so
        // this path never attaches click spans.
        if (isPBook) {
            if (TextUtils.isEmpty(jsonLink)) {
                return null;
            } else {
                return new SpannableStringBuilder(jsonLink);
            }
        } else {
            return buildSpannableLinks(isPBook, preString, jsonLink);
        }
    }


    /**
     * 将JSON数组中的书名用顿号拼接成字符串
     *
     @param isPBook 为true时为带url的书名添加点击链接
     @param preString 添加到首个书名前的前缀
     @param jsonLink 书名及链接的JSON数组字符串
     @return
     */
    public static SpannableStringBuilder buildSpannableLinks(boolean isPBook, String preString, String jsonLink) {
        // Skips entries with an empty name. The prefix goes on the first kept name and later names
        // get a "、" separator. Example: [{name:"A"},{name:""},{name:"B",url:"u"}] with prefix "P:"
        // gives "P:A、B". With isPBook true, the span for B starts before its separator, so it
        // covers "、B".
        if (StringUtil.isEmpty(jsonLink)) {
            return null;
        }
        SpannableStringBuilder result = null;
        try {
            result = new SpannableStringBuilder();
            JSONArray array = JSON.parseArray(jsonLink);
            if (array != null && array.size() > 0) {
                final int len = array.size();
                boolean start = true;
                for (int i = 0; i < len; i++) {
                    // A non-object element makes this cast throw; the catch below then discards
                    // everything built so far and returns null.
                    final JSONObject obj = (JSONObject) array.get(i);
                    final String url = obj.getString("url");
                    String name = obj.getString("name");
                    if (StringUtil.isEmpty(name))
                        continue;
                    if (start) {
                        if (!TextUtils.isEmpty(preString))
                            name = preString + name;
                        start = false;
                    } else {
                        name = "、" + name;
                    }
                    int startIndex = result.length();
                    result.append(name);
                    if (isPBook && !StringUtil.isEmpty(url)) {
                        int endIndex = startIndex + name.length();
                        // The link color comes from the app resources. A click does nothing when
                        // no activity is current, otherwise it opens the captured url through
                        // PageRouter.
                        final ClickableSpanWithPress span = new ClickableSpanWithPress(APP.getResources().getColor(R.color.common_blue)) {
                            @Override
                            public void onClick(View widget) {
                                Activity ctx = APP.getCurrActivity();
                                if (ctx == null)
                                    return;
                                PageRouter.openUrl(ctx, url, null);

                            }
                        };
                        result.setSpan(span, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        // Null rather than an empty builder when no name was appended, so callers test for null
        // only.
        return result.length() == 0 ? null : result;
    }

    /**
     * 获取封面地址，听书及专辑封面地址带签名
     *
     @param bookType
     @param coverId
     @return
     */
    public static String buildCoverUrl(int bookType, int coverId) {
        // Voice and album covers always use the voice endpoint with coverId and resType, so they
        // get a URL even when coverId is 0. Other types return "" for coverId 0 and then skip the
        // p5 suffix. Example: an EPUB with coverId 0 gives "".
        String output = "";
        if (bookType == CONSTANT.BOOKTYPE_VOICE
                || bookType == CONSTANT.BOOKTYPE_ALBUM) {
            output = PluginRely.appendURLParamWithSign(URL.URL_VOICE_COVER_DOWNLOAD + coverId + "&resType=" + bookType, "usr", "bookId");
        } else {
            output = coverId == 0 ? "" : URL.URL_COVER_DOWNLOAD + coverId;
        }
        if (!TextUtils.isEmpty(output)) {
            // p5 携带屏幕类型
            output += "&p5=" + DeviceInfor.getLCDType();
        }
        return output;
    }

    /**
     * 获取不带签名的封面地址
     *
     @param bookType
     @param coverId
     @return
     */
    public static String buildCoverUrlNoSign(int bookType, int coverId) {
        // Same URL rules as buildCoverUrl, but the voice and album URL is not passed through the
        // signing helper.
        String result = "";
        if (bookType == CONSTANT.BOOKTYPE_VOICE
                || bookType == CONSTANT.BOOKTYPE_ALBUM) {
            result = URL.URL_VOICE_COVER_DOWNLOAD + coverId + "&resType=" + bookType;
        } else {
            result = coverId == 0 ? "" : URL.URL_COVER_DOWNLOAD + coverId;
        }
        if (!TextUtils.isEmpty(result)) {
            // p5 携带屏幕类型
            result += ("&p5=" + DeviceInfor.getLCDType());
        }
        return result;
    }

    /**
     * 在书籍列表中查找匹配关键词的书籍，书夹内的书籍也参与匹配
     *
     @param books
     @param keyword
     @return
     */
    public static List<BookShelfItem> filterByKeyword(List<BookShelfItem> books, String keyword) {
        // An empty keyword returns an empty list, not all books, even though matchesKeyword alone
        // accepts an empty word. Null books also give an empty list. Folder children are searched
        // one level deep, and the folder item itself is never added.
        List<BookShelfItem> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword) && books != null) {
            return result;
        }
        if (books != null && books.size() > 0 && !StringUtil.isEmpty(keyword)) {
            int size = books.size();
            for (int i = 0; i < size; i++) {
                if (books.get(i).isSpecial()) {
                    if (books.get(i).childBooks != null) {
                        for (BookShelfItem child : books.get(i).childBooks) {
                            if (matchesKeyword(child, keyword)) {
                                result.add(child);
                            }
                        }
                    }
                } else if (matchesKeyword(books.get(i), keyword)) {
                    result.add(books.get(i));
                }
            }
        }
        return result;
    }

    /**
     * 将多个id，转换成id1,id2,id3格式，用于服务端接口
     *
     @param ids
     @return
     */
    public static String joinIds(List<Integer> ids) {
        String idString = "";
        if (ids != null && ids.size() > 0) {
            StringBuilder idsBuilder = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                // Unboxing requires non-null elements; a null Integer here throws
                // NullPointerException.
                int id = ids.get(i);
                // 跳过非正数的id
                if (id <= 0)
                    continue;
                // A comma goes before each kept id after the first. For example, [3, -1, 7] gives
                // "3,7", and a null or empty list gives "".
                if (idsBuilder.length() > 0) {
                    idsBuilder.append(",");
                }
                idsBuilder.append(id);
            }
            idString = idsBuilder.toString();
        }
        return idString;
    }

    /**
     * 打开书籍详情页，听书及专辑打开音频详情页
     *
     @param item
     @param activity
     */
    public static void openBookDetail(BookShelfItem item, FragmentActivity activity) {
        // Ignored during a quick repeated click or for a null item. Voice and album items open a
        // native audio URL with bookId and resType and no bundle. Other items open the plugin
        // detail fragment with the id passed as a string under "bookid".
        if (!Util.inQuickClick() && item != null) {
            Bundle bundle = null;
            int type = item.bookType;
            String url;
            if (type != CONSTANT.BOOKTYPE_VOICE && type != CONSTANT.BOOKTYPE_ALBUM) {
                bundle = new Bundle();
                bundle.putString("bookid", "" + item.bookId);
                url = PluginUtil.makePluginUrl("pluginweb_pub_bookdetail", "BookDetailFragment");
            } else {
                url = "ireaderpro://native/bookstore/audio_detail?bookId=" + item.bookId + "&resType=" + item.bookType;
            }
            PluginRely.startActivityOrFragment(activity, url, bundle);
        }
    }

    /**
     * 判断是否为网络书，即路径为Net_Book_Path
     *
     @param bookshelfItem
     @return
     */
    public static boolean isNetBook(BookShelfItem bookshelfItem) {
        // True only when uuid equals this exact literal; a null item or uuid gives false.
        if (bookshelfItem != null && bookshelfItem.uuid != null && bookshelfItem.uuid.equals("Net_Book_Path")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取首本书的名称
     *
     @param pBookLabel
     @return
     */
    @VersionCode(10500)
    public static String getFirstBookName(String pBookLabel) {
        // Looks only at the first array element, so it returns "" when that element lacks a name
        // even if later ones have one. Parse or cast errors are swallowed and also give "".
        String result = "";
        if (StringUtil.isEmpty(pBookLabel)) {
            return result;
        }
        try {
            JSONArray array = JSON.parseArray(pBookLabel);
            if (array != null && array.size() > 0) {
                final JSONObject obj = (JSONObject) array.get(0);
                final String name = obj.getString("name");
                if (!StringUtil.isEmpty(name)) {
                    result = name;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 判断书籍条目是否匹配关键词（书名或拼音），书夹不参与匹配
     *
     @param item
     @param word
     @return
     */
    @VersionCode(10700)
    public static boolean matchesKeyword(BookShelfItem item, String word) {
        // Checks in order: a null item or folder gives false, an empty word gives true, then a
        // case-sensitive substring match on bookName, then case-insensitive matches on the two
        // pinyin forms. Example: "ABC" misses a bookName containing "abc" but can match a pinyin
        // string containing "abc".
        boolean ret = false;
        if (item == null || item.isSpecial()) {
            return ret;
        }

        if (TextUtils.isEmpty(word)) {
            return true;
        }

        String bookName = item.bookName;
        if (!TextUtils.isEmpty(bookName) && bookName.contains(word)) {
            return true;
        }

        String bookShortPY = item.getNamePinyin();
        if (!TextUtils.isEmpty(bookShortPY) && bookShortPY.toLowerCase().contains(word.toLowerCase())) {
            return true;
        }

        String bookshortPyi = item.getSearchPinyin();
        if (!TextUtils.isEmpty(bookshortPyi) && bookshortPyi.toLowerCase().contains(word.toLowerCase())) {
            return true;
        }

        return ret;
    }

    /**
     * Sends nothing when there is no current handler. The bundle with bookStoreIndex 1 is attached
     * only when book news is supported; otherwise the message carries no obj.
     */
    public static void notifyBookNews() {
        if (APP.getCurrHandler() != null) {
            Message msg = Message.obtain();
            msg.what = 910045;
            if (PluginRely.isBookNewsSupport(true)) {
                Bundle b = new Bundle();
                b.putInt("bookStoreIndex", 1);
                msg.obj = b;
            }
            APP.getCurrHandler().sendMessage(msg);
        }
    }

    public static void launchSearch(Activity act, String key) {
        Bundle b = new Bundle();
        b.putString("keyWord", key);
        b.putBoolean("indexBookTab", true);
        PluginFactory.launchSearchPlugin(act, b, 3);
    }

    /**
     * Dispatches by type: voice and album go to ClubPlayerFragment with type and id in a bundle,
     * PDF goes to BookBrowserLauncher with uuid and cacheId, and everything else starts the TXT
     * browser for a result with uuid as FilePath. Returns false for a null book or no current
     * activity, and also when any launch throws.
     */
    public static boolean openBook(BookShelfItem book, int reqCode) {
        final Activity act = APP.getCurrActivity();
        if (book == null || act == null) {
            return false;
        }
        try {
            if (book.bookType == CONSTANT.BOOKTYPE_VOICE
                    || book.bookType == CONSTANT.BOOKTYPE_ALBUM) {
                Bundle bundle = new Bundle();
                bundle.putInt("reqType", book.bookType);
                bundle.putInt("albumId", book.bookId);
                bundle.putInt("plugin_version", 0);
                PageRouter.openUrl(act, PageRouter.buildPluginUrl("pluginweb_pub_bookstore") + "/ClubPlayerFragment", bundle);
            } else if (book.bookType == CONSTANT.BOOKTYPE_PDF) {
                BookBrowserLauncher.openPdfFile(book.uuid, book.cacheId, reqCode);
            } else {
                Intent intent = new Intent(act, Activity_BookBrowser_TXT.class);
                intent.putExtra("FilePath", book.uuid);
                act.startActivityForResult(intent, reqCode);
                // Passes 0 and 0 as the transition resources, right after starting the reader
                // activity.
                Util.overridePendingTransition(act, 0, 0);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the state from the database by uuid and copies its status and progress into the item's
     * weixinSource before showing the same state on the cover. bookCover and weixinSource must be
     * non-null.
     */
    public static void refreshCoverState(BookShelfItem bookshelfItem, BookShelfCoverView bookCover) {
        if (bookshelfItem == null) {
            return;
        }
        BookState2 bookState = DBAdapter.getInstance().initState(bookshelfItem.uuid);
        BookState2 weixinState = bookshelfItem.weixinSource;
        weixinState.status = bookState.status;
        weixinState.progress = bookState.progress;
        bookCover.setBookState(bookState);
    }

    /**
     * 扩展表不存在时先创建，再拉取缺少的书籍扩展信息
     */
    public static void syncExtraTable() {
        // The table is created first because the id queries and the later batch write both use it.
        if (!DBAdapter.getInstance().tableIsExist(DBAdapter.tableNameExtra())) {
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        }
        // For each type, the id list comes from ListUtil.diff of all stored ids against ids that
        // already have extra rows. Each list is joined into a comma string, so non-positive ids
        // are dropped.
        List<Integer> bookIds = ListUtil.diff(
                DBAdapter.getInstance().getAllBookid(CONSTANT.BOOKTYPE_SERIALIZED_EPUB),
                DBAdapter.getInstance().getAllExtraBookid(CONSTANT.BOOKTYPE_SERIALIZED_EPUB));
        List<Integer> audios = ListUtil.diff(
                DBAdapter.getInstance().getAllBookid(CONSTANT.BOOKTYPE_VOICE),
                DBAdapter.getInstance().getAllExtraBookid(CONSTANT.BOOKTYPE_VOICE));
        List<Integer> albums = ListUtil.diff(
                DBAdapter.getInstance().getAllBookid(CONSTANT.BOOKTYPE_ALBUM),
                DBAdapter.getInstance().getAllExtraBookid(CONSTANT.BOOKTYPE_ALBUM));
        String bookIdStr = BookUtils.joinIds(bookIds);
        String audioIdStr = BookUtils.joinIds(audios);
        String albumIdStr = BookUtils.joinIds(albums);
        BookUtils.fetchExtraBookInfo(bookIdStr, audioIdStr, albumIdStr);
    }

    /**
     * Makes no request when all three id strings are empty. Each non-empty string is sent as ids,
     * tingIds or albumIds, together with usr.
     */
    public static void fetchExtraBookInfo(String bookIds, String audioIds, String albumIds) {
        if (StringUtil.isEmpty(bookIds) && StringUtil.isEmpty(audioIds) && StringUtil.isEmpty(albumIds)) {
            return;
        }
        HttpRequest2 request2 = new HttpRequest2();
        request2.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object param) {
                try {
                    // Only event 5 is parsed, and its param is cast to String. Any other event, or
                    // an empty response, does nothing.
                    if (event == 5) {
                        String response = (String) param;
                        if (StringUtil.isEmpty(response)) {
                            return;
                        }
                        org.json.JSONObject json = new org.json.JSONObject(response);
                        // Rows are collected only when code is 0. A missing body makes the
                        // following optJSONArray call throw, and the catch below then writes
                        // nothing.
                        if (json.optInt("code") == 0) {
                            ArrayList<BookExtraInfo> extras = new ArrayList<>();
                            org.json.JSONObject body = json.optJSONObject("body");
                            org.json.JSONArray bookList = body.optJSONArray("bookList");
                            if (bookList != null) {
                                int size = bookList.length();
                                for (int i = 0; i < size; i++) {
                                    org.json.JSONObject item = bookList.getJSONObject(i);
                                    int bookId = item.optInt("bookId");
                                    String bookName = item.optString("bookName");
                                    int publisherId = item.optInt("publisherId");
                                    String publisher = item.optString("publisher");
                                    int categoryId = item.optInt("categoryId");
                                    String categoryName = item.optString("categoryName");
                                    String author = item.optString("author");
                                    String translator = item.optString("translator");
                                    // Book rows are typed BOOKTYPE_SERIALIZED_EPUB and carry
                                    // publisher, category and translator, with "" in the last
                                    // field.
                                    BookExtraInfo bookExtraInfo = new BookExtraInfo(bookId, CONSTANT.BOOKTYPE_SERIALIZED_EPUB, bookName, publisherId, publisher, categoryId, categoryName, author, translator, "");
                                    extras.add(bookExtraInfo);
                                }
                            }
                            org.json.JSONArray tingBookList = body.optJSONArray("tingBookList");
                            if (tingBookList != null) {
                                int size = tingBookList.length();
                                for (int i = 0; i < size; i++) {
                                    org.json.JSONObject item = tingBookList.getJSONObject(i);
                                    int bookId = item.optInt("bookId");
                                    String bookName = item.optString("bookName");
                                    String author = item.optString("author");
                                    String player = item.optString("player");
                                    // Voice rows use -1 and "" for publisher and category and
                                    // store the player in the last field.
                                    BookExtraInfo bookExtraInfo = new BookExtraInfo(bookId, CONSTANT.BOOKTYPE_VOICE, bookName, -1, "", -1, "", author, "", player);
                                    extras.add(bookExtraInfo);
                                }
                            }
                            org.json.JSONArray albumList = body.optJSONArray("albumList");
                            if (albumList != null) {
                                int size = albumList.length();
                                for (int i = 0; i < size; i++) {
                                    org.json.JSONObject item = albumList.getJSONObject(i);
                                    int albumId = item.optInt("bookId");
                                    String albumName = item.optString("bookName");
                                    // The album speaker name comes from a nested object and is ""
                                    // when that object is absent.
                                    org.json.JSONObject speakerObj = item.optJSONObject("speaker");
                                    String speaker = "";
                                    if (speakerObj != null) {
                                        speaker = speakerObj.optString("name");
                                    }
                                    BookExtraInfo bookExtraInfo = new BookExtraInfo(albumId, 27, albumName, -1, "", -1, "", "", "", speaker);
                                    extras.add(bookExtraInfo);
                                }
                            }
                            // One batch write after all three lists are parsed. An exception in
                            // any list skips both the write and the message, so partial results
                            // are never stored.
                            DBAdapter.getInstance().batchExtraTable(extras);
                            APP.sendEmptyMessage(920042);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ArrayMap<String, String> params = new ArrayMap<>();
        if (!StringUtil.isEmpty(bookIds)) {
            params.put("ids", bookIds);
        }
        if (!StringUtil.isEmpty(audioIds)) {
            params.put("tingIds", audioIds);
        }
        if (!StringUtil.isEmpty(albumIds)) {
            params.put("albumIds", albumIds);
        }
        params.put("usr", Account.getInstance().getUserName());
        // Signing runs after every parameter, including usr, has been added. The URL is then built
        // from the same map with "usr" passed to getUrledParamStr.
        AccountTaskBase.putSignature(params);
        String url = URL.appendURLParamNoSign(URL.URL_BOOKRESOURCE_EXTRA) + "&" + Util.getUrledParamStr(params, "usr");
        request2.requestUrl(url);
    }
}
