/*
 * Turns JSON response text into Result objects with org.json. parseBookPage checks the code, maps
 * each list item to a BookDetail and the page object to a PageInfo, and wraps both in a
 * BookListPage; parseStatus checks only the code. Both throw JSONCodeException for any non-zero
 * code instead of returning a failed Result, so a Result they return always has code 0.
 */
package app.message.model;

import com.torbedor.iReader.exception.JSONCodeException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Description: (数据解析器)
 */
public class BookParser {
    public static Result<BookListPage> parseBookPage(String body) throws JSONException, JSONCodeException {
        Result<BookListPage> result = new Result<BookListPage>();
        JSONObject object = new JSONObject(body);
        // A missing code key gives -1, so a body without a code is treated as a failure and
        // throws.
        result.code = object.optInt("code", -1);
        BookListPage bookListPage = new BookListPage();
        if (result.code != 0) {
            result.msg = object.optString("msg");
            // The message carries both parts, e.g. code 3 with msg "no data" gives "code:3 msg:no
            // data".
            throw new JSONCodeException(result.code, "code:" + result.code + " msg:" + result.msg);
        } else {
            JSONObject data = object.optJSONObject("body");
            JSONArray list = data.optJSONArray("list");
            List<BookDetail> bookList = new ArrayList<BookDetail>();
            for (int i = 0; i < list.length(); ++i) {
                JSONObject subJson = list.optJSONObject(i);
                BookDetail detail = new BookDetail();
                detail.setId(subJson.optInt("id"));
                detail.setTitle(subJson.optString("title"));
                detail.setContent(subJson.optString("content"));
                detail.setIcon(subJson.optString("icon"));
                detail.setUrl(subJson.optString("url"));
                detail.setSource(subJson.optString("source"));
                // optInt and optString fall back to 0 and an empty string, so absent keys leave
                // these fields at 0 or empty rather than null.
                detail.setReadStatus(subJson.optInt("is_read"));
                detail.setPublishTime(subJson.optString("publish_time"));
                detail.type = subJson.optString("type");

                // ext is optional; without it desc and bannerUrl stay null.
                JSONObject extObject = subJson.optJSONObject("ext");
                if (extObject != null) {
                    detail.setDesc(extObject.optString("desc"));
                    detail.setBannerUrl(extObject.optString("banner_url"));
                }

                bookList.add(detail);
            }
            bookListPage.setBookList(bookList);

            JSONObject pageInfoJson = data.optJSONObject("page");
            PageInfo pageInfo = new PageInfo();
            // has_next is kept as an int; PageInfo does not turn it into a boolean.
            pageInfo.setHasNext(pageInfoJson.optInt("has_next"));
            pageInfo.setEndId(pageInfoJson.optInt("end_id"));
            pageInfo.setPageSize(pageInfoJson.optInt("page_size"));
            pageInfo.setTotalRecord(pageInfoJson.optInt("total_record"));
            bookListPage.setPage(pageInfo);
        }
        result.data = bookListPage;
        return result;
    }

    public static Result<Object> parseStatus(String body) throws JSONException, JSONCodeException {
        Result<Object> result = new Result<Object>();
        JSONObject object = new JSONObject(body);
        result.code = object.optInt("code", -1);
        result.msg = object.optString("msg");
        if (result.code != 0) {
            // Unlike parseBookPage, the exception message is the bare msg, and a returned Result
            // carries msg but no data.
            throw new JSONCodeException(result.code, result.msg);
        }
        return result;
    }
}
