/*
 * Acts on links tapped in chapter ads. handleUrl dispatches on the URL scheme. Store and
 * plugin/page links open in-app through PageRouter and are reported as ad clicks. App links go to
 * DownloadTaskParser, and anything unmatched opens through an ACTION_VIEW intent.
 * handleChapAdScheme handles a separate encoded form that carries an action type and a target URL.
 * book and chapPageAdId, set through the setters, feed the click report.
 */
package reader.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

import app.charge.DownloadTaskParser;
import app.launch.OnlineNavigator;
import app.page.PageRouter;
import app.reader.notes.BookSession;

// 处理章节广告中的链接点击
public class ChapterAdHandler {

    public static final String HTTP_PREFIX = "http://";

    public static final String HTTPS_PREFIX = "https://";

    public static final String KEY_AD_ID = "zyadid";

    public static final String KEY_BOOK_ID = "bookid";

    public static final String KEY_CHAP_ID = "chapid";

    public static final String KEY_BOOK_NAME = "bookname";

    public BookSession book;

    public String chapPageAdId;

    public void handleChapAdScheme(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String[] arr = url.replace("iReaderDorsaLor://", "").split("@");
        if (arr.length < 2) {
            return;
        }
        String actionType = arr[0].replace("actionType.", "");
        String actionUrl = arr[1].replace("url=", "");
        if (actionType.equals("2")) {
            OnlineNavigator.openOnlineWithRightStr(actionUrl.replace("iReaderStore://", "http://"), "");
        } else {
            Uri uri = Uri.parse(actionUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    public void setBook(BookSession book) {
        this.book = book;
    }

    /**
     * 处理点击广告中的链接地址
     */
    public void handleUrl(Context context, BookSession book, String url) {

        // Any exception, including a null url or no activity able to take the intent, is printed
        // and swallowed.
        try {

            if (url.startsWith("iReaderStore://")) {

                // Store links are rewritten to http before opening in-app.
                url = url.replace("iReaderStore://", "http://");

                PageRouter.openUrlInternal(true, APP.getCurrActivity(), url, null, -1, true);

                reportChapAdClick();

            } else if (url.startsWith("iReaderAdVideo://")) {

                openAdVideo(context, url);

            } else if (url.startsWith("iReaderAudio://")) {

            } else if (url.startsWith("iReaderApp://")) {

                DownloadTaskParser.handleDownloadUri(APP.getCurrActivity(), url);

                trackAdUrl(book, url);

            } else if (url.startsWith("iReaderChap://")) {

                openChapter(url);

            } else if (url.startsWith("iReaderEpub://")) {

                if (book != null && book.getBookItem() != null) {

                    openEpub(book.getBookItem().mName, url);

                }

            } else if (url.startsWith("plugin://") || url.startsWith("page://")) {

                PageRouter.openUrlInternal(true, APP.getCurrActivity(), url, null, -1, true);

                reportChapAdClick();

            } else {

                if (!url.startsWith("/") && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {

                    url = "http://" + url;

                }
                APP.clearBookStatus();

                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                context.startActivity(intent);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Sends a click event only when a book item and a non-empty chapPageAdId are known. The event
     * names the reading page by book name and book id and the ad by chapPageAdId.
     */
    private void reportChapAdClick() {
        LOG.D("chapad2", "reportChapAdClickEvent mBook: " + book + " mChapPageAdId: " + chapPageAdId);
        if (book != null && book.getBookItem() != null && !TextUtils.isEmpty(chapPageAdId)) {
            String bookId = book.getBookItem().mBookID + "";
            String bookName = book.getBookItem().mName;
            Map<String, String> paramsMap = new ArrayMap<String, String>();
            paramsMap.put("page_type", "reading");
            paramsMap.put("page_name", bookName);
            paramsMap.put("page_key", bookId);
            paramsMap.put("cli_res_type", "ad");
            paramsMap.put("cli_res_id", chapPageAdId);
            BEvent.clickEvent(paramsMap, true, null);
            LOG.D("chapad2", "reportChapAdClickEvent done, bookId: " + bookId + " bookName: " + bookName + " mChapPageAdId: " + chapPageAdId);
        }
    }

    /**
     * Must be set before a click for reportChapAdClick to send anything.
     */
    public void setChapPageAdId(String chapPageAdId) {
        this.chapPageAdId = chapPageAdId;
    }

    // 读取广告链接相关的书籍与广告参数
    private void trackAdUrl(BookSession book, String url) {
        if (book != null) {
            BookItem item = book.getBookItem();
            if (item != null) {
                String bookName = item.mName;
                String.valueOf(item.mBookID);
            }
            String.valueOf(book.getCurrentChapterIndex());
        }
        if (url == null) {
            return;
        }
        try {
            Uri.parse(url).getQueryParameter("zyadid");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAdVideo(Context context, String url) {
    }

    private void openChapter(String url) {
    }

    private void openEpub(String bookName, String url) {
    }
}
