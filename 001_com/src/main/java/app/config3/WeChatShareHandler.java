/*
 * Sends a ShareBean to WeChat through its Open SDK. doShare first rejects the request, via
 * notifyFailure, when there is no network, no bean, no installed app or an API level that is too
 * old. It then has buildMessage fill a SendMessageToWX request, which is sent only when building
 * succeeds. Mode 2 targets the timeline and any other mode targets a chat session. The payload is
 * chosen by priority: mini program path, then web page link, then image, then plain text.
 */
package app.config3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.vellelor.iReaderFree.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.Platform.Share.ShareBean;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.File;
import java.nio.charset.StandardCharsets;

import app.thirdauth.WeChatApi;

import app.util.StringUtil;
import app.util.BitmapUtil;

public class WeChatShareHandler extends ShareHandler {
    /**
     * The mini program thumbnail is scaled to 300 x 240 when too large. That is the same 1.25
     * width-to-height ratio as MINI_THUMB_SCALE.
     */
    public static final int MINI_THUMB_HEIGHT = 240;
    /**
     * Web page thumbnails are scaled to this square size in pixels.
     */
    public static final int THUMB_SIZE = 106;
    public static final float MINI_THUMB_SCALE = 1.25f;
    /**
     * When false, mini program shares use the preview type instead of release.
     */
    public static boolean miniProgramRelease = true;

    public WeChatShareHandler(ShareBean bean) {
        super(bean);
    }

    @Override
    public void prepare() {

    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void doShare() {
        // A network type of -1 is reported as a network error before any WeChat API is created.
        if (Device.getNetType() == -1) {
            notifyFailure(APP.getString(R.string.network_general_error));
            return;
        }
        if (shareBean == null) {
            notifyFailure(APP.getString(R.string.error_data));
            return;
        }

        IWXAPI api = WeChatApi.createApi(APP.getAppContext());
        boolean supportsBase = WeChatApi.supportsBaseApi(APP.getAppContext(), api);
        boolean supportsNew = WeChatApi.supportsNewApi(APP.getAppContext(), api);
        // The checks run in order: installation, then the newer API, then, for timeline mode only,
        // the base API. The first failing check is the one reported.
        if (!WeChatApi.isApiInstalled(APP.getAppContext(), api)) {
            notifyFailure(APP.getString(R.string.WXAppInstalled_noSpace));
            return;
        }
        if (!supportsNew) {
            notifyFailure(APP.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        }
        if (2 == shareBean.mMode && !supportsBase) {
            notifyFailure(APP.getString(R.string.WXAppInstalled_api_low_friend_fail));
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // buildMessage reports its own failures, so a false result simply means nothing is sent.
        if (buildMessage(api, req)) {
            api.sendReq(req);
        }
    }

    /**
     * The type prefix is followed by the current time in ms, so "webpage" becomes "webpage" plus
     * the timestamp. A null type yields only the timestamp.
     */
    private String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private boolean isAndroidROrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Compares the installed app's supported API level against a fixed threshold. Together with
     * Android R or later, this selects the content URI path for images.
     */
    private boolean supportsFileShare(IWXAPI api) {
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }

    // Shares the file through the FileProvider and grants WeChat read access to it
    private String getFileUri(File file) {
        // Returns null for a missing file, and that null is then handed to setImagePath.
        if ((file == null) || !file.exists()) {
            return null;
        }
        Context ctx = PluginRely.getAppContext();
        // The authority is the app's package name plus ".provider", which must match the
        // FileProvider declared for the app.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", file);
        ctx.grantUriPermission("com.tencent.mm", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    /**
     * A false return makes doShare send nothing. A failure callback fires only when building a
     * mini program, web page or image message throws.
     */
    private boolean buildMessage(IWXAPI api, SendMessageToWX.Req req) {
        WXMediaMessage wxMessage = new WXMediaMessage();
        req.message = wxMessage;
        // Mode 2 goes to the timeline and every other value goes to a chat session.
        req.scene = 2 == shareBean.mMode ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // A title longer than 512 UTF-8 bytes is cut to its first 80 characters plus "...", and
        // the cut title is also written back into the bean.
        if (!TextUtils.isEmpty(shareBean.mTitle)
                && shareBean.mTitle.getBytes(StandardCharsets.UTF_8).length > 512) {
            shareBean.mTitle = shareBean.mTitle.substring(0, 80);
            shareBean.mTitle += "...";
        }
        wxMessage.title = shareBean.mTitle;
        wxMessage.description = shareBean.mContent;

        boolean ok;
        // When several fields are set, only the first non-empty one counts. For example, a bean
        // with both a link and an image URL becomes a web page with a thumbnail.
        if (!StringUtil.isEmpty(shareBean.mMiniProgramUrl)) {
            ok = buildMiniProgramMessage(req, wxMessage);
        } else if (!StringUtil.isEmpty(shareBean.mLinkUrl)) {
            ok = buildWebpageMessage(req, wxMessage);
        } else if (!StringUtil.isEmpty(shareBean.mImgUrl)) {
            ok = buildImageMessage(req, wxMessage, api);
        } else {
            ok = buildTextMessage(req, wxMessage);
        }
        return ok;
    }

    private boolean buildWebpageMessage(SendMessageToWX.Req req, WXMediaMessage wxMessage) {
        try {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareBean.mLinkUrl;
            req.transaction = buildTransaction("webpage");
            Bitmap bitmap = shareBean.loadBitmap();
            if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                // The bitmap is cut to a 1:1 ratio using the common background colour, then scaled
                // to 106 x 106 and sent as PNG bytes. A missing bitmap sends the link without a
                // thumbnail.
                bitmap = BitmapUtil.cropToRatio(bitmap, 1.0f, APP.getResources().getColor(R.color.common_bg));
                bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
                wxMessage.thumbData = BitmapUtil.compressToPng(bitmap, true);
                BitmapUtil.recycleBitmap(bitmap);
            }
            wxMessage.mediaObject = webpageObject;
            return true;
        } catch (Exception e) {
            e.getMessage();
            notifyFailure(APP.getString(R.string.error_data));
            return false;
        }
    }

    /**
     * Uses the bean's content as the text. It is the fallback when no mini program, link or image
     * URL is set.
     */
    private boolean buildTextMessage(SendMessageToWX.Req req, WXMediaMessage wxMessage) {
        try {
            req.transaction = buildTransaction("text");
            WXTextObject textObject = new WXTextObject();
            textObject.text = shareBean.mContent;
            wxMessage.mediaObject = textObject;
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }

    private boolean buildMiniProgramMessage(SendMessageToWX.Req req, WXMediaMessage wxMessage) {
        try {
            req.transaction = buildTransaction("miniProgram");
            Bitmap bitmap = shareBean.loadBitmap();
            bitmap = BitmapUtil.centerCropWithDefaultColor(bitmap, MINI_THUMB_SCALE);
            if (!BitmapUtil.isRecycledOrNull(bitmap)) {
                // Shrink the thumbnail when it is too large for the mini program card
                if (bitmap.getByteCount() > 128000) {
                    // A raw byte count above 128000 alone is not enough to shrink the image. For
                    // example, a 500 x 400 ARGB bitmap holds 800000 bytes but is kept if its PNG
                    // encoding stays at or below 128000 bytes.
                    if (BitmapUtil.compressToPng(bitmap, false).length > 128000) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, 300, MINI_THUMB_HEIGHT, true);
                    }
                }
                wxMessage.thumbData = BitmapUtil.compressToPng(bitmap, true);
                BitmapUtil.recycleBitmap(bitmap);
            }
            WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
            // The link URL is also set on the object, next to the mini program path.
            miniProgramObject.webpageUrl = shareBean.mLinkUrl;
            miniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            miniProgramObject.userName = "YOUR_MINI_PROGRAM_ID";
            // The type starts as release and switches to preview only when the static flag is
            // turned off.
            if (!miniProgramRelease) {
                miniProgramObject.miniprogramType = WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW;
            }

            miniProgramObject.path = shareBean.mMiniProgramUrl;
            wxMessage.mediaObject = miniProgramObject;
            return true;
        } catch (Exception e) {
            e.getMessage();
            notifyFailure(APP.getString(R.string.error_data));
            return false;
        }
    }

    private boolean buildImageMessage(SendMessageToWX.Req req, WXMediaMessage wxMessage, IWXAPI api) {
        try {
            // An image that is not in the local cache returns false without a failure callback, so
            // the caller gets no report.
            if (!shareBean.isImageCached()) {
                return false;
            }
            WXImageObject imageObject = new WXImageObject();
            // On Android R or later, with a new enough app, the image goes as a FileProvider URI
            // with read permission granted. Otherwise the raw file path is used.
            if (supportsFileShare(api) && isAndroidROrAbove()) {
                imageObject.setImagePath(getFileUri(new File(shareBean.mImgUrl)));
            } else {
                imageObject.setImagePath(shareBean.mImgUrl);
            }

            req.transaction = buildTransaction("img");
            wxMessage.mediaObject = imageObject;
            return true;
        } catch (Exception e) {
            e.getMessage();
            notifyFailure(APP.getString(R.string.error_data));
            return false;
        }
    }
}
