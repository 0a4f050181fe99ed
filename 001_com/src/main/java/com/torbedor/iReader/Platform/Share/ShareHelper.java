/*
 * Static entry points for sharing: link and mini-program shares build a ShareBean and run it
 * through a shared static ShareHandler delegate, while view, image and link shares open dialogs on
 * the current activity. share() first swaps an http(s) image URL for a local cached file,
 * downloading it behind a progress dialog when it is missing and then re-entering share() with the
 * local path. Delegate selection, listener wiring and the prepare-or-share choice run on the main
 * thread, and onShareWxResult later reports the outcome to that same delegate. View shares can
 * poll an ImgShareInteract view through PendingLoadCover until it is ready.
 */
package com.torbedor.iReader.Platform.Share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.util.StringUtil;

import app.config3.BookShareHelper;
import app.config3.ShareHandler;
import app.config3.ShareImageDialog;
import app.config3.ShareLinkDialog;
import app.config3.WeChatShareHandler;

public class ShareHelper {

	@VersionCode(20100)
    public static String QR_HEIGHT = "QR_HEIGHT";//二维码样式中二维码在屏幕中的高
    @VersionCode(20100)
    public static String QR_COLOR = "QR_COLOR";

    /**
     * Shared by every share call and by onShareWxResult. share() overwrites it for WeChat modes;
     * for other modes whatever was set last is reused.
     */
    public static ShareHandler shareDelegate;

    public static ShareHandler getShareDelegate() {
    	return shareDelegate;
    }

    /**
     * Returns the delegate just stored so the call can be chained.
     */
    public static ShareHandler setShareDelegate(ShareHandler delegate) {
    	shareDelegate = delegate;
    	return shareDelegate;
    }

    /**
     * Image-only share: title, content and link are empty strings, and no listener is attached.
     */
    public static void share(int mode, String imgUrl) {
    	share(mode, "", "", "", imgUrl);
    }

	public static void share(int mode, String title, String content, String linkUrl, String imgUrl) {
		share(mode, title, content, linkUrl, imgUrl, null, null);
	}

	@VersionCode(10300)
	public static void share(int mode, String title, String content, String linkUrl, String imgUrl, Bundle bundle, IShareListener listener){
		ShareBean shareBean = new ShareBean();
		shareBean.mMode = mode;
		shareBean.mTitle = title;
		shareBean.mContent = content;
		shareBean.mLinkUrl = linkUrl;
		shareBean.mImgUrl = imgUrl;
		share(shareBean, listener);
	}

    @VersionCode(10200)
    public static void shareMiniProgram(String title, String content, String linkUrl, String miniProgramUrl, String imgUrl){
        shareMiniProgram(title, content, linkUrl, miniProgramUrl, imgUrl, null);
    }

    @VersionCode(10610)
    public static void shareMiniProgram(String title, String content, String linkUrl, String miniProgramUrl, String imgUrl, IShareListener listener){
        if (APP.getCurrActivity() == null) {
            return;
        }

        ShareBean shareBean = new ShareBean();
        shareBean.mMode = ShareBean.MODE_WX;
        shareBean.mTitle = title;
        shareBean.mContent = content;
        shareBean.mLinkUrl = linkUrl;
        shareBean.mImgUrl = imgUrl;
        shareBean.mMiniProgramUrl = miniProgramUrl;

        share(shareBean, listener);
    }

    /**
     * Creates a new BookShareHelper per call and binds book and chapter before opening the share
     * UI.
     */
    public static void shareBook(int bookId, int chapterID, String title, String content, String linkUrl, Bundle bundle) {
    	BookShareHelper shareHelper = new BookShareHelper(APP.getCurrActivity());
    	shareHelper.bindBook(bookId, chapterID, title, content, linkUrl, bundle);
    	shareHelper.openShare();
    }
    
    @VersionCode(11000)
    public static void shareBook(int bookId, String title, String shareTitle, String shareContent, String linkUrl, Bundle bundle) {
    	BookShareHelper shareHelper = new BookShareHelper(APP.getCurrActivity());
    	shareHelper.updateBookInfo(bookId, title, shareTitle, shareContent, linkUrl, bundle);
    	shareHelper.openShare();
    }

    public static void share(ShareBean mgr) {
    	share(mgr, null);
    }

	@VersionCode(10300)
    public static void share(final ShareBean bean, final IShareListener listener){
        if(bean == null){
            return;
        }

        // 找到文件缓存路径
        if (!StringUtil.isEmpty(bean.mImgUrl) && (bean.mImgUrl.startsWith("http://") || bean.mImgUrl.startsWith("https://"))) {

            // The cache path is derived from the URL, so repeated shares of the same image reuse
            // one file.
            String filePath = PluginRely.getDownloadFullIconPathHashCode(bean.mImgUrl);

            if(!FILE.isExist(filePath)){

                // Returns early; downloadAndShare calls share() again with the local path. That
                // second call cannot loop, because the path no longer starts with http.
                downloadAndShare(bean, filePath, listener);
                return;

            }else{
                // Mutates the caller's bean so the handler receives a file path instead of the
                // URL.
                bean.mImgUrl = filePath;
            }
        }

        // 需要在主线程
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// 如果需要的话设置渠道委托对象
				if (bean.mMode == ShareBean.MODE_WX || bean.mMode == ShareBean.MODE_WXF) {
					// A fresh handler is built on every WeChat share, replacing the previous
					// delegate and dropping any listener set on it.
					setShareDelegate(new WeChatShareHandler(bean));
				}

				// Reached for other modes, such as MODE_PHOTO_ALBUM, when no delegate was set
				// earlier; the share is then dropped.
				if (getShareDelegate() == null)
					return;

				// 设置监听器
				getShareDelegate().setListener(listener);
				// 不可用时先做准备，否则执行分享
				if (!getShareDelegate().isSupported()) {
					// When the handler reports it is not supported, it is asked to prepare instead
					// of sharing. A later call is needed to actually share.
					getShareDelegate().prepare();
				} else {	// 执行分享任务
					getShareDelegate().doShare();
				}
			}
		});
	}

	/** 下载网络图片后分享 */
	public static void downloadAndShare(final ShareBean bean, final String filePath, final IShareListener listener){

        // 下载文件
        final HttpRequest2 httpRequest2 = new HttpRequest2();
        // Only the completion and failure events are handled; any other event is ignored while the
        // progress dialog stays up.
        httpRequest2.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest req, int event, Object arg2) {

                // 下载完成
                if(event == 7){
                    APP.hideProgressDialog();

                    // Completion alone is not trusted: a missing file after download is reported
                    // as a failed share.
                    if(!FILE.isExist(filePath)){
                        APP.showToast(R.string.share_fail);
                        return;
                    }

                    bean.mImgUrl = filePath;
                    // Re-enters share() with the local file, which now takes the cached branch.
                    share(bean, listener);

                }else if (event == 0){ // 下载失败
                    APP.hideProgressDialog();
                    APP.showToast(R.string.share_fail);
                }
            }
        });

        // Cancelling the dialog cancels the request. The listener then never reaches share().
        APP.showProgressDialog(APP.getString(R.string.tip_loading), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object tag) {
                httpRequest2.cancel();
            }
        }, null);

        // Writes straight to the cache path that share() checks.
        httpRequest2.download(bean.mImgUrl, filePath);
    }

	public static void shareImg(View view, String url) {
		// Defaults: the common region background colour, an empty track event, and, through the
		// four-argument overload, the QR-left bottom layout.
		shareImg(view, url, APP.getResources().getColor(R.color.common_region_bg), "");
	}
    
    public static void shareImg(View view, String url, @ColorInt int color) {
        shareImg(view, url, color, "", SHARE_BOTTOM_TYPE_QR_LEFT);
    }

    @VersionCode(20100)
    public static void shareImg(View view, String url, @ColorInt int color, int bottomType) {
        shareImg(view, url, color, "", bottomType);
    }

    @VersionCode(10900)
    public static void shareQrCodeLeft(View view, String url, @ColorInt int color, String trackEvent) {
        // Goes straight to the dialog via shareQrCodeWithStyle with a null bundle. Unlike
        // shareImg, it never waits for an ImgShareInteract view to become ready.
        shareQrCodeWithStyle(view, url, color, trackEvent, SHARE_BOTTOM_TYPE_QR_LEFT, null);
    }

    public static void shareImg(View view, String url, @ColorInt int color, String trackEvent) {
        shareImg(view, url, color, trackEvent, SHARE_BOTTOM_TYPE_QR_LEFT);
    }

    @VersionCode(20100)
    public static void shareImg(View view, String url, @ColorInt int color, String trackEvent, int bottomType) {
        shareImg(view, url, color, trackEvent, bottomType, null);
    }

    @VersionCode(20100)
    public static void shareImg(View view, String url, @ColorInt int color, String trackEvent, int bottomType, Bundle bundle) {
        shareImg(view, url, color, trackEvent, bottomType, bundle, null);
    }

    /**
     * Shares an already rendered bitmap. Nothing happens without a current activity.
     */
    public static void shareImg(Bitmap bitmap, String url) {
        if(APP.getCurrActivity() == null){
            return;
        }

    	ShareImageDialog dialog = new ShareImageDialog(APP.getCurrActivity());
		dialog.setBitmap(bitmap, url);
		dialog.show();
    }

    @VersionCode(20400)
    public static void shareImg(View view, String url, @ColorInt int color, String trackEvent, int bottomType, Bundle bundle, OnClickShareListener listener) {
        // 等待view可分享时分享
        if(APP.getCurrActivity() == null){
            return;
        }

        // Only views implementing ImgShareInteract are waited on. Any other view is shared
        // immediately.
        boolean notReady = view instanceof ImgShareInteract && !((ImgShareInteract)view).isReady();
        if(notReady){
            final Handler handler = APP.getCurrHandler();
            if (handler == null) {
            	// Without a handler there is no way to poll, so the dialog opens at once even
            	// though the view is not ready.
            	showShareDialog(view, url, color, trackEvent, bottomType, bundle, listener);
                return;
            }
            final PendingLoadCover cover = new PendingLoadCover(handler, (ImgShareInteract) view, url, color, trackEvent, bottomType, bundle);
            // The listener is set after construction because the constructor does not take it.
            cover.listener = listener;
            APP.showProgressDialog(APP.getString(R.string.common_tip_progress), new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object tag) {
                    // Removes the one Runnable instance that is reposted on each retry, so
                    // cancelling stops any pending poll.
                    handler.removeCallbacks(cover);
                }
            });

            // The first check runs 50 ms later; PendingLoadCover keeps rescheduling itself from
            // there.
            handler.postDelayed(cover, 50);

        }else{
        	showShareDialog(view, url, color, trackEvent, bottomType, bundle, listener);
        }
    }

    @VersionCode(10900)
    public static class PendingLoadCover implements Runnable {

        public Handler handler;
        public ImgShareInteract view;
        public String url;

        @ColorInt
        public int color;

        /**
         * Starts at 0 and rises by exactly one per run, so the equality check against 20 is always
         * reached.
         */
        public int retryCount;
        public String trackEvent;
        public int bottomType;
        public Bundle bundle;
        public OnClickShareListener listener;


        public PendingLoadCover(Handler target, ImgShareInteract view, String url, @ColorInt int color, String trackEvent, int bottomType, Bundle bundle) {
            handler = target;
            this.view = view;
            this.url = url;
            this.color = color;
            this.trackEvent = trackEvent;
            this.retryCount = 0;
            this.bottomType = bottomType;
            this.bundle = bundle;
        }

        @Override
        public void run() {

            // Worked example: the first run happens at about 50 ms with count 1. Each not-ready
            // run reposts itself, and the twentieth run, at about 1000 ms, opens the dialog
            // whether or not the view is ready.
            this.retryCount++;

            // 最多重试到第20次，之后直接分享
            if (retryCount != 20 && view != null && !view.isReady()) {

                // With no handler the wait ends early and the dialog opens with the view still not
                // ready.
                if (null != handler) {
                    handler.postDelayed(this, 50);
                    return;
                }
            }

            // Hides the progress dialog shown by shareImg before opening the share dialog.
            APP.hideProgressDialog();
            showShareDialog((View) view, url, color, trackEvent, bottomType, bundle, listener);
        }
    }

    @VersionCode(10900)
    public interface ImgShareInteract {
        /**是否已准备好*/
        boolean isReady();
    }

    @VersionCode(20100)
    public static int SHARE_BOTTOM_TYPE_QR_LEFT = 1;//二维码在左边

    @VersionCode(20100)
    public static int SHARE_BOTTOM_TYPE_QR_CENTER = 2;//二维码在中间

    /**
     * Opens the link dialog without tracking parameters or a result listener; it returns quietly
     * without a current activity.
     */
    public static void shareLink(String title, String content, String linkUrl, String imgUrl) {
        if(APP.getCurrActivity() == null){
            return;
        }

    	ShareLinkDialog dialog = new ShareLinkDialog(APP.getCurrActivity());
		dialog.setShareContent(title, content, linkUrl, imgUrl);
		dialog.show();
    }

    @VersionCode(10300)
    public static void shareLink(String title, String content, String linkUrl, String imgUrl, Bundle trackParams, IShareListener listener) {
        if(APP.getCurrActivity() == null){
            return;
        }

        ShareLinkDialog dialog = new ShareLinkDialog(APP.getCurrActivity());
        dialog.setShareContentWithListener(title, content, linkUrl, imgUrl, trackParams, listener);

        dialog.show();
    }

    @VersionCode(20100)
  	public static void shareQrCodeWithStyle(View target, String url, @ColorInt int color, String trackEvent, int bottomType, Bundle bundle) {
    	showShareDialog(target, url, color, trackEvent, bottomType, bundle, null);
      }

    @VersionCode(20400)
    public static void showShareDialog(View target, String url, @ColorInt int color, String trackEvent, int bottomType, Bundle bundle, OnClickShareListener listener) {
        if(APP.getCurrActivity() == null){
            return;
        }

        ShareImageDialog dialog = new ShareImageDialog(APP.getCurrActivity());
        dialog.setViewContent(target, url);
        dialog.setBackgroundColor(color);
        dialog.setTrackId(trackEvent);
        dialog.setListener(listener);
        dialog.setBottomTypeAndExtras(bottomType, bundle);
        dialog.show();
    }

    @VersionCode(20400)
    // 自定义事件
    public static String SHARE_EVENT_CUSTOM = "SHARE_EVENT_CUSTOM";

    public static void onShareWxResult(final boolean result, final String trackEvent) {

        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Results are forwarded only when the current delegate holds a WeChat-mode bean.
                // Results arriving after a non-WeChat delegate was installed are dropped.
                if(getShareDelegate() != null
                        && getShareDelegate().shareBean != null
                        && (getShareDelegate().shareBean.mMode == ShareBean.MODE_WX
                        ||
                        getShareDelegate().shareBean.mMode == ShareBean.MODE_WXF
                )
                        ){

                    // 分享成功/失败后的任务
                    if(result){
                        getShareDelegate().notifySuccess();
                    }else{
                        // Failures are reported with an empty message because the caller passes
                        // only a boolean.
                        getShareDelegate().notifyFailure("");
                    }

                }


            }
        });
      }

    // 设置分享结果监听
    @Deprecated
    public static void setShareListener(final IShareListener listener) {
        // Applies only to the delegate present when the Runnable runs. The next WeChat share
        // replaces that delegate and uses the listener passed to share() instead.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (getShareDelegate() != null)
					getShareDelegate().setListener(listener);
			}
		});
	}

    /**
     * Plain alias for shareQrCodeWithStyle, with no readiness wait and no click listener.
     */
    public static void shareQrCode(View target, String url, int color, String trackEvent, int bottomType, Bundle bundle) {
        shareQrCodeWithStyle(target, url, color, trackEvent, bottomType, bundle);
    }
}
