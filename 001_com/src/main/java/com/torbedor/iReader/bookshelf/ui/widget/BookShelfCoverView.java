/*
 * Draws one bookshelf cover in one of two modes: a single book cover with an optional download
 * progress ring, or a folder tile with up to four child covers in a 2x2 grid and a count caption.
 * setBookItem picks the mode. Folder items fill mFolderCountText and the four grid bitmaps; other
 * items set one cover and a download state. setCoverWidth must run before drawing, because it
 * computes the ring, icon, gradient, caption and grid positions from mRectCover. In the overridden
 * draw hooks, a non-empty mFolderCountText is what turns on the grid and the caption. A missing
 * cover first shows a default bitmap, then is fetched asynchronously and stored by its grid index.
 */
package com.torbedor.iReader.bookshelf.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

import app.bookshelf.BookShelfItem;
import app.bookshelf.BookState2;
import app.bookshelf2.BookUtils;
import app.reader.ReadCoverHelper;
import app.util.BitmapUtil;
import local.shelf.LocalBookImporter;

public class BookShelfCoverView extends BookCoverView {

    // 160dp: 封面宽度超过这个值时，下载状态icon使用大图标，否则使用小图标
    public static final int LARGE_COVER_WIDTH = Util.dipToPixel(160);
    // 下载状态信息
    public BookState2 mBookState;
    /**
     * Stroke paints for the ring track (half-transparent white) and the progress arc;
     * setCoverWidth sets their stroke width to match the cover size.
     */
    public Paint mCirclePaint   , mProgressPaint;
    /**
     * Status icons drawn inside the ring; they stay null until setCoverWidth loads them.
     */
    public Bitmap  mDownloadIngBitmap, mDownloadPauseBitmap;
    /**
     * Square for the status icon, centred on the cover.
     */
    public Rect mIconRect;
    /**
     * Bounds of the progress arc: the same circle as the track, centred on the cover.
     */
    public RectF mProgressRect;
    // 半径宽度
    public int mRingRadius;

    // 分组相关绘制
    public int mPadding;
    /**
     * Gap in pixels (6dp) around and between the grid cells, and the caption's left inset.
     */
    public Drawable mBackgroundDrawable;
    public GradientDrawable mBottomGradient;
    /**
     * Non-empty only for a folder item; the empty string set by clearCovers turns off both grid
     * and caption drawing.
     */
    public String mFolderCountText;
    /**
     * Caption baseline position, computed in setCoverWidth.
     */
    public float mTextX,mTextY;
    public Paint mTextPaint;
    /**
     * Grid bitmaps, indexed 0 to 3 in reading order: top-left, top-right, bottom-left,
     * bottom-right.
     */
    public Bitmap mFirstCoverBitmap,mSecondCoverBitmap,mThirdCoverBitmap,mFourthCoverBitmap;
    public Rect mFirstCoverRect,mSecondCoverRect,mThirdCoverRect,mFourthCoverRect;
    /**
     * Size of one grid cell, also used as the requested size for cached and async cover loads.
     */
    public int mSubCoverWidth,mSubCoverHeight;

    public BookShelfCoverView(Context context) {
        super(context);
    }

    public BookShelfCoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BookShelfCoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds an item. Folders reset the download state and load up to four child covers. Other
     * items set one cover plus the download state from weixinSource. Then the corner tag is set:
     * online gives 1, deleted gives 3, anything else gives 0; online wins if both flags are set.
     */
    @VersionCode(10700)
    public void setBookItem(BookShelfItem item) {
        if (null == item) {
            return;
        }
        if (item.isSpecial()) {
            clearBookState();
            clearCovers();
            // A null child list counts as zero, so the caption still shows with a count of 0 and
            // the grid stays empty.
            int foldCount = item.childBooks == null ? 0: item.childBooks.size();
            mFolderCountText = String.format(APP.getString(R.string.bookshelf_cover_foldercount), foldCount);
            // Only the first four children are shown, and the loop index becomes the grid slot.
            for (int i = 0; i < foldCount && i < 4 ; i++) {
                loadCoverBitmap(item.childBooks.get(i).bookType, item.childBooks.get(i).bookId ,item.childBooks.get(i).nameKey, i);
            }
            // Loads may have set bitmaps synchronously, so a redraw is requested here.
            postInvalidate();
        } else {
            clearCovers();
            // Zero-type ids also pass nameKey, just as loadCoverBitmap builds such covers from
            // nameKey instead of a URL.
            if (ReadCoverHelper.isZeroType(item.bookId)) {
                setCover(item.bookType, item.bookId,item.nameKey);
            }else{
                setCover(item.bookType, item.bookId);
            }
            // setBookState ignores null, so the previous state is dropped first and a null
            // weixinSource leaves no download state.
            mBookState = null;
            setBookState(item.weixinSource);

        }
        if (item.isOnline) {
            setRTTag(1);
        } else if (item.isDeleted) {
            setRTTag(3);
        } else {
            setRTTag(0);
        }
    }

    public int getShadowWidth(){
        return mShadowWidth;
    }

    public int getShadowHeightTop2(){
        return mShadowHeightTop;
    }

    /**
     * A null state is ignored, so the previous state stays. Progress is clamped into 0..1 on the
     * passed object itself, so the arc sweep stays between 0 and 360 degrees; for example 1.3
     * becomes 1.0 and -0.2 becomes 0.
     */
    public void setBookState(BookState2 bookState) {
        if (null == bookState) {
            return;
        }
        mBookState = bookState;
        if (mBookState.progress < 0.f) {
            mBookState.progress = 0f;
        } else if (mBookState.progress > 1.0f) {
            mBookState.progress = 1.0f;
        }
        postInvalidate();
    }

    @Override
    public void drawCustom(Canvas canvas) {
        drawProgress(canvas);
    }

    @Override
    public boolean drawCustomCover(Canvas canvas) {
        // True only for folder items, which draw the grid; for other items it returns false.
        return drawCoverGrid(canvas);
    }

    @Override
    public void drawCustomUnderMask(Canvas canvas) {
        drawFolderTitle(canvas);
    }

    /**
     * Creates the paints, drawables and cell rects that setCoverWidth and the draw methods use.
     * The geometry stays empty until setCoverWidth runs.
     */
    @Override
    public void init() {
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(Color.parseColor("#80FFFFFF"));
        mCirclePaint.setAntiAlias(true);

        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.parseColor("#FFFFFFFF"));
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mIconRect = new Rect();
        mProgressRect = new RectF();

        mPadding = Util.dipToPixel(6);
        mBackgroundDrawable = new ColorDrawable(APP.getResources().getColor(R.color.common_bg_dark));
        mBottomGradient = new GradientDrawable();
        // setOrientation and setColors(int[]) on GradientDrawable need API 16, so older devices
        // get a plain white fill.
        if (Build.VERSION.SDK_INT >= 16) {
            mBottomGradient.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
            mBottomGradient.setColors(new int[]{Color.parseColor("#FFFFFFFF"), Color.parseColor("#E6FFFFFF")});
        } else {
            mBottomGradient.setColor(Color.parseColor("#FFFFFF"));
        }
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(APP.getResources().getColor(R.color.common_text_secondary));
        mTextPaint.setTextSize(Util.dipToPixel(10));
        mFirstCoverRect = new Rect();
        mSecondCoverRect = new Rect();
        mThirdCoverRect = new Rect();
        mFourthCoverRect = new Rect();
        super.init();
    }

    @Override
    public void setCoverWidth(int width, boolean isCoverFade) {
        super.setCoverWidth(width, isCoverFade);
        int strockWidth , iconStart;
        int iconIngResId, iconPauseResId;
        if (getCoverWidth() > LARGE_COVER_WIDTH) {
            strockWidth = CONSTANT.DP_4;
            mRingRadius = CONSTANT.DP_24;
            iconIngResId = R.drawable.download_ing_m;
            iconPauseResId = R.drawable.download_pause_m;
            iconStart = CONSTANT.DP_12;
        } else {
            strockWidth = CONSTANT.DP_2;
            mRingRadius = CONSTANT.DP_12;
            iconIngResId = R.drawable.download_ing_s;
            iconPauseResId = R.drawable.download_pause_s;
            iconStart = CONSTANT.DP_6;
        }
        // Half the stroke is taken off so the outer edge of the stroke stays at the nominal
        // radius; for example 24dp minus 2dp puts the stroke centre at 22dp, and the stroke
        // reaches out to 24dp.
        mRingRadius -= strockWidth/2;
        mCirclePaint.setStrokeWidth(strockWidth);
        mProgressPaint.setStrokeWidth(strockWidth);
        mDownloadIngBitmap = VolleyLoader.getInstance().get(getContext(), iconIngResId);
        mDownloadPauseBitmap = VolleyLoader.getInstance().get(getContext(), iconPauseResId);

        int centerX = mRectCover.centerX();
        int centerY = mRectCover.centerY();
        mProgressRect.set(centerX - mRingRadius,
                centerY - mRingRadius,
                centerX + mRingRadius,
                centerY + mRingRadius);

        // The icon square has a side of 2 × iconStart, for example 24dp on large covers.
        mIconRect.set(centerX - iconStart,
                centerY - iconStart,
                centerX + iconStart,
                centerY + iconStart);

        mBackgroundDrawable.setBounds(mRectCover);
        // The gradient strip covers the bottom 20% of the cover and is inset by the cover edge
        // width on the left, right and bottom.
        int gradientHeight = (int) (mRectCover.height() * 0.2);
        mBottomGradient.setBounds(mRectCover.left + getCoverEdgeWidth(), mRectCover.bottom - getCoverEdgeWidth()-gradientHeight
                , mRectCover.right - getCoverEdgeWidth(), mRectCover.bottom - getCoverEdgeWidth());
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Centres the caption vertically in the strip. The spare height is the strip height minus
        // the text height, clamped at zero. The baseline is the strip top plus half the spare,
        // minus fontMetrics.top; since top is negative, this adds the ascent.
        int textHeightOffset = (int) (gradientHeight - (fontMetrics.bottom - fontMetrics.top));
        textHeightOffset = textHeightOffset < 0 ? 0 : textHeightOffset;
        mTextX = getShadowWidth()+ mPadding;
        mTextY = mHeight-mShadowHeightBottom-gradientHeight + textHeightOffset/2 - fontMetrics.top;
        // Two columns need three paddings. For example, a 150px cover with 6px padding gives
        // (150-18)/2 = 66px wide cells and 66*4/3 = 88px tall ones, using integer math.
        mSubCoverWidth = (mRectCover.width() - mPadding*3)/2;
        mSubCoverHeight = mSubCoverWidth*4/3;
        // The grid origin is the shadow offset plus one padding; cells follow in reading order
        // with one padding between them.
        int left = getShadowWidth()+mPadding;
        int top = getShadowHeightTop2()+ mPadding;
        mFirstCoverRect.set(left,top,left+mSubCoverWidth,top+mSubCoverHeight);
        mSecondCoverRect.set(left+mSubCoverWidth+mPadding,top,left+mSubCoverWidth+mPadding+mSubCoverWidth,top+mSubCoverHeight);
        mThirdCoverRect.set(left,top+mSubCoverHeight+mPadding,left+mSubCoverWidth,top+mSubCoverHeight+mPadding+mSubCoverHeight);
        mFourthCoverRect.set(left+mSubCoverWidth+mPadding,top+mSubCoverHeight+mPadding,left+mSubCoverWidth+mPadding+mSubCoverWidth,top+mSubCoverHeight+mPadding+mSubCoverHeight);
    }

    // 根据下载状态，绘制进度圈
    private void drawProgress(Canvas canvas) {
        if (!hasProgressState()) {
            return;
        }
        // The mask is drawn first, so the ring and icon sit on top of it.
        drawMask(canvas);
        canvas.drawCircle(mRectCover.centerX(), mRectCover.centerY(), mRingRadius, mCirclePaint);
        // The arc starts at 270 degrees (twelve o'clock) and sweeps clockwise; progress 0.25 gives
        // a 90 degree arc.
        canvas.drawArc(mProgressRect, 270, 360f * mBookState.progress, false, mProgressPaint);
        // 根据 1:下载中|2:暂停
        if (1 == mBookState.status) { // 正在下载
            canvas.drawBitmap(mDownloadIngBitmap, null, mIconRect, null);
        } else { // 暂停
            canvas.drawBitmap(mDownloadPauseBitmap, null, mIconRect, null);
        }
    }

    @VersionCode(10700)
    private void drawFolderTitle(Canvas canvas){
        if(TextUtils.isEmpty(mFolderCountText)){
            return;
        }
        if(mBottomGradient != null){
            mBottomGradient.draw(canvas);
        }
        if(mTextPaint != null){
            canvas.drawText(mFolderCountText, mTextX, mTextY, mTextPaint);
        }
    }

    @VersionCode(10700)
    private boolean drawCoverGrid(Canvas canvas){
        if(TextUtils.isEmpty(mFolderCountText)){
            return false;
        }
        if(mBackgroundDrawable != null){
            mBackgroundDrawable.draw(canvas);
        }
        if(!BitmapUtil.isRecycledOrNull(mFirstCoverBitmap) && !mFirstCoverRect.isEmpty()){
            canvas.drawBitmap(mFirstCoverBitmap, null, mFirstCoverRect, getPaintCover());
        }
        if(!BitmapUtil.isRecycledOrNull(mSecondCoverBitmap) && !mSecondCoverRect.isEmpty()){
            canvas.drawBitmap(mSecondCoverBitmap, null, mSecondCoverRect, getPaintCover());
        }
        if(!BitmapUtil.isRecycledOrNull(mThirdCoverBitmap) && !mThirdCoverRect.isEmpty()){
            canvas.drawBitmap(mThirdCoverBitmap, null, mThirdCoverRect, getPaintCover());
        }
        if(!BitmapUtil.isRecycledOrNull(mFourthCoverBitmap) && !mFourthCoverRect.isEmpty()){
            canvas.drawBitmap(mFourthCoverBitmap, null, mFourthCoverRect, getPaintCover());
        }
        return true;
    }

    @VersionCode(10700)
    private void loadCoverAsync(String bookUrl , final String cacheKey , final int index){
        VolleyLoader.getInstance().get(this, bookUrl, cacheKey, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley volleyError) {
            }
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if(BitmapUtil.isRecycledOrNull(response.mBitmap)){
                    return;
                }
                // Drops any response whose cache key differs from the one requested, then stores
                // the bitmap in its slot and redraws.
                if (response.mCacheKey != null && response.mCacheKey.equals(cacheKey) && !BitmapUtil.isRecycledOrNull(response.mBitmap)) {
                    assignCoverBitmap(BookShelfCoverView.this , response.mBitmap, index);
                    postInvalidate();
                }
            }
        }, mSubCoverWidth, mSubCoverHeight, 10);
    }

    @VersionCode(10700)
    private void loadBookCover(int bookType, int bookId , final int index) {
        loadCoverBitmap(bookType, bookId, "", index);
    }

    @VersionCode(11500)
    private void loadCoverBitmap(int bookType, int bookId, String nameKey, final int index){
        Bitmap bitmap = null;
        String url = "" , cacheKey = "";
        if (ReadCoverHelper.isZeroType(bookId)) {
            if(null == nameKey || nameKey.length()<=1){
                int coverRes = LocalBookImporter.getCoverResourceFromString(nameKey);
                bitmap = VolleyLoader.getInstance().get(getContext(), coverRes);
            }else{
                bitmap = VolleyLoader.getInstance().get(getContext(), nameKey);
            }
        }else{
            url = BookUtils.buildCoverUrl(bookType, bookId);
            cacheKey = PATH.getCoverPathName(bookType, bookId);
            bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey, mSubCoverWidth, mSubCoverHeight);
        }

        if(BitmapUtil.isRecycledOrNull(bitmap)){
            bitmap = getDefaultCover(mSubCoverWidth, mSubCoverHeight);
            loadCoverAsync(url , cacheKey , index);
        }
        setCoverBitmap(bitmap , index);
    }

    // 根据 1:下载中|2:暂停，看是否有对此进行处理
    @VersionCode(10700)
    private boolean hasProgressState() {
        return mBookState != null && (1 == mBookState.status || 2 == mBookState.status);
    }

    @VersionCode(10700)
    private void clearBookState(){
        mBookState = null;
        clearTag();
        clearStereo();
    }

    @VersionCode(10700)
    private void clearCovers(){
        mFolderCountText = "";
        mFirstCoverBitmap = null;
        mSecondCoverBitmap = null;
        mThirdCoverBitmap = null;
        mFourthCoverBitmap = null;
    }

    @VersionCode(10700)
    private void setCoverBitmap(Bitmap bitmap , int index){
        switch (index){
            case 0:
                mFirstCoverBitmap = bitmap;
                break;
            case 1:
                mSecondCoverBitmap = bitmap;
                break;
            case 2:
                mThirdCoverBitmap = bitmap;
                break;
            default:
                mFourthCoverBitmap = bitmap;
                break;
        }
    }

    /**
     * Static entry point that the anonymous image listener uses to store the loaded bitmap.
     */
    public static void assignCoverBitmap(BookShelfCoverView coverView , Bitmap bitmap , int index) {
        coverView.setCoverBitmap(bitmap , index);
    }
}
