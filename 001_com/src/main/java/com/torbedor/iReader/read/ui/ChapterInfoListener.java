/*
 * Handles the download-info response for a book being reopened. On data, it reads
 * body.Data.DownloadInfo, stores FileId as the activity's bookId, builds the new local path from
 * that id's book directory and the mapped file name, and posts ChapterLoadRunnable with the body
 * to the activity handler. Any parse failure or code 0 shows a toast and closes the activity.
 */
package com.torbedor.iReader.read.ui;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;

import org.json.JSONObject;

/**
 * 获取书籍下载信息的回调，解析出本地路径后交给主线程处理
 */
class ChapterInfoListener implements HttpEventListener {
    /**
     * 请求时传入的文件路径
     */
    final String filePath;
    /**
     * 阅读 Activity
     */
    final Activity_BookBrowser_TXT activity;

    ChapterInfoListener(Activity_BookBrowser_TXT txt, String filePath) {
        activity = txt;
        this.filePath = filePath;
    }

    @Override
    public void onHttpEvent(HttpRequest httpRequest, int eventCode, Object msg) {
        switch (eventCode) {
        case 5:
            // data
            if (msg != null) {
                try {
                    JSONObject data = new JSONObject((String) msg);
                    JSONObject body = data.getJSONObject("body");
                    JSONObject downloadInfo = body.getJSONObject("Data").optJSONObject("DownloadInfo");
                    // optInt yields 0 when FileId is absent, and that 0 then replaces the
                    // activity's bookId.
                    Activity_BookBrowser_TXT.setBookId(activity, downloadInfo.optInt("FileId"));
                    String realName = PATH.getRealValvivioBookName(downloadInfo.optString("FileName"));
                    // The path is read back through getBookId, so it uses the FileId just stored.
                    String pathName = PATH.getValviVioBookDir(Activity_BookBrowser_TXT.getBookId(activity)) + realName;
                    activity.getHandler().post(new ChapterLoadRunnable(this, pathName, body));
                } catch (Exception e) {
                    APP.showToast(APP.getString(R.string.error_common_progress));
                    activity.finish();
                }
            }
            break;
        case 0:
            APP.showToast(APP.getString(R.string.online_net_error_tip));
            activity.finish();
            break;
        default:
            break;
        }

    }
}
