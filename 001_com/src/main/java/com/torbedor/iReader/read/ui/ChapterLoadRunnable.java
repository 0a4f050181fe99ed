/*
 * Runs on the activity handler after the new book's path is known. It writes the path and bookId
 * into fragmentArgs and restyles the loading page if it is still attached. It then schedules
 * FragmentSwapRunnable 200 ms later, passing along the response body that it stores.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.widget.LoadingViewInReadPage;

import org.json.JSONObject;

class ChapterLoadRunnable implements Runnable {
    /**
     * 发起请求的回调
     */
    final ChapterInfoListener infoListener;
    /**
     * 书籍本地文件路径
     */
    final String filePath;
    /**
     * 响应中的 body 数据
     */
    final JSONObject jsonObject;

    ChapterLoadRunnable(ChapterInfoListener listener, String filePath, JSONObject jsonObject) {
        this.infoListener = listener;
        this.filePath = filePath;
        this.jsonObject = jsonObject;
    }

    @Override
    public void run() {

        Activity_BookBrowser_TXT.getFragmentArgs(infoListener.activity).putString(Activity_BookBrowser_TXT.filePathExtra, filePath);

        // BookId is written as a String only when it is not -1, as in the activity's first load.
        if (Activity_BookBrowser_TXT.getBookId(infoListener.activity) != -1) {
            Activity_BookBrowser_TXT.getFragmentArgs(infoListener.activity).putString(Activity_BookBrowser_TXT.bookIdExtra, String.valueOf(Activity_BookBrowser_TXT.getBookId(infoListener.activity)));
        }

        // getParent() is null once dismissPreLayout has removed the pre-layout, so only a loading
        // page that is still attached is restyled.
        if (Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity) != null && Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity).getParent() != null) {
            // 阅读加载页面
            Activity_BookBrowser_TXT.setLoadingView(infoListener.activity, (LoadingViewInReadPage) Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity).findViewById(R.id.loading_progress));
            Activity_BookBrowser_TXT.setDownloadRateView(infoListener.activity, (TextView) Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity).findViewById(R.id.download_rate));

            ConfigChanger rc = new ConfigChanger();
            if (rc.getRenderConfig().isUseBgImgPathForUnEngine()) {
                // 设置背景
                Bitmap bitmap = VolleyLoader.getInstance().get(infoListener.activity, rc.getRenderConfig().getBgImgPath());
                BitmapDrawable bg = new BitmapDrawable(bitmap);
                if (!ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_read_white")) {
                    bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bg.setDither(true);
                }
                Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity).setBackgroundDrawable(bg);
            } else {
                // Unlike the activity's first load, there is no night-mode check: the render
                // colour is always used.
                Activity_BookBrowser_TXT.getPreLayoutView(infoListener.activity).setBackgroundColor(rc.getRenderConfig().getBgColor());
            }

            int fontColor = rc.getRenderConfig().getFontColor();
            // Same half-transparent font colour as the activity uses; only the download rate text
            // is recoloured.
            fontColor = Color.argb(127, Color.red(fontColor), Color.green(fontColor), Color.blue(fontColor));
            Activity_BookBrowser_TXT.getDownloadRateView(infoListener.activity).setTextColor(fontColor);
        }
        // The fragment swap happens 200 ms later through FragmentSwapRunnable.
        infoListener.activity.getHandler().postDelayed(new FragmentSwapRunnable(this), 200L);
    }
}
