/*
 * Handles incoming deep-link URIs by their path, turning each into an in-app navigation or book
 * action and logging an analytics event. handleUri routes the four known paths to handlers that
 * read the shared from, traceid and pageid query parameters, and appendParams copies these onto
 * the target URL. Each handler reports the scheme version read from app metadata through
 * getMetaDataInt. isSupportedScheme and canResolveIntent are standalone checks that callers use
 * when deciding whether to handle or forward a link.
 */
package app.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import app.launch.OnlineNavigator;

import java.util.HashMap;
import java.util.List;

public class SchemeHandler {
    // scheme列表
    public static final String[] SCHEMES = {"ireader"};
    // 基本参数
    public static final String PARAM_FROM = "from";
    public static final String PARAM_TRACE_ID = "traceid";
    public static final String PARAM_PAGE_ID = "pageid";
    public static final String PARAM_PVER = "pver";
    // paths
    public static final String PATH_OPEN_URL = "/openurl";
    public static final String PATH_SHOW_DETAIL = "/showdetail";
    public static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    public static final String PATH_READ_BOOK = "/readbook";

    // 打开url处理
    public static final String PARAM_URL = "url";
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BACK_FROM = "backfrom";

    // 显示详情页处理
    public static final String PARAM_BOOK_ID = "bookid";

    /**
     * Appends with '&', so url must already contain a query; from is sent as appkey and empty
     * values are skipped. Example: 'p?bid=5' with from 'x' and traceId 't' becomes
     * 'p?bid=5&appkey=x&traceid=t'.
     */
    public static String appendParams(String traceId, String from, String pageId, String url) {
        if (!TextUtils.isEmpty(from))
            url += "&appkey=" + from;


        if (!TextUtils.isEmpty(traceId))
            url += "&traceid=" + traceId;

        if (!TextUtils.isEmpty(pageId))
            url += "&pageid=" + pageId;

        return url;
    }

    public static int getMetaDataInt(String packageName, String elementName) {
        // Stays -1 when the package is not found, has no metadata, or lacks the key.
        int val = -1;
        PackageManager packageManager = null;
        try {
            Context context = APP.getAppContext();
            packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                if (metaData.containsKey(elementName)) {
                    val = metaData.getInt(elementName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("getMetaDataBundle", e.getMessage(), e);
        }
        return val;
    }

    public static String getSchemeVersion() {
        // Reads schemeVersion from the metadata of a fixed package name, so the result is "-1"
        // when that package or key is absent.
        return "" + getMetaDataInt("com.torbedor.read.iReader", "schemeVersion");
    }


    public static boolean isSupportedScheme(String scheme) {
        if (TextUtils.isEmpty(scheme))
            return false;
        for (int i = 0; i < SCHEMES.length; i++) {
            // Exact, case-sensitive match against the entries of SCHEMES.
            if (SCHEMES[i].equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canResolveIntent(String action) {
        Intent intent = new Intent(action);
        PackageManager pManager = APP.getAppContext().getPackageManager();
        // True when at least one activity can handle an intent carrying only this action.
        List<ResolveInfo> lst = pManager.queryIntentActivities(intent, 0);
        return (lst != null && lst.size() > 0);
    }

    public static void handleUri(Uri uri) {

        String path = uri.getPath();
        // A path matching none of the four constants falls through and is ignored, with no event
        // logged.
        if (TextUtils.isEmpty(path))
            return;
        if (path.equals(PATH_OPEN_URL)) {
            handleOpenUrl(uri);
        } else if (path.equals(PATH_SHOW_DETAIL)) {
            handleShowDetail(uri);
        } else if (path.equals(PATH_DOWNLOAD_BOOK)) {
            handleDownloadBook(uri);
        } else if (path.equals(PATH_READ_BOOK)) {
            handleReadBook(uri);
        }


    }

    public static void handleShowDetail(Uri uri) {
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // Both the detail page and the scm_detail event require a book id; without one the handler
        // does nothing.
        if (!TextUtils.isEmpty(bookId)) {
            // The book id goes into a fixed native detail route, and the tracking parameters are
            // appended after it.
            String praUrl = "ireaderpro://native/bookstore/book_detail?bookId=" + bookId;
            String urlFull = appendParams(traceId, from, pageId, praUrl);
            OnlineNavigator.openOnlineFull(urlFull, closeBack, backFrom, from, false);

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(PARAM_BOOK_ID, bookId);
            hashMap.put("traceId", traceId);
            hashMap.put(PARAM_FROM, from);
            hashMap.put(PARAM_PAGE_ID, pageId);
            hashMap.put("schemeVersion", getSchemeVersion());
            BEvent.event("scm_detail", hashMap);
        }
    }

    public static void handleOpenUrl(Uri uri) {
        // The target URL arrives encoded in the url query parameter and is decoded before the
        // tracking parameters are appended.
        String url = Uri.decode(uri.getQueryParameter(PARAM_URL));
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        url = appendParams(traceId, from, pageId, url);
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);

        // The full-page route handles an empty URL or either back flag; otherwise the URL opens in
        // the current activity.
        if (TextUtils.isEmpty(url) || closeBack || backFrom)
            OnlineNavigator.openOnlineFull(url, closeBack, backFrom, from, false);
        else
            OnlineNavigator.openOnlineUrl(APP.getCurrActivity(), url);

        // Logged whichever route was taken.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("traceId", traceId);
        hashMap.put(PARAM_FROM, from);
        hashMap.put(PARAM_PAGE_ID, pageId);
        hashMap.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_bkstore", hashMap);
    }

    public static void handleDownloadBook(Uri uri) {
        // A net type of -1 is handled as no connection: a toast is shown and nothing is logged.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.network_general_error);
            return;
        }
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("traceId", traceId);
        hashMap.put(PARAM_FROM, from);
        hashMap.put(PARAM_BOOK_ID, bookId);
        hashMap.put(PARAM_PAGE_ID, pageId);
        hashMap.put("schemeVersion", getSchemeVersion());
        // The event is sent before the id is parsed, so a malformed book id is still logged.
        BEvent.event("scm_dlbook", hashMap);
        // 添加书籍到书架
        if (!TextUtils.isEmpty(bookId)) {
            try {
                // A non-numeric id is caught and printed, leaving the shelf unchanged.
                PluginRely.addToBookShelf(Integer.parseInt(bookId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static void handleReadBook(Uri uri) {
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.network_general_error);
            return;
        }
        String bookId = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);

        String urlButton = URL.URL_BUTTONINFO;
        // The raw book id goes into bid first, and appendParams then adds from, traceid and
        // pageid.
        String qStr = "?bid=" + bookId;
        urlButton += qStr;
        // from,traceid,pageid
        urlButton = appendParams(traceId, from, pageId, urlButton);
        int id;
        try {
            // A missing or non-numeric book id makes parseInt throw, so the handler returns before
            // loading commands and without logging the event.
            id = Integer.parseInt(bookId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        JsCommandLoader.loadCommands(urlButton, id);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("traceId", traceId);
        hashMap.put(PARAM_FROM, from);
        hashMap.put(PARAM_BOOK_ID, bookId);
        hashMap.put(PARAM_PAGE_ID, pageId);
        hashMap.put("schemeVersion", getSchemeVersion());
        BEvent.event("scm_rdbook", hashMap);
    }
}
