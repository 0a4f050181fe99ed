/*
 * Shows an inline image in the rich-text editor as a replacement span and runs its lifecycle: a
 * local picture is scaled, previewed and uploaded, and an already uploaded one is fetched by its
 * show URL through VolleyLoader. The constructor calls initPaints, which prepares a camera copy,
 * builds paints and the progress and placeholder drawables, sizes the image and span from the
 * inherited mTotalWidth, measures the status texts, then starts the upload or download. mState
 * holds the shared state: the transfer callbacks set it to ready or failed, drawInner picks what
 * to paint from it, and a tap on the retry text placed during drawing restarts the transfer.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.core.download.OnUploadEventListener;
import com.torbedor.iReader.core.download.Upload;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import android.support.extend.swipeRefreshLayout.drawable.MaterialProgressDrawable;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorUiUtil;
import com.torbedor.iReader.uploadicon.UploadIconUtil;

import org.json.JSONObject;

import app.util.StringUtil;

/**
 * Span whose width and height come from measureImage, not from the text it replaces, so the editor
 * lays out a box the size of the scaled image.
 */
public class ZyImgSpan extends ZyReplacementSpan {

    /**
     * Pixel sizes are computed once when the class loads, so they follow the display density at
     * that moment.
     */
    public static final int ICON_TEXT_GAP = Util.dipToPixel2(8);
    public static final int ICON_SIZE = Util.dipToPixel2(16);
    public static final int ERROR_ICON_GAP = PluginRely.getDimen(R.dimen.dp_4);
    public static final int PLACEHOLDER_SIZE = PluginRely.getDimen(R.dimen.dp_32);
    public static final int TEXT_PADDING_VER = PluginRely.getDimen(R.dimen.dp_5);
    public static final int TEXT_GAP = Util.dipToPixel2(4);
    public static final int DEFAULT_HEIGHT = PluginRely.getDimen(R.dimen.dp_76);
    /**
     * Values of mState; drawInner, drawImage and the touch methods all switch on these six codes.
     */
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_UPLOAD_FAILED = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_DOWNLOAD_FAILED = 5;
    public static final int STATE_PATH_ERROR = 6;
    /**
     * Current upload job; startUpload cancels any earlier one before replacing it, and
     * releaseResource cancels it.
     */
    public Upload mUpload;
    /**
     * Bitmap painted into mImgRect; during upload it is the local preview, after a successful
     * upload or download it is the loaded image.
     */
    public Bitmap mBitmap;
    public Paint mImagePaint;
    public Paint mBgPaint;
    public Paint mMaskPaint;
    /**
     * Area the bitmap is drawn into, set by measureImage and reshaped by resolveLocalImage when
     * the path is missing.
     */
    public Rect mImgRect;
    /**
     * Stays 0 until startUpload, resolveLocalImage or startDownload sets it, and drawInner matches
     * no case for 0.
     */
    public int mState;
    public int mImgWidth;
    public int mImgHeight;
    public int mSpanWidth;
    public int mSpanHeight;
    public Drawable mSelectDrawable;
    public ImgInsertInfo mInsertInfo;
    /**
     * Path of the scaled local file that is previewed and uploaded; after a successful upload it
     * is renamed to the download cache key.
     */
    public String mDownloadPath;
    //text.
    public Paint mTextPaint;
    public Paint mHintPaint;
    public Paint mAccentPaint;
    public String mUploadingText;
    public String mFailText;
    public String mRetryText;
    public String mPathErrorText;
    public int mUploadingTextWidth;
    public int mUploadingTextHeight;
    public int mFailTextWidth;
    public int mFailTextHeight;
    public int mRetryTextWidth;
    public int mRetryTextHeight;
    public int mPathErrorTextWidth;
    public int mPathErrorTextHeight;
    public Paint.FontMetrics mTextMetrics;
    public Paint.FontMetrics mHintMetrics;
    public Paint.FontMetrics mAccentMetrics;
    /**
     * Hit area of the retry text in editor coordinates, rewritten on every draw of a failed state,
     * so taps only hit it after at least one such draw.
     */
    public Rect mReloadRect;
    //progress drawable.
    public int mBgColor;
    public int mProgressColor;
    public MaterialProgressDrawable mProgressDrawable;
    public Drawable.Callback mProgressCallback;
    //placeholder drawable.
    public Drawable mPlaceholderDrawable;
    //need manage status?
    public boolean mNeedManageStatus = true;

    //是否已经被删除
    public boolean mDeleted = false;

    /**
     * Static accessors read and write the span's fields; the anonymous upload and download
     * callbacks below go through them with ZyImgSpan.this.
     */
    public static ImgInsertInfo getInsertInfo(ZyImgSpan span){
        return span.mInsertInfo;
    }

    public static ImgInsertInfo setInsertInfo(ZyImgSpan span, ImgInsertInfo insertInfo){
        span.mInsertInfo = insertInfo;
        return span.mInsertInfo;
    }

    public static String getDownloadPath(ZyImgSpan span){
        return span.mDownloadPath;
    }

    public static Bitmap setBitmap(ZyImgSpan span, Bitmap bitmap){
        span.mBitmap = bitmap;
        return span.mBitmap;
    }

    public static int getImgWidth(ZyImgSpan span){
        return span.mImgWidth;
    }

    public static int getImgHeight(ZyImgSpan span){
        return span.mImgHeight;
    }

    /**
     * Each notify method forwards to the private state change of the same kind, so the callbacks
     * can update the span.
     */
    public static void notifyReady(ZyImgSpan span){
        span.setReady();
    }

    public static void notifyUploadFailed(ZyImgSpan span){
        span.setUploadFailed();
    }

    public static void notifyDownloadFailed(ZyImgSpan span){
        span.setDownloadFailed();
    }

    /**
     * The span uploads when the given info is not valid and downloads it otherwise; insertInfo is
     * dereferenced at once, so it cannot be null.
     */
    public ZyImgSpan(ImgInsertInfo insertInfo) {
        mInsertInfo = insertInfo;
        initPaints(!mInsertInfo.isValid());
    }

    /**
     * A span built from a local path always takes the upload route.
     */
    public ZyImgSpan(String localPath, String circleId) {
        mInsertInfo = new ImgInsertInfo();
        mInsertInfo.mLocalPath = localPath;
        mInsertInfo.mCircleId = circleId;
        initPaints(true);
    }

    /**
     * The order matters: measureImage must run before initTexts, because initTexts picks the short
     * or long failure text by comparing against getWidth(), and the transfer starts last so
     * resolveLocalImage can adjust an existing mImgRect.
     */
    private void initPaints(boolean needUpload) {
        prepareLocalPath(needUpload);
        //background paint.
        mBgPaint = new Paint();
        mBgPaint.setColor(APP.getResources().getColor(R.color.common_bg_dark));
        mMaskPaint = new Paint();
        mMaskPaint.setColor(APP.getResources().getColor(R.color.common_img_mask_night));
        //image paint.
        mImagePaint = new Paint();
        //text paint.
        mTextPaint = new Paint();
        mTextPaint.setTextSize(Util.dipToPixel2(12));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(APP.getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        mHintPaint = new Paint(mTextPaint);
        mHintPaint.setColor(APP.getResources().getColor(R.color.common_text_hint));
        mAccentPaint = new Paint(mTextPaint);
        mAccentPaint.setColor(APP.getResources().getColor(R.color.common_accent_primary));
        //progress drawable.
        initProgress();
        //placeholder drawable.
        mPlaceholderDrawable = APP.getResources().getDrawable(R.drawable.editor_img_not_found);
        mPlaceholderDrawable.setBounds(0, 0, PLACEHOLDER_SIZE, PLACEHOLDER_SIZE);

        measureImage(needUpload);
        initTexts(needUpload);
        initMarginHor();

        mReloadRect = new Rect();

        if (needUpload){
            startUpload();
        }else{
            startDownload();
        }

    }

    /**
     * Only an upload from the camera photo path, with an existing file, is touched; each early
     * return leaves mLocalPath and mDownloadPath as they are.
     */
    private void prepareLocalPath(boolean needUpload) {
        if(!needUpload){ //不不不需要上传的图片 不需要处理localpath
            return;
        }

        if(StringUtil.isEmpty(mInsertInfo.mLocalPath)){
            return;
        }

        if(!UploadIconUtil.mCameraPhotoPath.equals(mInsertInfo.mLocalPath)){
            return;
        }

        if(!FILE.isExist(mInsertInfo.mLocalPath)){
            return;
        }

        // The copy name mixes the current time into the hash, so it is not derived from the path
        // alone.
        final String copyPath = mInsertInfo.mLocalPath + System.currentTimeMillis();
        mDownloadPath = UploadIconUtil.scaleOriginPic(mInsertInfo.mLocalPath, String.valueOf(copyPath.hashCode()));
        // If scaling produced no file the path is cleared; otherwise the original camera file is
        // deleted and mLocalPath points at the copy, which lets resolveLocalImage reuse it instead
        // of scaling again.
        if(!FILE.isExist(mDownloadPath)){
            mDownloadPath = "";
        }else{
            FILE.deleteFileSafe(mInsertInfo.mLocalPath);
            mInsertInfo.mLocalPath = mDownloadPath;
        }
    }

    /**
     * Upload uses mBgColor for the spinner and download uses mProgressColor; startUpload and
     * startDownload each reset the colour scheme before starting.
     */
    private void initProgress() {
        mBgColor = ThemeManager.getInstance().getColor(com.vellelor.iReaderFree.R.color.white);
        mProgressColor = ThemeManager.getInstance().getColor(R.color.common_text_hint);

        mProgressDrawable = new MaterialProgressDrawable(APP.getAppContext());
        mProgressDrawable.setBackgroundColor(mBgColor);
        mProgressDrawable.setColorSchemeColors(mBgColor);

        int progressStrokeWidth = Util.dipToPixel2(2);
        int progressOuterDiameter = ICON_SIZE;
        // Radius leaves room for the stroke on both sides; for example a 48px icon with a 6px
        // stroke gives (48 - 12) / 2 = 18.
        int progressCenterRadius = (progressOuterDiameter - progressStrokeWidth * 2) / 2;
        mProgressDrawable.setSizeParameters(ICON_SIZE, ICON_SIZE,
                progressCenterRadius, progressStrokeWidth, 0, 0);
        mProgressDrawable.setAlpha(255);

        mProgressDrawable.setBounds(0, 0, ICON_SIZE, ICON_SIZE);

        // Forwards each animation invalidation to the span callback so the editor redraws the
        // spinner; scheduling requests are ignored.
        mProgressCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(@NonNull Drawable who) {
                if(null != mCallback){
                    mCallback.invalidate(ZyImgSpan.this);
                }
            }

            @Override
            public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {

            }

            @Override
            public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {

            }

        };
        mProgressDrawable.setCallback(mProgressCallback);

    }

    /**
     * Upload and download each have a long failure text, replaced by the short one when it would
     * be wider than the span.
     */
    private void initTexts(boolean needUpload) {
        if(needUpload){
            mUploadingText = APP.getString(R.string.editor_zyimgspan_uploading);
            mFailText = APP.getString(R.string.editor_zyimgspan_uploadfail_long);
            if(mTextPaint.measureText(mFailText) > getWidth()){
                mFailText = APP.getString(R.string.editor_zyimgspan_uploadfail);
            }
        }else{
            mUploadingText = APP.getString(R.string.editor_zyimgspan_downloading);
            mFailText = APP.getString(R.string.editor_zyimgspan_downloadfail_long);
            if(mTextPaint.measureText(mFailText) > getWidth()){
                mFailText = APP.getString(R.string.editor_zyimgspan_downloadfail);
            }
        }

        mRetryText = APP.getString(R.string.editor_zyimgspan_error_retry);
        mPathErrorText = APP.getString(R.string.editor_zyimgspan_path_error);

        // Text widths and heights come from the glyph bounds, and the font metrics are kept
        // separately for placing baselines in drawInner.
        Rect uploadTextBounds = measureTextBounds(mTextPaint, mUploadingText);
        mUploadingTextWidth = uploadTextBounds.width();
        mUploadingTextHeight = uploadTextBounds.height();
        mTextMetrics = mTextPaint.getFontMetrics();

        Rect uploadFailTextBounds = measureTextBounds(mHintPaint, mFailText);
        mFailTextWidth = uploadFailTextBounds.width();
        mFailTextHeight = uploadFailTextBounds.height();

        Rect pathErrorTextBounds = measureTextBounds(mHintPaint, mPathErrorText);
        mPathErrorTextWidth = pathErrorTextBounds.width();
        mPathErrorTextHeight = pathErrorTextBounds.height();

        mHintMetrics = mHintPaint.getFontMetrics();

        Rect retryTextBounds = measureTextBounds(mAccentPaint, mRetryText);
        mRetryTextWidth = retryTextBounds.width();
        mRetryTextHeight = retryTextBounds.height();
        mAccentMetrics = mAccentPaint.getFontMetrics();
    }

    /**
     * Produces mImgWidth/mImgHeight, mSpanWidth/mSpanHeight, mImgRect and mSelectDrawable; with a
     * non-positive mTotalWidth it stops after the default span size, leaving mImgRect and
     * mSelectDrawable unset.
     */
    private void measureImage(boolean needUpload) {
        final int CRITICAL_WIDTH = Util.dipToPixel2(134);

        mSpanWidth = PluginRely.getDimen(R.dimen.dp_66);
        // The default span is a square of dp_66 plus HEIGHT_EXTRA above and below.
        mSpanHeight = mSpanWidth + HEIGHT_EXTRA * 2;

        if(mTotalWidth <= 0){
            return;
        }

        // For an upload the real pixel size is read from the file header only, and is also written
        // back into mInsertInfo.
        if(needUpload && !StringUtil.isEmpty(mInsertInfo.mLocalPath) && FILE.isExist(mInsertInfo.mLocalPath)){
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            BitmapFactory.decodeFile(mInsertInfo.mLocalPath, opts);
            mImgWidth = opts.outWidth;
            mImgHeight = opts.outHeight;
            mInsertInfo.width = mImgWidth;
            mInsertInfo.height = mImgHeight;
        }else if(!needUpload && null != mInsertInfo){
            mImgWidth = mInsertInfo.width;
            mImgHeight = mInsertInfo.height;
            // When the stored size is missing, the w and h query parameters of the show URL are
            // tried; a missing or non-numeric value throws, is logged, and leaves the size at zero
            // for the fallback below.
            if(0 == mImgWidth || 0 == mImgHeight){
                if(!TextUtils.isEmpty(mInsertInfo.showImgurl)){
                    try{
                        Uri src = Uri.parse(mInsertInfo.showImgurl);

                        String widthValue = src.getQueryParameter("w");
                        String heightValue = src.getQueryParameter("h");
                        int parsedWidth = Integer.parseInt(widthValue);
                        int parsedHeight = Integer.parseInt(heightValue);
                        mImgWidth = parsedWidth;
                        mImgHeight = parsedHeight;
                    }catch (Exception e){
                        LOG.e("帖子解析图片宽高失败：" + e.getMessage());
                    }
                }
            }
        }
        // Fallback size: full display width minus padding, and DEFAULT_HEIGHT plus CLOSE_EXTRA
        // scaled by the old height over the new width, which adds nothing when the old height was
        // 0.
        if (mImgWidth == 0 || mImgHeight == 0) {
            mImgWidth = ZyEditorUiUtil.getDisplayWidth() - EDITTEXT_PADDING_HOR * 2;
            mImgHeight = DEFAULT_HEIGHT + (int)(CLOSE_EXTRA * ((float)mImgHeight/mImgWidth));
        }

        int totalWidth = mTotalWidth;
        // The height the image would have at the full mTotalWidth, used as its height limit.
        int maxHeight = (int)(((float)mImgHeight/mImgWidth)*totalWidth);
        //图片小
        if(mImgWidth>CRITICAL_WIDTH && mImgWidth<totalWidth){
            float rate = (float)(mImgWidth+0.0)/totalWidth;
            mImgWidth = totalWidth;
            mImgHeight = (int)(mImgHeight/rate);
        }

        //图片高太大
        if(mImgHeight>maxHeight){
            float rate = (float)(mImgHeight+0.0)/maxHeight;
            mImgHeight = maxHeight;
            mImgWidth /= rate;
        }
        //图片宽太大
        if(mImgWidth > totalWidth){
            float rate = (float)(mImgWidth+0.0)/totalWidth;
            mImgWidth = totalWidth;
            mImgHeight = (int)(mImgHeight/rate);
        }

        //span宽高小于图片
        if(mSpanWidth < mImgWidth && mSpanHeight < mImgHeight){
            mSpanWidth = mImgWidth;
            mSpanHeight = mImgHeight + HEIGHT_EXTRA * 2;
        }else
        if(mSpanWidth < mImgWidth){
            float sspRate = (float) mImgWidth / totalWidth;
            float hwRate = (float) mImgHeight / (mSpanHeight - HEIGHT_EXTRA * 2);
            if(sspRate < hwRate){
                mSpanWidth = (int)(mImgWidth/hwRate);
                mImgWidth = mSpanWidth;
                mImgHeight = mSpanHeight - HEIGHT_EXTRA * 2;
            }else{
                mSpanWidth = (int)(mImgWidth/sspRate);
                mImgWidth = mSpanWidth;
                mImgHeight = (int)(mImgHeight/sspRate);
            }
        }else
        if(mSpanHeight < mImgHeight){
            mImgHeight = (int)(mImgHeight/(((float)mImgWidth)/mSpanWidth));
            mImgWidth = mSpanWidth;
            mSpanHeight = mImgHeight + HEIGHT_EXTRA * 2;
        }else{
            // The image fits the default span: a taller-than-wide shape keeps the span width and
            // grows the span height, otherwise the same two ratios as above pick the size.
            float sspRate = (float) mImgWidth / totalWidth;
            float hwRate = (float) mImgHeight / (mSpanHeight - HEIGHT_EXTRA * 2);
            float wwRate = (float) mImgWidth / mSpanWidth;
            if(wwRate < hwRate){
                //不改变span的宽度
                mImgWidth = mSpanWidth;
                mImgHeight = (int)(mImgHeight/wwRate);
                //重新计算mSpanHeight
                mSpanHeight = mImgHeight + HEIGHT_EXTRA * 2;
            }else if(sspRate < hwRate){
                mSpanWidth = (int)(mImgWidth/hwRate);
                mImgWidth = mSpanWidth;
                mImgHeight = mSpanHeight - HEIGHT_EXTRA * 2;
            }else{
                mSpanWidth = (int)(mImgWidth/sspRate);
                mImgWidth = mSpanWidth;
                mImgHeight = (int)(mImgHeight/sspRate);
            }
        }

        // The height is reduced by CLOSE_EXTRA scaled by the image aspect ratio, and the image
        // rectangle is centred vertically in the resulting span height.
        float firstRowPlusHeight = CLOSE_EXTRA * ((float)mImgHeight/mImgWidth);
        mSpanHeight -= firstRowPlusHeight;
        //图片右侧裁剪
        mImgRect = new Rect(0, (int)((getHeight() - (mImgHeight-firstRowPlusHeight))/2),
                mImgWidth - CLOSE_EXTRA, (int)(mImgHeight - firstRowPlusHeight + (getHeight() - (mImgHeight - firstRowPlusHeight))/2));

        mSelectDrawable = PluginRely.getDrawable(R.drawable.editor_img_select);
        // The selection frame covers the span except CLOSE_EXTRA on the right and HEIGHT_EXTRA at
        // the bottom.
        mSelectDrawable.setBounds(0, HEIGHT_EXTRA - 1,
                getWidth() - CLOSE_EXTRA, getHeight() - HEIGHT_EXTRA);
    }

    private void startUpload() {

        // A missing local file switches to the path-error state instead of uploading.
        if(!resolveLocalImage()){
            return;
        }

        // Upload URL carries the signed parameters added by PluginRely.
        final String path = PluginRely.appendURLParamWithSign(URL.URL_POST_IMG_UPLOAD, "usr");
        if (mUpload != null) {
            mUpload.cancel();
        }
        mUpload = new Upload();
        mUpload.setOnUploadEventListener(new OnUploadEventListener() {
            @Override
            public void onUploadEvent(int what, final Object msg) {
                switch (what) {
                    // For event code 5 the message is parsed as JSON on a posted runnable; only
                    // code 0 with a body that makes the info valid counts as success, and any
                    // exception, such as a missing body, ends in the failure state.
                    case 5:
                        //update data model here.
                        IreaderApplication.getInstance().post(new Runnable() {
                            public void run() {
                                boolean responseParsed = false;
                                try {
                                    JSONObject result = new JSONObject(String.valueOf(msg));
                                    int resultCode = result.optInt("code");
                                    if (resultCode == 0) {
                                        if (null == getInsertInfo(ZyImgSpan.this)) {
                                            setInsertInfo(ZyImgSpan.this, new ImgInsertInfo());
                                        }
                                        //is ready.
                                        JSONObject resultBody = result.optJSONObject("body");
                                        getInsertInfo(ZyImgSpan.this).showImgurl = resultBody.optString("full_url");
                                        getInsertInfo(ZyImgSpan.this).saveImgurl = resultBody.optString("file_url");
                                        if (getInsertInfo(ZyImgSpan.this).isValid()) {
                                            responseParsed = true;
                                            //modify mDownloadPath path.
                                            String showImgHash = PluginRely.getDownloadFullIconPathHashCode(getInsertInfo(ZyImgSpan.this).showImgurl);
                                            // Renaming the scaled file to the hash of the show URL
                                            // puts it under the same cache key startDownload uses,
                                            // so the bitmap is then loaded from that key.
                                            FILE.rename(getDownloadPath(ZyImgSpan.this), showImgHash);
                                            //update bitmap.
                                            setBitmap(ZyImgSpan.this, VolleyLoader.getInstance().get(APP.getAppContext(), showImgHash, getImgWidth(ZyImgSpan.this), getImgHeight(ZyImgSpan.this)));
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                if (responseParsed) {
                                    notifyReady(ZyImgSpan.this);
                                }else{
                                    notifyUploadFailed(ZyImgSpan.this);
                                }
                            }
                        });
                        break;
                    // Event code 0 marks the upload failed, also on a posted runnable.
                    case 0:
                        IreaderApplication.getInstance().post(new Runnable() {
                            public void run() {
                                notifyUploadFailed(ZyImgSpan.this);
                            }
                        });
                        break;
                }
            }
        });
        //only used show when uploading.
        mBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), mDownloadPath, mImgWidth, mImgHeight);
        // The state is set to uploading before start, so drawInner shows the preview with mask and
        // spinner.
        mUpload.init(mDownloadPath, path, "upfile", false);
        mProgressDrawable.setColorSchemeColors(mBgColor);
        mProgressDrawable.start();
        mState = STATE_UPLOADING;
        mUpload.start();
    }

    /**
     * Returns false after switching to STATE_PATH_ERROR with a full-width span of DEFAULT_HEIGHT,
     * repositioning mImgRect and the selection frame when they exist, and asking for a redraw.
     */
    private boolean resolveLocalImage() {
        if(StringUtil.isEmpty(mInsertInfo.mLocalPath) || (!FILE.isExist(mInsertInfo.mLocalPath))){
            mState = STATE_PATH_ERROR;

            mSpanWidth = mTotalWidth;
            mSpanHeight = DEFAULT_HEIGHT + HEIGHT_EXTRA * 2;
            if(null != mImgRect){
                mImgRect.right = getWidth() - CLOSE_EXTRA;
                mImgRect.top = HEIGHT_EXTRA;
                mImgRect.bottom= getHeight() - HEIGHT_EXTRA;
                if(null != mSelectDrawable){
                    mSelectDrawable.setBounds(mImgRect);
                }
            }

            if(null != mCallback){
                mCallback.invalidate(ZyImgSpan.this);
            }
            return false;
        }

        // A scaled copy already made by prepareLocalPath is reused; otherwise the local file is
        // scaled again under a name from its path hash, so a retry overwrites the same name.
        if(!StringUtil.isEmpty(mDownloadPath) && mDownloadPath.equals(mInsertInfo.mLocalPath)){
            return true; //已创建好的文件要复用
        }
        mDownloadPath = UploadIconUtil.scaleOriginPic(mInsertInfo.mLocalPath, String.valueOf(mInsertInfo.mLocalPath.hashCode()));
        return true;
    }

    /**
     * The scaled file is deleted unless it is the local path itself, which keeps the camera copy
     * for a retry.
     */
    private void setUploadFailed() {
        mProgressDrawable.stop();
        mState = STATE_UPLOAD_FAILED;
        if (StringUtil.isEmpty(mDownloadPath) || !mDownloadPath.equals(mInsertInfo.mLocalPath)) {
            FILE.delete(mDownloadPath);//清理压缩文件
        }
        if (null != mCallback){
            mCallback.invalidate(ZyImgSpan.this);
        }
    }

    /**
     * onImgReady is sent only here and in delete.
     */
    private void setReady() {
        mProgressDrawable.stop();
        mState = STATE_READY;
        if (null != mCallback){
            mCallback.invalidate(ZyImgSpan.this);
            mCallback.onImgReady();
        }
    }

    @Override
    public int getWidth() {
        return mSpanWidth;
    }

    @Override
    public int getHeight() {
        return mSpanHeight;
    }

    /**
     * Marks the span deleted, which isResourceReady treats as ready, cancels a running upload, and
     * sends the same onImgReady notification as setReady.
     */
    public void delete(){
        mDeleted = true;
        releaseResource();
        if(null != mCallback){
            mCallback.onImgReady();
        }
    }

    /**
     * Draws in span-local coordinates: horizontal centring uses textWidth, which leaves out
     * CLOSE_EXTRA, and vertical centring uses the full span height.
     */
    @Override
    public void drawInner(@NonNull Canvas canvas, CharSequence text,
                        @IntRange(from = 0) int startIndex,
                        @IntRange(from = 0) int endIndex, float x,
                        int top, int centerY, int baseline, @NonNull Paint paint) {
        int textWidth = getWidth() - CLOSE_EXTRA;
        int textHeight = getHeight();
        final int startX = 0;
        switch (mState) {
            case STATE_UPLOADING:
            case STATE_DOWNLOADING:
                drawImage(canvas);
                //do not draw below.
                if(!mNeedManageStatus){
                    return;
                }
                //the loading drawable.
                drawMask(canvas);
                // The spinner and the text below it are centred as one block of ICON_SIZE plus
                // ICON_TEXT_GAP plus the text height.
                int animLeft = getWidth() > ICON_SIZE ? (textWidth - ICON_SIZE) / 2 : startX;
                int animTop = (textHeight - (ICON_SIZE + ICON_TEXT_GAP + mUploadingTextHeight)) / 2;
                canvas.save();
                canvas.translate(animLeft, animTop);
                mProgressDrawable.draw(canvas);
                canvas.restore();
                //the TEXT.
                int uploadLeft = getWidth() > mUploadingTextWidth ? (textWidth - mUploadingTextWidth) / 2 : animLeft;
                // The text baseline is placed half a font line height below the block, since
                // drawText takes a baseline rather than a top.
                int uploadTop = (int)(animTop + (ICON_SIZE + ICON_TEXT_GAP + ((mTextMetrics.bottom - mTextMetrics.top) / 2f)));
                canvas.save();
                canvas.translate(uploadLeft, uploadTop);
                // Upload states use the white text paint over the dark mask; download states use
                // the hint colour with no mask.
                canvas.drawText(mUploadingText, startX, 0, (STATE_UPLOADING == mState) ? mTextPaint : mHintPaint);
                canvas.restore();
                break;
            case STATE_UPLOAD_FAILED:
            case STATE_DOWNLOAD_FAILED:
                drawImage(canvas);
                //do not draw below.
                if(!mNeedManageStatus){
                    return;
                }
                if(STATE_UPLOAD_FAILED == mState) {
                    //mask.
                    drawMask(canvas);
                }
                //the TEXT.
                int failLeft = getWidth() > mFailTextWidth ? (textWidth - mFailTextWidth) / 2 : startX;
                // The failure text and retry text are centred as one block separated by TEXT_GAP,
                // using the uploading text height for the retry line.
                int failTop = (textHeight - (mFailTextHeight + TEXT_GAP + mUploadingTextHeight)) / 2;
                //failed text.
                failTop += ((mHintMetrics.bottom - mHintMetrics.top) / 2f);
                canvas.save();
                canvas.translate(failLeft, failTop);
                canvas.drawText(mFailText, startX, 0, (STATE_UPLOAD_FAILED == mState) ? mTextPaint : mHintPaint);
                canvas.restore();
                //retry.
                int retryLeft = getWidth() > mRetryTextWidth ? (textWidth - mRetryTextWidth) / 2 : failLeft;
                int retryTop = (int)(failTop + (((mHintMetrics.bottom - mHintMetrics.top) / 2f) + TEXT_GAP + ((mAccentMetrics.bottom - mAccentMetrics.top) / 2f)));
                // The reload rect is shifted by the span's location in the editor so
                // handleTouchEvent can test editor coordinates, and padded by TEXT_PADDING_VER
                // above and below.
                mReloadRect.left = retryLeft + this.mLocationInEditText.left;
                mReloadRect.top = retryTop + this.mLocationInEditText.top - TEXT_PADDING_VER;
                mReloadRect.right = mReloadRect.left + mRetryTextWidth;
                mReloadRect.bottom = mReloadRect.top + mRetryTextHeight + TEXT_PADDING_VER * 2;
                canvas.save();
                canvas.translate(retryLeft, retryTop);
                canvas.drawText(mRetryText, startX, 0, mAccentPaint);
                canvas.restore();
                break;
            case STATE_READY:
                drawImage(canvas);
                break;
            case STATE_PATH_ERROR:
                drawImage(canvas);
                //do not draw below.
                if(!mNeedManageStatus){
                    return;
                }
                // The placeholder icon and the path-error text are centred as one block with
                // ERROR_ICON_GAP between them.
                int phLeft = getWidth() > PLACEHOLDER_SIZE ? (textWidth - PLACEHOLDER_SIZE) / 2 : startX;
                int phTop = (textHeight - (PLACEHOLDER_SIZE + ERROR_ICON_GAP + mPathErrorTextHeight)) / 2;
                canvas.save();
                canvas.translate(phLeft, phTop);
                mPlaceholderDrawable.draw(canvas);
                canvas.restore();
                //error text.
                phLeft = getWidth() > mPathErrorTextWidth ? (textWidth - mPathErrorTextWidth) / 2 : phLeft;
                phTop = (int)(phTop + (PLACEHOLDER_SIZE + ERROR_ICON_GAP + (mHintMetrics.bottom - mHintMetrics.top) / 2f));
                canvas.save();
                canvas.translate(phLeft, phTop);
                canvas.drawText(mPathErrorText, startX, 0, mHintPaint);
                canvas.restore();
                break;
        }
    }

    /**
     * Only ready and upload states may show the bitmap; download and path-error states, or a null
     * or recycled bitmap, get the plain background.
     */
    private void drawImage(Canvas canvas) {
        if(STATE_READY == mState || STATE_UPLOADING == mState || STATE_UPLOAD_FAILED == mState){
            if(null != mBitmap && !mBitmap.isRecycled()){
                canvas.drawBitmap(mBitmap, null, mImgRect, mImagePaint);
            }else{
                canvas.drawRect(mImgRect, mBgPaint); //do not draw false image
            }
        }else{
            canvas.drawRect(mImgRect, mBgPaint); //do not draw false image
        }
    }

    /**
     * The mask covers the same area as the selection frame, between the HEIGHT_EXTRA bands and
     * left of CLOSE_EXTRA.
     */
    private void drawMask(Canvas canvas) {
        canvas.drawRect(0, HEIGHT_EXTRA, getWidth() - CLOSE_EXTRA, getHeight() - HEIGHT_EXTRA, mMaskPaint);
    }

    @Override
    public Drawable getSelectDrawable() {
        return mSelectDrawable;
    }

    @Override
    public int getCloseMarginTop() {
        return 0;
    }

    @Override
    public int getCloseMarginRight() {
        return 0;
    }

    public ImgInsertInfo getSource() {
        return mInsertInfo;
    }

    @Override
    public boolean handleTouchEvent(int touchX, int touchY) {
        boolean handled = super.handleTouchEvent(touchX, touchY);
        if (!handled) {
            if (isTouchInAreaReload(touchX, touchY)) {
                if (STATE_UPLOAD_FAILED == mState) {
                    if(PluginRely.isNetInvalid()){
                        PluginRely.showToast(R.string.network_general_error);
                    }else{
                        startUpload();
                    }
                } else if (STATE_DOWNLOAD_FAILED == mState) {
                    if(PluginRely.isNetInvalid()){
                        PluginRely.showToast(R.string.network_general_error);
                    }else{
                        startDownload();
                    }
                }
                setSelected(true, true);
                handled = true;
            }
        }

        //if already handled, do not do below.
        if (!handled && isTouchInSpanZone(touchX, touchY)) {
            setSelected(true, true);
            handled = true;
        }

        return handled;
    }

    /**
     * Also intercepts touches inside the reload area.
     */
    @Override
    public boolean interceptTouchEvent(int touchX, int touchY){
        boolean intercept = super.interceptTouchEvent(touchX, touchY);
        if(!intercept){
            if (isTouchInAreaReload(touchX, touchY)) {
                intercept = true;
            }
        }
        return intercept;
    }

    /**
     * Only the two failure states have a reload area, and its edges are excluded.
     */
    public boolean isTouchInAreaReload(int touchX, int touchY){
        if (STATE_UPLOAD_FAILED == mState || STATE_DOWNLOAD_FAILED == mState) {
            if (touchX > mReloadRect.left && touchX < mReloadRect.right
                    && touchY > mReloadRect.top && touchY < mReloadRect.bottom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without insert info or a show URL the span goes straight to the download-failed state.
     */
    private void startDownload() {
        if (null == mInsertInfo || StringUtil.isEmpty(mInsertInfo.showImgurl)) {
            setDownloadFailed();
            return;
        }
        mProgressDrawable.setColorSchemeColors(mProgressColor);
        mProgressDrawable.start();
        mState = STATE_DOWNLOADING;
        final String keyHashCode = PluginRely.getDownloadFullIconPathHashCode(mInsertInfo.showImgurl);
        VolleyLoader.getInstance().get(mInsertInfo.showImgurl, keyHashCode,
                new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                        notifyDownloadFailed(ZyImgSpan.this);
                    }

                    @Override
                    public void onResponse(ImageContainer container, boolean isImmediate) {
                        // set bitmap.
                        if (null != container.mBitmap && !container.mBitmap.isRecycled() && container.mCacheKey.equalsIgnoreCase(keyHashCode)) {
                            setBitmap(ZyImgSpan.this, container.mBitmap);
                            notifyReady(ZyImgSpan.this);
                        } else {
                            notifyDownloadFailed(ZyImgSpan.this);
                        }
                    }
                });
    }

    private void setDownloadFailed() {
        mProgressDrawable.stop();
        mState = STATE_DOWNLOAD_FAILED;
        if (null != mCallback){
            mCallback.invalidate(ZyImgSpan.this);
        }
    }

    @VersionCode(11200)
    public void setNeedManageStatus(boolean needManageStatus) {
        mNeedManageStatus = needManageStatus;
    }

    /**
     * True once the image is ready, or once the span has been deleted.
     */
    @VersionCode(11200)
    public boolean isResourceReady() {
        return STATE_READY == mState || mDeleted;
    }

    @VersionCode(11200)
    public void releaseResource() {
        if(STATE_UPLOADING == mState){
            if(null != mUpload){
                mUpload.cancel();
            }
            if(null != mProgressDrawable){
                mProgressDrawable.stop();
            }
        }
    }
}
