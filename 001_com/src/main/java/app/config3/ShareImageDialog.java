/*
 * Bottom-sheet dialog that previews a bitmap and offers three actions: chat share (mode 1),
 * moments share (mode 2) and saving to the system album (mode 3). The caller supplies the picture
 * through setBitmap or setViewContent, with optional QR text, before calling show, which refuses
 * to open without a usable bitmap. Every action runs composeBitmap, which stacks a QR footer from
 * buildBottomView under the picture when QR text is set. The two share actions write that result
 * to a cache JPEG whose path goes to ShareHelper. Each action also notifies the click listener and
 * logs an event unless the extras mark the event as custom.
 */
package app.config3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.OnClickShareListener;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import callback.ImageCallback;

import app.util.StringUtil;
import app.util.BitmapLoader;
import app.util.BitmapUtil;

import tracking.BrightnessLogger;

public class ShareImageDialog {

    public String trackId;
    public String qrContent;
    public String titleText;
    public String descText;
    public Bundle extras;
    /**
     * Chooses the footer layout: ShareHelper.SHARE_BOTTOM_TYPE_QR_CENTER picks the centered QR
     * layout, and any other value picks the default one.
     */
    public int bottomType;
    /**
     * Fills the footer and serves as the QR background colour. It starts as the common region
     * colour and can be replaced with setBackgroundColor.
     */
    public int backgroundColor;

    public ZYDialog dialog;
    public Context context;
    public View rootView;
    public View wechatLayout;
    public View momentLayout;
    public View downloadLayout;
    public ImageView wechatIcon;
    public ImageView momentIcon;
    public ImageView downloadIcon;
    public ImageView contentImage;

    /**
     * The picture being shared. Every action and show check that it is neither null nor recycled
     * before using it.
     */
    public Bitmap bitmap;

    /**
     * Set by saveImage just before each share. It is an empty string when there was nothing to
     * compose.
     */
    public String savedPath;
    public OnClickShareListener listener;

    /**
     * The colour is read from application resources, so it does not depend on the context. A null
     * context falls back to the application context, so the layout can still inflate.
     */
    public ShareImageDialog(Context context) {
        this.context = context;
        backgroundColor = APP.getResources().getColor(R.color.common_region_bg);
        if (this.context == null) {
            this.context = APP.getAppContext();
        }

        rootView = LayoutInflater.from(this.context).inflate(R.layout.share_img, null);
        wechatLayout = rootView.findViewById(R.id.layout_wx);
        momentLayout = rootView.findViewById(R.id.layout_wxf);
        downloadLayout = rootView.findViewById(R.id.layout_download);

        wechatIcon = (ImageView)rootView.findViewById(R.id.share_mode_wx);
        momentIcon = (ImageView)rootView.findViewById(R.id.share_mode_wxf);
        downloadIcon = (ImageView)rootView.findViewById(R.id.share_mode_download);
        contentImage = (ImageView)rootView.findViewById(R.id.img_content);

        TextView cancelView = (TextView)rootView.findViewById(R.id.share_cancel);
        wechatIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx));
        momentIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf));
        downloadIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.img_download));
        // A tap on the backdrop outside the panel dismisses the dialog.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareImageDialog.this.dismissDialog();
            }
        });

        // Swallow clicks on the panel so they don't reach the dismissing root view
        rootView.findViewById(R.id.share_mode_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareImageDialog.this.dismissDialog();
            }
        });
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the image is composed and written, so the sheet
                // closes even if saving is slow. The share still runs with an empty path when no
                // bitmap was available.
                ShareImageDialog.this.dismissDialog();
                ShareImageDialog.this.saveImage();
                ShareHelper.share(1, ShareImageDialog.this.savedPath);
                if (ShareImageDialog.this.listener != null) {
                    ShareImageDialog.this.listener.onClick(1);
                }
                // Logging is skipped only when the extras hold SHARE_EVENT_CUSTOM set to true.
                // Missing extras, or a missing key, still log.
                if (ShareImageDialog.this.extras == null || !ShareImageDialog.this.extras.containsKey(ShareHelper.SHARE_EVENT_CUSTOM) || !ShareImageDialog.this.extras.getBoolean(ShareHelper.SHARE_EVENT_CUSTOM)) {
                    BrightnessLogger.logEvent(trackId, "", "a_wechat_friend", "分享给微信好友");
                }

            }
        });
        momentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareImageDialog.this.dismissDialog();
                ShareImageDialog.this.saveImage();
                ShareHelper.share(2, ShareImageDialog.this.savedPath);
                if (ShareImageDialog.this.listener != null) {
                    ShareImageDialog.this.listener.onClick(2);
                }
                if (ShareImageDialog.this.extras == null || !ShareImageDialog.this.extras.containsKey(ShareHelper.SHARE_EVENT_CUSTOM) || !ShareImageDialog.this.extras.getBoolean(ShareHelper.SHARE_EVENT_CUSTOM)) {
                    BrightnessLogger.logEvent(trackId, "", "a_wechat_moment", "分享到微信朋友圈");
                }

            }
        });
        // Unlike the share buttons, saving leaves the dialog open, and it is guarded against rapid
        // repeated taps.
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PluginRely.inQuickClick()) {
                    return;
                }
                // The composed bitmap may be null if the picture was cleared or recycled after
                // show.
                PluginRely.saveImageToSysAlbum(ShareImageDialog.this.composeBitmap());
                if (ShareImageDialog.this.listener != null) {
                    ShareImageDialog.this.listener.onClick(3);
                }

                if (ShareImageDialog.this.extras == null || !ShareImageDialog.this.extras.containsKey(ShareHelper.SHARE_EVENT_CUSTOM) || !ShareImageDialog.this.extras.getBoolean(ShareHelper.SHARE_EVENT_CUSTOM)) {
                    BrightnessLogger.logEvent(trackId, "", "save_image_button", "保存到相册");
                }

            }
        });
        applyNightMode();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Builds the QR footer view for an image of the given height, or returns null when content is
     * empty. For example, a 5000 px tall image gets a 60 dp code, one 9000 px tall gets 70 dp, and
     * one 3000 px tall gets 53 dp. The extras can override the size and colour afterwards.
     */
    public static View buildBottomView(int totalHeight, int bgColor, String content, String title, String desc, int type, Bundle extras) {
        int qrSize;
        if (StringUtil.isEmpty(content)) {
            return null;
        }
        // Taller images get a larger QR code
        if (totalHeight > 8000) {
            qrSize = Util.dipToPixel(70);
        } else if (totalHeight > 4000) {
            qrSize = Util.dipToPixel(60);
        } else {
            qrSize = Util.dipToPixel(53);
        }

        int qrColor = APP.getResources().getColor(R.color.common_text_secondary);
        if (extras != null) {
            // -1 marks a missing key, so a custom size or colour equal to -1 is treated as unset
            // and the computed default is kept.
            int customSize = extras.getInt(ShareHelper.QR_HEIGHT, -1);
            int customColor = extras.getInt(ShareHelper.QR_COLOR, -1);
            if (customSize != -1) {
                qrSize = customSize;
            }
            if (customColor != -1) {
                qrColor = customColor;
            }
        }

        // The file name depends only on the content's hash code, so equal QR content always maps
        // to the same cache path.
        String qrFileName = PATH.getCacheDir() + content.hashCode();
        View bottomView;
        if (type == ShareHelper.SHARE_BOTTOM_TYPE_QR_CENTER) {
            bottomView = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.share_bottom_qr_center, null);
        } else {
            bottomView = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.share_bottom_qr, null);
        }

        // The texts are set only when both title and description are non-empty. Otherwise the
        // layout's own text stays.
        if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(desc)) {
            TextView titleText = (TextView)bottomView.findViewById(R.id.share_bottom_tv_title);
            TextView descText = (TextView)bottomView.findViewById(R.id.share_bottom_tv_desc);
            titleText.setText(title);
            descText.setText(desc);
        }
        // The QR bitmap is drawn on the footer's background colour, so the code blends into the
        // footer it sits on.
        Bitmap qrBitmap = BitmapLoader.loadBitmapChecked(content, qrSize, qrSize, bgColor, qrColor, null, qrFileName, ImageCallback.H);
        ImageView qrImageView = (ImageView)bottomView.findViewById(R.id.share_bottom_iv_qr);
        qrImageView.setImageBitmap(qrBitmap);
        bottomView.setBackgroundColor(bgColor);
        return bottomView;
    }

    // Appends the QR footer below the shared image when QR content is set
    private Bitmap composeBitmap() {
        // A null return reaches saveImage as an empty path and reaches the album save as a null
        // bitmap.
        if (BitmapUtil.isRecycledOrNull(bitmap)) {
            return null;
        }

        if (StringUtil.isEmpty(qrContent)) {
            return bitmap;
        }

        // qrContent is non-empty at this point, so buildBottomView returns a view rather than
        // null. The footer's QR size follows the picture's height.
        View bottomView = ShareImageDialog.buildBottomView(bitmap.getHeight(), backgroundColor, qrContent, titleText, descText, bottomType, extras);
        Bitmap bottomBitmap = BitmapUtil.captureViewWithWidth(bottomView, bitmap.getWidth());
        int width = bitmap.getWidth();
        // The footer is captured at the picture's width and drawn straight beneath it. For
        // example, a 1080 x 4200 picture with a 300 px footer yields a 1080 x 4500 bitmap.
        int height = bitmap.getHeight() + bottomBitmap.getHeight();
        Bitmap combined = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(bottomBitmap, 0, bitmap.getHeight(), null);
        return combined;
    }

    private void saveImage() {
        Bitmap combined = composeBitmap();
        if (BitmapUtil.isRecycledOrNull(combined)) {
            savedPath = "";
        } else {
            // The millisecond timestamp gives each share its own file in the cache directory.
            savedPath = PATH.getCacheDir() + "screen_" + System.currentTimeMillis() + ".jpg";
            BitmapUtil.saveJpeg(combined, savedPath);
        }
    }

    /**
     * Runs only from the constructor, so the night palette reflects the mode at construction time.
     * A mode change while the object lives is not picked up.
     */
    private void applyNightMode() {
        if (!ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            return;
        }
        rootView.findViewById(R.id.share_mode_layout).setBackgroundColor(APP.getResources().getColor(R.color.common_bg_night));
        wechatIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx, true, false));
        momentIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf, true, false));
        downloadIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.img_download, true, false));
        int descColor = APP.getResources().getColor(R.color.common_text_tertiary_night);
        ((TextView)rootView.findViewById(R.id.share_mode_wx_desc)).setTextColor(descColor);
        ((TextView)rootView.findViewById(R.id.share_mode_wxf_desc)).setTextColor(descColor);
        ((TextView)rootView.findViewById(R.id.share_mode_download_desc)).setTextColor(descColor);
        rootView.findViewById(R.id.share_divider).setBackgroundColor(APP.getResources().getColor(R.color.common_divider_night));
        rootView.findViewById(R.id.layout_cancel).setBackgroundColor(APP.getResources().getColor(R.color.common_bg_night));
        ((TextView)rootView.findViewById(R.id.share_cancel)).setTextColor(APP.getResources().getColor(R.color.common_text_secondary_night));
    }

    public void setBackgroundColor(@ColorInt int bgColor) {
        backgroundColor = bgColor;
    }

    /**
     * The old drawable is cleared first, so a null or recycled bitmap leaves the preview empty
     * rather than showing the previous picture.
     */
    public void setBitmap(Bitmap bitmap, String content) {
        contentImage.setImageDrawable(null);
        qrContent = content;
        this.bitmap = bitmap;
        if (!BitmapUtil.isRecycledOrNull(this.bitmap)) {
            contentImage.setImageBitmap(this.bitmap);
        }
    }

    /**
     * A null view returns after updating qrContent, so the earlier bitmap, title and description
     * remain in place.
     */
    public void setViewContent(View contentView, String content) {
        contentImage.setImageDrawable(null);
        qrContent = content;
        if (contentView == null) {
            return;
        }
        titleText = "";
        descText = "";
        // A String[] tag with at least two entries supplies the footer title and description. Any
        // other tag leaves both empty, so buildBottomView keeps the layout's own text.
        if (contentView.getTag() != null && contentView.getTag() instanceof String[]) {
            String[] texts = (String[])contentView.getTag();
            if (texts.length > 1) {
                titleText = texts[0];
                descText = texts[1];
            }
        }
        // The captured bitmap replaces any earlier one, and show later requires it to be usable.
        bitmap = BitmapUtil.captureMeasuredView(contentView);
        if (!BitmapUtil.isRecycledOrNull(bitmap)) {
            contentImage.setImageBitmap(bitmap);
        }
    }

    public void setTrackId(String id) {
        trackId = id;
    }

    public void setListener(OnClickShareListener shareListener) {
        listener = shareListener;
    }

    public void setBottomTypeAndExtras(int type, Bundle bundle) {
        bottomType = type;
        extras = bundle;
    }

    /**
     * Nothing opens without a usable bitmap. Any dialog that is still showing is closed, and a new
     * one is built on every call.
     */
    public void show() {
        if (BitmapUtil.isRecycledOrNull(bitmap)) {
            return;
        }
        dismissDialog();
        // An Android view can have only one parent, so the reused root view is detached from the
        // previous dialog before it is set as content again.
        if (rootView.getParent() != null) {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        dialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).setTransparent(true).setWindowFormat(PixelFormat.TRANSLUCENT).setContent(rootView).create();
        dialog.show();
    }

}
