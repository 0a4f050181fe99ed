/*
 * Renders a web page in a WebView into a bitmap, caches it as an image file, and then copies it to
 * the gallery, shares it, or both, depending on a type code read from JSON. The helper builds a
 * CaptureBean from the JSON, and captureHtmlGeneratedImage posts LoadUrlRunnable to the main
 * handler. LoadUrlRunnable either reuses an existing cached file or loads the page, storing the
 * bean, type, cache path and an empty timeout marker as WebView tags and scheduling a timeout
 * check. readyCapture posts CaptureRunnable, which reads those tags back, so it only gets past its
 * first step after LoadUrlRunnable has tagged the same WebView. Page height comes from JavaScript
 * and is kept in a static field that all instances share and that the capture reads.
 */
package com.torbedor.iReader.online;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

import app.util.BitmapUtil;
import app.util.StringUtil;

/******************************************************************************
 * JSON 参数: "imgUrl": 要生成图片的Html网址, "maxSize": 生成Bitmap的最大大小,
 * "type": 0 显示到图库 1 分享 2 分享并显示到图库 3 仅存到缓存中,
 * "readyTime": 延迟多久后检查是否超时，单位：秒, "shareType": 分享类型,
 * "pos": 菜单上文字显示, "title": 分享标题, "content": 分享活动内容,
 * "linkUrl": 分享链接, "attr": 预留，备用
 ******************************************************************************/
public class HtmlCaptureImageHelper {

    /** 无网络 */
    public static final int          NET_TYPE_INVALID      = -1;
    /** 显示到图库 */
    public static final int          TYPE_GALLERY          = 0;
    /** 分享 */
    public static final int          TYPE_SHARE            = 1;
    /** 分享 + 显示到图库 */
    public static final int          TYPE_GALLERY_AND_SHARE = 2;
    /** 仅仅生成图片存到缓存中 */
    public static final int          TYPE_CACHE_ONLY    = 3;

    public WebView                   webView;
    public final String              imageUrl;            // 要生成静态图片的Html网址
    public final CaptureBean         captureBean;         // 所有其他参数的JavaBean

    /**
     * Missing keys fall back to 0 or "" through optInt and optString, so an absent readyTime makes
     * the timeout check run with no delay and an absent type means TYPE_GALLERY.
     */
    public HtmlCaptureImageHelper(JSONObject data, WebView webView) {
        this.webView = webView;
        imageUrl = data.optString("imgUrl");
        int max_size = data.optInt("maxSize");
        int type = data.optInt("type");
        int readyTime = data.optInt("readyTime");
        String shareType = data.optString("shareType");
        String pos = data.optString("pos");
        String title = data.optString("title");
        String content = data.optString("content");
        String linkUrl = data.optString("linkUrl");
        data.optJSONObject("attr");
        captureBean = new CaptureBean(imageUrl, readyTime, max_size, type, shareType, pos, title, content, linkUrl);
    }

    /**
     * Static, so it is shared by every helper and holds the height most recently reported by any
     * page; it is 0 until the JavaScript bridge first reports.
     */
    public static int webContentHeight = 0;

    public static int getWebContentHeight() {
        return webContentHeight;
    }

    /**
     * Returns the value it stored, so a caller can use the call as an expression.
     */
    public static int setWebContentHeight(int webContentHeight) {
        HtmlCaptureImageHelper.webContentHeight = webContentHeight;
        return webContentHeight;
    }

    /**
     * 加载Html网址并生成图片。
     */
    public void captureHtmlGeneratedImage() {
        // Does nothing when there is no WebView or the URL is empty; the work is posted to the
        // main handler because WebView calls must run on the UI thread.
        if (webView != null && !StringUtil.isEmpty(imageUrl)) {
            LoadUrlRunnable runnable = new LoadUrlRunnable(webView, imageUrl, captureBean);
            IreaderApplication.getInstance().getMainHandler().post(runnable);
        }
    }

    /** 截取WebView内容生成图片 */
    public void readyCapture() {
        // No checks here; CaptureRunnable depends on the tags that LoadUrlRunnable has already put
        // on this WebView.
        IreaderApplication.getInstance().getMainHandler().post(new CaptureRunnable(webView, captureBean));
    }

    /**
     * Parameter holder that travels as a WebView tag from LoadUrlRunnable to CaptureRunnable; the
     * constructor never sets startTime, so it keeps its default of 0 unless assigned directly.
     */
    public static class CaptureBean {
        public String mPageUrl;
        public int    readyTime;           // 等待时间(秒)
        public float  startTime;

        public int    maxSize;             // 生成Bitmap的最大大小
        public int    type;                // 显示到图库、分享、分享+显示到图库等
        public String shareType;           // 分享类型
        public String pos;                 // 菜单上显示的文字
        public String title;               // 分享标题
        public String content;             // 分享活动内容
        public String linkUrl;             // 分享链接

        public CaptureBean(String pageUrl, int readyTime, int maxSize, int type, String shareType, String pos,
                String title, String content, String linkUrl) {
            mPageUrl = pageUrl;
            this.readyTime = readyTime;

            this.maxSize = maxSize;
            this.type = type;
            this.shareType = shareType;
            this.pos = pos;
            this.title = title;
            this.content = content;
            this.linkUrl = linkUrl;
        }
    }

    public static class LoadUrlRunnable implements Runnable {
        /**
         * Each entry is used twice in onPageFinished: quoted as a label string and evaluated
         * unquoted as a JavaScript expression.
         */
        public String   heightScripts[] = new String[] { "document.body.offsetHeight" };
        public class Mobile{
            private Mobile() {
            }
            /**
             * The annotation is what lets page JavaScript call this method; the call arrives on
             * the WebView's JavaScript bridge thread, not the main thread.
             */
            @JavascriptInterface
            public void onGetWebContentHeight(String type, int height) {
                setWebContentHeight(height);
                String msg = "onGetWebContentHeight type=" + type + " height=" + height;
            }
        }
        public Mobile mobile = new Mobile();
        public WebViewClient webViewClient = new WebViewClient() {

            // For the single script, the loaded URL becomes
            // javascript:mobile.onGetWebContentHeight("document.body.offsetHeight",document.body.offsetHeight),
            // so the bridge receives both the label and the measured number.
            @Override
            public void onPageFinished(WebView view, String url) {
                for (int i = 0; i < heightScripts.length; i++) {// offsetHeight
                    view.loadUrl("javascript:mobile.onGetWebContentHeight(\"" + heightScripts[i] + "\"," + heightScripts[i] + ")");
                }
            }
        };

        public String       url;
        public WebView      webView;

        public CaptureBean  captureBean;

        public LoadUrlRunnable(WebView webView, String pageUrl, CaptureBean captureBean) {
            this.webView = webView;
            url = pageUrl;
            this.captureBean = captureBean;
        }

        @Override
        public void run() {
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                try {
                    settings.setJavaScriptEnabled(true);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The name "mobile" must match the object named in the javascript: URL built in
                // onPageFinished.
                webView.addJavascriptInterface(mobile, "mobile");
                webView.setWebViewClient(webViewClient);
                // The cache path is derived from the page URL, so a second request for the same
                // URL finds the earlier capture.
                final String imagePath = Util.getCapturedHtmlImagePath(url);
                // 判断是否存在，存在的话直接分享、保存
                if (FILE.isExist(imagePath)) {
                    if (captureBean.type == TYPE_SHARE || captureBean.type == TYPE_GALLERY_AND_SHARE) {
                        Bitmap b = VolleyLoader.getInstance().get(imagePath, 0, 0);
                        ShareHelper.shareImg(b, captureBean.linkUrl);
                    }

                    if (captureBean.type == TYPE_GALLERY || captureBean.type == TYPE_GALLERY_AND_SHARE) {
                        String dstImagePath = Util.getGalleryImagePath(imagePath);
                        if (!FILE.isExist(dstImagePath)) {
                            Util.copyImageToGallery(APP.getAppContext(), imagePath);
                        }
                    }

                    return;
                }
                // User-facing types show a toast when offline and a progress dialog otherwise;
                // cache-only stops silently when offline.
                if (captureBean.type != TYPE_CACHE_ONLY) {
                    // 没有网络
                    if (Device.getNetType() == NET_TYPE_INVALID) {
                        PluginRely.showToast(R.string.open_book_drm_no_net);
                        return;
                    }
                    APP.showProgressDialog("正在生成图片...");
                } else {
                    if (Device.getNetType() == NET_TYPE_INVALID) {
                        return;
                    }
                }

                // Writing an empty over-time tag clears any timeout marker from an earlier
                // request, so CaptureRunnable can proceed for this one.
                webView.loadUrl(url);
                webView.setTag(R.id.html_capture_image_bean, captureBean);
                webView.setTag(R.id.html_capture_image_type, captureBean.type);
                webView.setTag(R.id.html_capture_image_path, imagePath);
                webView.setTag(R.id.html_capture_image_over_time, "");

                // 等待指定时间后检查图片是否已生成，未生成则标记为超时
                IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String msg = "下载图片，延迟时间已到, type=" + captureBean.type;
                        LOG.eOnlyDebug("HtmlCaptureImageHelper", msg);

                        APP.hideProgressDialog();

                        // 图片可能已经生成，所以此处判断一下
                        if (!FILE.isExist(imagePath)) {
                            if (webView != null) webView.setTag(R.id.html_capture_image_over_time, imagePath);

                            // Only the three user-facing types get a toast; TYPE_CACHE_ONLY and
                            // any other value time out silently.
                            switch (captureBean.type) {
                            case TYPE_GALLERY:
                            case TYPE_SHARE:
                            case TYPE_GALLERY_AND_SHARE:
                                if (Device.getNetType() == NET_TYPE_INVALID) {
                                    PluginRely.showToast(R.string.open_book_drm_no_net);
                                } else {
                                    PluginRely.showToast("网络忙...稍后再试~"); // 超时
                                }
                                break;
                            }
                        }
                    }
                }, captureBean.readyTime * 1000);
            }
        }
    }

    /**
     * Draws the loaded WebView into a bitmap, saves it to the cache path from the tags, then
     * copies it to the gallery and/or shares it by type, stopping silently at any failure so the
     * timeout runnable is left to report.
     */
    public static class CaptureRunnable implements Runnable {
        public WebView    webView;
        public CaptureBean captureBean;

        public CaptureRunnable(WebView webView, CaptureBean captureBean) {
            this.webView = webView;
            this.captureBean = captureBean;
        }

        @Override
        public void run() {
            int type;
            String imagePath;
            String isOverTime;
            try {
                // If the type tag was never set, unboxing null throws and the catch below returns
                // quietly, so a capture without a prior load does nothing.
                type = (Integer) webView.getTag(R.id.html_capture_image_type);
                imagePath = (String) webView.getTag(R.id.html_capture_image_path);
                isOverTime = (String) webView.getTag(R.id.html_capture_image_over_time);

                // 从tag中重取参数到CaptureRunnable对象中，避免多次点击此菜单时，CaptureBean对象引用不一样。
                CaptureBean bean = null;
                // The tagged bean's fields are copied into this runnable's own bean, so the share
                // link used below comes from the latest load rather than from the object passed
                // in.
                if (webView.getTag(R.id.html_capture_image_bean) != null && webView.getTag(R.id.html_capture_image_bean) instanceof CaptureBean)
                    bean = (CaptureBean) webView.getTag(R.id.html_capture_image_bean);
                if (bean != null) {
                    captureBean.mPageUrl = bean.mPageUrl;
                    captureBean.readyTime = bean.readyTime;
                    captureBean.startTime = bean.startTime;
                    captureBean.maxSize = bean.maxSize;
                    captureBean.type = bean.type;
                    captureBean.shareType = bean.shareType;
                    captureBean.pos = bean.pos;
                    captureBean.title = bean.title;
                    captureBean.content = bean.content;
                    captureBean.linkUrl = bean.linkUrl;
                }
                // 防止用户多次点击菜单，在此判断一下
                if (!StringUtil.isEmpty(isOverTime)) return;
            } catch (Throwable e) {
                return;
            }

            // 防止因网络慢，内存不够而异常
            Bitmap bitmap;
            try {
                // The bitmap height is the static value last reported by JavaScript; out-of-memory
                // and other failures end the capture without a message.
                bitmap = Util.getWebViewBitmap(APP.getAppContext(), webView,getWebContentHeight());
            } catch (OutOfMemoryError | Exception e) {
                return;
            }

            // 上面bitmap生成可能会很慢，防止用户多次点击菜单，再判断一下
            if (!StringUtil.isEmpty(isOverTime)) return;

            // 不处理生成失败状态，如生成bitmap不成功的等回调走超时处理，以便实际网络情况再次判断等待
            if (BitmapUtil.isRecycledOrNull(bitmap)) return;

            // 缓存文件保存失败则不再继续
            if (StringUtil.isEmpty(Util.saveImageToTmp(APP.getAppContext(), imagePath, bitmap))) return;

            // 生成bitmap及缓存文件后再次判断，防止用户多次点击菜单
            if (!StringUtil.isEmpty(isOverTime)) return;

            // 拷贝到图库
            if (type == HtmlCaptureImageHelper.TYPE_GALLERY || type == HtmlCaptureImageHelper.TYPE_GALLERY_AND_SHARE) {
                // The gallery copy works from the saved cache file, which is why the save above
                // must succeed first.
                Util.copyImageToGallery(APP.getAppContext(), imagePath);
            }

            // The dialog is hidden only on this success path or by the timeout runnable.
            APP.hideProgressDialog();

            String msg = "CaptureRunnable，准备分享, type=" + type + ", isOverTime=" + isOverTime;
            LOG.eOnlyDebug("HtmlCaptureImageHelper", msg);

            if (type == HtmlCaptureImageHelper.TYPE_SHARE || type == HtmlCaptureImageHelper.TYPE_GALLERY_AND_SHARE) {
                // 未超时生成分享Bitmap
                if (!StringUtil.isEmpty(isOverTime)) return;
                // Shares the bitmap already in memory rather than re-reading the cached file.
                ShareHelper.shareImg(bitmap, captureBean.linkUrl);
            }
        }
    }
}
