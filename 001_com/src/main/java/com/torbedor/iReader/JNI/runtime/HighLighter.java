/*
 * Draws the reader's overlays for the native layout core through the ICoreDrawCallback hooks.
 * Before text it draws search-keyword backgrounds; after text it draws underline, marker-pen or
 * wave highlights and dashed annotation lines with a count badge. It also draws selection handles,
 * the magnifier lens, the bookmark ribbon, image frames and turn-page hit areas. The paints are
 * static and shared; the constructor builds them, and setNightMode and setColorLightPercent
 * recolor them. Events for the UI go out as Handler messages with fixed codes. setCore,
 * setIdeaManager, setCurrentWidth and setPoints must run before the draw methods that read mCore,
 * mIdeaDataManager, the current size or mLineInfo.
 */
package com.torbedor.iReader.JNI.runtime;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.View;

import androidx.core.content.ContextCompat;

import idea.IdeaManager;

import app.model.NoteIdea;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.controler.PageView;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.reflect.JNIPaintInfobar;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * 画高亮标记
 */

public class HighLighter implements ICoreDrawCallback {
    public static final int BOUND_CAN_PINCH_IMG = 3;

    //通知类型
    public static final int SHOW_WINDOW = 0;
    /**
     * Together with SHOW_WINDOW, these are the type codes that notifyJavaHighlighter switches on;
     * it ignores any other value.
     */
    public static final int CLOSE_WINDOW = 1;
    public static final int CREATE_HIGHLIGHT = 2;
    public static final int SHOW_TOAST_CONTENT_LIMIT = 3;

    //批注相关
    public static final int COLOR_ANNOTATION_COUNT_BG = 0xB3000000;
    /**
     * Day annotation colors, applied by the else branch of setNightMode; the
     * COLOR_NIGHT_ANNOTATION_* values below replace them in night mode.
     */
    public static final int COLOR_ANNOTATION_COUNT_TEXT = 0xffffffff;
    public static final int COLOR_ANNOTATION_NORMAL = 0x66000000;
    public static final int COLOR_ANNOTATION_STRONG = 0xFFD12E33;
    public static final int COLOR_NIGHT_ANNOTATION_COUNT_BG = 0xff666666;
    public static final int COLOR_NIGHT_ANNOTATION_COUNT_TEXT = 0xffffffff;
    public static final int COLOR_NIGHT_ANNOTATION_NORMAL = 0x66FFFFFF;
    public static final int COLOR_NIGHT_ANNOTATION_STRONG = 0xB3FFFFFF;

    /**
     * Handle colors chosen in drawHand according to the general night-mode setting; COLOR_RECT and
     * COLOR_NIGHT_RECT serve both as the marker-pen fill and as the handle color while the
     * marker-pen style is stored.
     */
    public static final int COLOR_HANDLE_SELECT = 0xFF007AFF;
    public static final int COLOR_NIGHT_HANDLE_SELECT = 0xCC0080FF;
    public static final int COLOR_RECT = 0x4DFF9D00;
    public static final int COLOR_NIGHT_RECT = 0x33FF9D00;

    public static final int COLOR_UNDERLINE = 0xFF0080FF; //划线颜色
    public static final int COLOR_NIGHT_UNDERLINE = 0xCC0080FF; //夜间模式的划线颜色
    public static final int COLOR_WAVE = 0xFFFF7333;   //波浪线颜色
    public static final int COLOR_NIGHT_WAVE = 0xFF7F3919; //夜间模式波浪线颜色

    /**
     * HIGHLIGHT_COLOR fills the selection in rect select mode; HIGHLIGHT_HANDLE_WIDTH is in dip
     * and becomes the pixel stroke width for most paints in the constructor.
     */
    public static final int HIGHLIGHT_COLOR = 0x33007AFF;
    public static final int HIGHLIGHT_HANDLE_WIDTH = 1;

    //菜单条
    public static final int HIGHLIGHT_MARKLINE_COLOR = 0xFFFF7800;
    public static final int HIGHLIGHT_MARKLINE_WIDTH = 1;

    /**
     * LINE_COLOR_ORANGE is the fallback for the stored "HighlightColor" preference that the
     * constructor passes to setSelectColor.
     */
    public static final int LINE_COLOR_BLUE = 0xFF42A9F1;       //蓝色
    public static final int LINE_COLOR_GREEN = 0xFF56BB36;       //绿色
    public static final int LINE_COLOR_ORANGE = 0xFFFF7200;    //橘色
    public static final int LINE_COLOR_PURPLE = 0xFFA45FDF;       //紫色

    public static final int MARK_LINE_END = 4; //划线终点
    public static final int MARK_LINE_MIDDLE = 2; //划线中间
    public static final int MARK_LINE_START = 1; //划线起点
    public static final int MARK_TYPE_SELECT = -1; //选择

    //自定义笔记常量
    public static final int NOTES_LINE_TYPE_FOR_CORE = 0;
    public static final int NOTES_TYPE_ANNOTATE = 2;
    public static final int NOTES_TYPE_ANNOTATE_PUBLIC = 3;
    public static final int NOTES_TYPE_LINE = 0; //画线
    /**
     * Fallback for the "HighlightNotesType" preference read in drawHand and drawSelectRend;
     * because it equals NOTES_TYPE_MARKER_PEN, a device with no stored value gets the marker-pen
     * style.
     */
    public static int NOTES_TYPE_LINE_DEFAULT = 1;
    public static final int NOTES_TYPE_MARKER_PEN = 1; //荧光笔
    public static final int NOTES_TYPE_WAVE = 4; //波浪线

    /**
     * Handle circle radius in dip, turned into pixels as mRadius in the constructor.
     */
    public static final int RADIUS = 4; // 棱角半径

    //搜索关键词
    public static final int SEARCH_KEYWORDS_COLOR = 0x6AFFEE00;
    public static final int SEARCH_KEYWORDS_COLOR_NIGHT = 0x40FFEE00;
    public static final int SEARCH_KEYWORDS_ROUND = 3; // 搜索关键词半径

    /**
     * Bits tested against mShowFlag; drawHand and drawHandVertical draw the start handle, the end
     * handle, both or neither.
     */
    public static final int SHOW_FLAG_BEGIN = 1; //开始的标注选区手柄
    public static final int SHOW_FLAG_END = 2; //结束的标注选区手柄

    public static final String TAG = "HighLighter";

    /**
     * When the percent given to changeColorByLight is positive, this static value becomes the HSL
     * lightness of the result; setColorLightPercent keeps it in step with JNIPaintInfobar.
     */
    public static float mColorLightPercent;
    public static float mColorRectPercent = 0.3f;//高亮遮罩颜色程度
    /**
     * Set by setNightMode.
     */
    public static boolean mIsNightMode;

    /**
     * These paints are static, so every HighLighter shares them and each constructor replaces
     * them; the static setColorLightPercent therefore acts on the paints of the most recently
     * built instance.
     */
    public static Paint mPaintAnnotationCountText;
    public static Paint mPaintAnnotationNormal;
    public static Paint mPaintAnnotationStrong;
    public static Paint mPaintHighlight; // 高亮部分底色遮罩
    public static Paint mPaintHighlightDashSelect;
    public static Paint mPaintHighlightMarkPen; // 高亮部分底色遮罩
    public static Paint mPaintHighlightSelect;
    public static Paint mPaintHighlightUnderline; // 高亮部分划线遮罩
    public static Paint mPaintHighlightWave; // 高亮部分波浪线遮罩
    public static Paint mPaintSearchKeyWords;
    /**
     * Last color given to setSelectColor; setColorLightPercent puts it back on the dash-select
     * paint when the lightness percent is zero or below.
     */
    public static int mSelectColor;
    /**
     * One-shot request: drawAnnotation clears it as soon as it posts the navigation-icon message,
     * so the icon is posted once per request.
     */
    public static boolean sIsShowNoteNaviIcon;
    /**
     * Id of the annotation drawn with the strong paint; any negative value, such as the initial
     * -1, means no annotation is emphasized.
     */
    public static long sNoteIdForStrong = -1;

    /**
     * LINE_OFFSET is the gap below a text rect's bottom for underlines and the wave baseline;
     * annotation dashes add DASH_OFFSET to sit lower still.
     */
    public static final int LINE_OFFSET = Util.dipToPixel(0.5f);
    public static final int DASH_OFFSET = Util.dipToPixel(3);
    /**
     * WAVE_HEIGHT is the control-point offset and WAVE_WIDTH the span of each quadratic arc in
     * drawWave.
     */
    public static final int WAVE_HEIGHT = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_2);
    public static final int WAVE_WIDTH = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_4_5);

    /**
     * Clip rect handed in by the core through setPageClipRect.
     */
    public RectF boundaryRect;
    /**
     * Color of the last stored highlight looked up by drawLineOrMarkPen or
     * correctMarkParargaphAttrBeforeDrawPage.
     */
    public int mActionColor;
    public boolean mBookMarkAniming;
    public ConfigChanger mConfigChanger;
    /**
     * Set through setCore; drawDecorationAfterDrawPage, currPageIsHasBookMark and
     * setHighlightTurnPagePoints call into it without a null check.
     */
    public LayoutCore mCore;
    /**
     * Page size from setCurrentWidth; it bounds the magnifier, places the bookmark ribbon and
     * closes the next-page area on the right and bottom.
     */
    public int mCurrentHeight;
    public int mCurrentWidth;
    /**
     * Magnifier lens size in pixels (100dip), set in initMagnifier.
     */
    public int mDiameter;
    public Rect mHandRect;
    public String mIdeaCountStr;
    public IdeaManager mIdeaDataManager;
    public Bitmap mLeftBitmap;
    /**
     * Selection geometry from setPoints; drawHand and drawHandVertical read its top and bottom
     * rects, so setPoints must run first.
     */
    public MarkLineInfo mLineInfo;
    public Point mMagniPoint;
    public Bitmap mMagnifier;
    public int mScreenWid;
    public int mShowFlag;
    /**
     * Distance in pixels (70dip) by which the lens drops below the touch point when there is no
     * room above it.
     */
    public int mTranslateY;
    public Paint mTurnPageAnimPaint;
    /**
     * Prev and next areas are assigned together with mTurnPagePoints in setHighlightTurnPagePoints
     * and stay null until it runs.
     */
    public RectF mTurnPageAreaNext;
    public RectF mTurnPageAreaPrev;
    public TwoPointF mTurnPagePoints;

    /**
     * Pixel sizes for the gallery page badge in drawGalleryImageEffect; triggerLength is the side
     * of the square annotation badge and of the navigation-icon rect.
     */
    public int dip2 = Util.dipToPixel(APP.getAppContext(), 2);
    public int dip50 = Util.dipToPixel(APP.getAppContext(), 50);
    public int dip30 = Util.dipToPixel(APP.getAppContext(), 30);
    public int dip20 = Util.dipToPixel(APP.getAppContext(), 20);
    public int dip10 = Util.dipToPixel(APP.getAppContext(), 10);
    public int sp12 = Util.sp2px(APP.getAppContext(), 12);
    public int triggerLength = Util.dipToPixel(APP.getAppContext(), 18);

    /**
     * Selects the drawing style in drawSelectRend and drawHand; showHighLightView switches it to
     * rect.
     */
    public SelectMode mSelectMode = SelectMode.line;

    public int mIdeaCountRoundCorner = Util.dipToPixel(2);
    public int mIdeaCountLRPadding = Util.dipToPixel(3);
    public int mIdeaCountTBPadding = Util.dipToPixel(4);
    public int mIdeaCountMarginLeft = Util.dipToPixel(4);

    // 书签相关
    public List<BookMark> mBookMarks = new ArrayList<>();
    public Bitmap mBookMarkBitmap = null;
    public Bitmap mBookMarkBitmapNight = null;

    /**
     * When false, drawAfterRend returns at once, so neither annotations nor highlight lines are
     * drawn.
     */
    public boolean mDrawAnnotationAndLine = true;//是否绘制书内批注和划线笔记
    /**
     * Scratch path reset by drawWave and by both magnifier methods; initMagnifier swaps in a fresh
     * instance.
     */
    public Path mPath = new Path();
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, TreeSet<Integer>> chapters = new HashMap<>();
    public TextPaint textPaint = new TextPaint();
    public int mIdeaCountBgColor = ContextCompat.getColor(APP.getAppContext(), com.vellelor.iReaderFree.R.color.colorAccent);
    public int mIdeaCountTextColor = ContextCompat.getColor(APP.getAppContext(), com.vellelor.iReaderFree.R.color.white);

    // 棱角半径
    public float mRadius;

    /**
     * Scratch list of merged dash segments; drawAnnotation clears and rebuilds it on every call.
     */
    public List<RectF> mAnnotationLstAid;
    /**
     * Copy of the emphasized annotation's rect, or empty when none is found on this line.
     */
    public RectF mAnnotationRectStrong;
    public RectF mAnnotationRectHighlight;//画导航icon用
    /**
     * Orders rects by left edge so drawAnnotation can merge them in one left-to-right sweep.
     */
    public Comparator<RectF> mComparatorRectLeft;
    /**
     * Gap tolerance in pixels (1dip): rects separated by no more than this are merged into one
     * dash segment.
     */
    public int mAnnotationMergeAdjust;
    public Paint.FontMetricsInt mAnnotationCountFontMetricsInt;
    /**
     * Background of the annotation count badge; drawAnnotationCount sets its bounds and
     * setNightMode sets its color.
     */
    public GradientDrawable mDrawableAnnotationCount;
    public Path mHighlightDashpath;
    /**
     * One tenth of the display width; it sizes the fallback turn-page areas.
     */
    public int mTurnPageAreaWidth;
    public int mRoundSearchKeyWords;
    /**
     * Shared rect that drawParagraphTrigger fills and returns, so each call overwrites the
     * previous result.
     */
    public RectF mIdeaCountBgRectF;
    public RectF mIdeaCountTxtRectF;
    /**
     * Receives every UI notification this class posts; recycle sets it to null.
     */
    public Handler mHandler;
    /**
     * Reused holder of the selection start and end points, filled by setPoints; the same instance
     * is posted in messages.
     */
    public TwoPointF mTwoPointF;
    /**
     * Recorded overlay drawn by drawPicture and again inside the magnifier lens; clearPicture
     * empties it.
     */
    public Picture mPicture;
    public PointF mTouchPointF;
    public RectF mTurnPageAreaAnim;
    /**
     * Copied from MarkLineInfo in setPoints; drawHand uses it to choose the vertical handle
     * layout. mIsVertical is only stored by setIsVertical.
     */
    public boolean mIsVerticalLayout;
    public boolean mIsVertical;
    /**
     * Night-mode dimming layer for active images; its alpha is round(255 × 0.6) = 153 over black.
     */
    public Paint mNightPaint;
    /**
     * Cached install state of the "plugin_dict2" plugin; isSupportDict refreshes it on each call.
     */
    public boolean mSupportDict;

    /**
     * Builds every shared paint, loads the bookmark bitmaps and applies the stored select color
     * and the current night mode; setNightMode has to run after the paints exist because it
     * recolors them.
     */
    public HighLighter(Handler handler) {
        // A 1dip stroke width in pixels, shared by the mark-pen, underline, wave, annotation and
        // dash-select paints.
        int lineWidth = Util.dipToPixel2(APP.getAppContext(), HIGHLIGHT_HANDLE_WIDTH);
        mRadius = Util.dipToPixel2(APP.getAppContext(), RADIUS);

        mPaintHighlight = new Paint();
        mPaintHighlight.setColor(HIGHLIGHT_COLOR);
        mPaintSearchKeyWords = new Paint();
        mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR);

        mPaintHighlightMarkPen = new Paint();
        mPaintHighlightMarkPen.setColor(COLOR_RECT);
        mPaintHighlightMarkPen.setStrokeWidth(lineWidth);
        //划线模式
        mPaintHighlightUnderline = new Paint();
        mPaintHighlightUnderline.setColor(COLOR_UNDERLINE);
        mPaintHighlightUnderline.setStrokeWidth(lineWidth);
        //波浪线模式
        mPaintHighlightWave = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintHighlightWave.setColor(COLOR_WAVE);
        mPaintHighlightWave.setStyle(Paint.Style.STROKE);
        mPaintHighlightWave.setStrokeWidth(lineWidth);

        // Annotation dash pattern: 3dip drawn, then 4dip gap.
        int linePixPatern = Util.dipToPixel(3);
        int lineGapPatern = Util.dipToPixel(4);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{linePixPatern, lineGapPatern}, 0);

        mPaintAnnotationNormal = new Paint();
        mPaintAnnotationNormal.setColor(COLOR_ANNOTATION_NORMAL);
        mPaintAnnotationNormal.setAntiAlias(true);
        mPaintAnnotationNormal.setStrokeWidth(lineWidth);
        mPaintAnnotationNormal.setStyle(Paint.Style.STROKE);
        mPaintAnnotationNormal.setPathEffect(dashPathEffect);
        mPaintAnnotationStrong = new Paint();
        // The strong paint copies the normal paint's stroke, dash and antialias settings, so only
        // its color differs.
        mPaintAnnotationStrong.set(mPaintAnnotationNormal);
        mPaintAnnotationStrong.setColor(COLOR_ANNOTATION_STRONG);

        mAnnotationLstAid = new ArrayList<>();

        mAnnotationRectStrong = new RectF();
        mAnnotationRectHighlight = new RectF();
        mComparatorRectLeft = new Comparator<RectF>() {
            @Override
            public int compare(RectF r1, RectF r2) {
                return Float.compare(r1.left, r2.left);
            }
        };
        mAnnotationMergeAdjust = Util.dipToPixel(1);

        mPaintAnnotationCountText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintAnnotationCountText.setTextSize(Util.dipToPixel(10));
        mPaintAnnotationCountText.setTextAlign(Paint.Align.CENTER);

        // Cached font metrics used to center the count text vertically inside the badge.
        mAnnotationCountFontMetricsInt = mPaintAnnotationCountText.getFontMetricsInt();

        int bgRadius = Util.dipToPixel(2);
        mDrawableAnnotationCount = new GradientDrawable();
        // GradientDrawable takes corner radii in the order top-left, top-right, bottom-right,
        // bottom-left, so only the left corners are rounded and the badge sits flush with the
        // right page edge.
        mDrawableAnnotationCount.setCornerRadii(new float[]{bgRadius, bgRadius, 0, 0, 0, 0, bgRadius, bgRadius});

        //气泡Paint
        float dashRound = Util.dipToPixel(APP.getAppContext(), 5);
        DashPathEffect pathEffect = new DashPathEffect(new float[]{dashRound, dashRound}, 1);

        mPaintHighlightSelect = new Paint();
        mPaintHighlightSelect.setStrokeWidth(Util.dipToPixel(1));
        mPaintHighlightSelect.setColor(COLOR_HANDLE_SELECT);
        mPaintHighlightSelect.setAntiAlias(true);
        mPaintHighlightDashSelect = new Paint();
        mPaintHighlightDashSelect.setStrokeWidth(lineWidth);
        mPaintHighlightDashSelect.setStyle(Paint.Style.STROKE);
        mPaintHighlightDashSelect.setPathEffect(pathEffect);
        mHighlightDashpath = new Path();
        // The stored select color, with the orange default, is passed through setSelectColor so
        // that the current lightness percent is applied.
        setSelectColor(SPHelper.getInstance().getInt("HighlightColor", HighLighter.LINE_COLOR_ORANGE));

        // Example: on a 1080-pixel-wide display the turn-page area width is 108.
        mTurnPageAreaWidth = DeviceInfor.DisplayWidth() / 10;
        mRoundSearchKeyWords = Util.dipToPixel2(APP.getAppContext(), SEARCH_KEYWORDS_ROUND);

        mIdeaCountBgRectF = new RectF();
        mIdeaCountTxtRectF = new RectF();

        mHandler = handler;

        mTwoPointF = new TwoPointF();
        mPicture = new Picture();

        mTouchPointF = new PointF();

        mTurnPageAreaAnim = new RectF();

        mIsVerticalLayout = false;
        mIsVertical = false;
        mNightPaint = new Paint();
        mNightPaint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));

        // Chooses the seasonal bookmark bitmaps when Util.isNewYearTime is true, and the regular
        // ones otherwise.
        if (Util.isNewYearTime()) {
            mBookMarkBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookmark2_newyear);
            mBookMarkBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookmark2_night_newyear);
        } else {
            mBookMarkBitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookmark2);
            mBookMarkBitmapNight = VolleyLoader.getInstance().get(APP.getAppContext(),
                    R.drawable.bookmark2_night);
        }

        setNightMode(ConfigMgr.getInstance().getReadConfig().isNightMode());

        mSupportDict = PluginFactory.createPlugin("plugin_dict2").isInstall(0, false);

        // Runs while mCurrentWidth is still 0, so mScreenWid stays 0 until a magnifier draw reads
        // the current width again.
        initMagnifier();
    }

    /**
     * Converts the color to HSL and rebuilds it with the same hue and saturation, using the static
     * mColorLightPercent as lightness; the parameter only decides whether this happens, and a
     * value of zero or below returns the input unchanged.
     */
    public static int changeColorByLight(int colorA, float colorLightPercent_) {
        if (colorLightPercent_ > 0) {
            float[] hsl = new float[3];
            Util.rgb2hsl(colorA, hsl);
            colorA = Util.hsl2rgb(hsl[0], hsl[1], mColorLightPercent);
        }
        return colorA;
    }

    /**
     * Draws dashed underlines for the annotations on one text line: it merges overlapping rects
     * into segments, cuts out the emphasized annotation, draws it with the strong paint, and then
     * adds the count badge.
     */
    private void drawAnnotation(Canvas canvas, MarkRenderDrawParam drawParam) {
        // Returns when there are no rects; this also guarantees that markRects[0] exists for the
        // merge and the line y below.
        if (drawParam.markRects == null || drawParam.markRects.length == 0) {
            return;
        }

        // Cleared on every call so that an emphasis from a previously drawn line is never reused.
        mAnnotationRectStrong.setEmpty();
        final int pos;
        // The search runs before the in-place sort, so index i still matches markIDs and
        // lineStates; pos stays -1 when the id is absent, the strong rect then stays empty, and
        // lineStates[pos] is never read.
        if (sNoteIdForStrong >= 0) {
            int posTmp = -1;
            for (int i = 0, count = drawParam.markIDs.length; i < count; i++) {
                if (sNoteIdForStrong == drawParam.markIDs[i]) {
                    mAnnotationRectStrong.set(drawParam.markRects[i]);
                    posTmp = i;
                    break;
                }
            }
            pos = posTmp;
        } else {
            pos = -1;
        }

        // Sorts the caller's array in place; the merge below relies on ascending left edges.
        Arrays.sort(drawParam.markRects, mComparatorRectLeft);
        mAnnotationLstAid.clear();
        RectF rectTmp;
        rectTmp = new RectF(drawParam.markRects[0]);
        // Example with adjust 1: rects [0,50], [50.5,80], [60,70] and [100,120] give [0,80],
        // because 50.5 ≤ 51 extends the segment and [60,70] lies inside it, and then [100,120];
        // each segment keeps the top and bottom of its first rect.
        for (int i = 1, count = drawParam.markRects.length; i < count; ++i) {
            if (drawParam.markRects[i].left > rectTmp.right + mAnnotationMergeAdjust) {
                mAnnotationLstAid.add(rectTmp);
                rectTmp = new RectF(drawParam.markRects[i]);
            } else if (drawParam.markRects[i].right < rectTmp.right) {
                continue;
            } else {
                rectTmp.right = drawParam.markRects[i].right;
            }
        }
        mAnnotationLstAid.add(rectTmp);

        // 强批注影响虚线
        if (!mAnnotationRectStrong.isEmpty()) {
            RectF rectRemove = null;
            for (RectF r : mAnnotationLstAid) {
                if (r.left <= mAnnotationRectStrong.left && r.right >= mAnnotationRectStrong.right) {
                    if (r.left < mAnnotationRectStrong.left) {
                        rectTmp = new RectF(r.left, r.top, mAnnotationRectStrong.left, r.bottom);
                        mAnnotationLstAid.add(rectTmp);
                    }
                    if (r.right > mAnnotationRectStrong.right) {
                        rectTmp = new RectF(mAnnotationRectStrong.right, r.top, r.right, r.bottom);
                        mAnnotationLstAid.add(rectTmp);
                    }
                    rectRemove = r;
                    break;
                }
            }
            // When no segment contains the strong rect, rectRemove is null and nothing is removed.
            mAnnotationLstAid.remove(rectRemove);
        }

        // Every segment is drawn at the same y, taken from the bottom of the leftmost rect after
        // sorting.
        final float lineY = drawParam.markRects[0].bottom + LINE_OFFSET + DASH_OFFSET;
        if (!mAnnotationRectStrong.isEmpty()) {
            canvas.drawLine(mAnnotationRectStrong.left, lineY, mAnnotationRectStrong.right, lineY, mPaintAnnotationStrong);

            // The icon is posted only when the strong annotation's line state has bit 0x04 or
            // 0x10. Example: strong top 100, height 40 and triggerLength 18 give a square from y
            // 111 to 129 at the rect's right end.
            if (sIsShowNoteNaviIcon && ((drawParam.lineStates[pos] & 0x04) != 0 || (drawParam.lineStates[pos] & 0x10) != 0)) {
                sIsShowNoteNaviIcon = false;
                float top = mAnnotationRectStrong.top + (mAnnotationRectStrong.height() - triggerLength) / 2f;
                mAnnotationRectHighlight.set(mAnnotationRectStrong.right - triggerLength, top, mAnnotationRectStrong.right, top + triggerLength);
                showNoteNaviIcon(mAnnotationRectHighlight);
            }
        }
        for (RectF r : mAnnotationLstAid) {
            canvas.drawLine(r.left, lineY, r.right, lineY, mPaintAnnotationNormal);
        }

        drawAnnotationCount(canvas, drawParam);
    }

    /**
     * Counts the line states that have bit 0x01 or 0x08 set and draws that count in a badge at the
     * right edge; with a count of zero nothing is drawn.
     */
    private void drawAnnotationCount(Canvas canvas, MarkRenderDrawParam drawParam) {
        int ideaCount = 0;
        if (drawParam.lineStates != null && drawParam.lineStates.length > 0) {
            for (int state : drawParam.lineStates) {
                if ((state & 0x01) != 0 || (state & 0x08) != 0) {
                    ideaCount++;
                }
            }
        }

        if (ideaCount <= 0) {
            return;
        }

        // The badge occupies the square returned by drawParagraphTrigger, centered vertically on
        // drawParam.markRect.
        RectF triggerRect = drawParagraphTrigger(canvas, drawParam);
        mDrawableAnnotationCount.setBounds((int) triggerRect.left, (int) triggerRect.top, (int) triggerRect.right, (int) triggerRect.bottom);
        mDrawableAnnotationCount.draw(canvas);

        if (mAnnotationCountFontMetricsInt == null) {
            mAnnotationCountFontMetricsInt = mPaintAnnotationCountText.getFontMetricsInt();
        }
        // The baseline (top + bottom − descent − ascent) / 2 centers the glyph box, because ascent
        // is negative. Example: top 100, bottom 118, ascent −10 and descent 3 give 112.5.
        float x = triggerRect.centerX();
        // 文字在背景内垂直居中
        float y = (triggerRect.bottom + triggerRect.top - mAnnotationCountFontMetricsInt.descent
                - mAnnotationCountFontMetricsInt.ascent) / 2f;
        // Counts above 99 show as "99+"; single-digit counts are nudged 2 pixels right.
        if (ideaCount > 99) {
            mIdeaCountStr = "99+";
        } else {
            mIdeaCountStr = String.valueOf(ideaCount);
        }
        if (ideaCount < 10) {
            x += 2;
        }

        canvas.drawText(mIdeaCountStr, x, y, mPaintAnnotationCountText);
    }

    /**
     * Draws a stored highlight only for marks of type NOTES_LINE_TYPE_FOR_CORE; the highlight's
     * own notesType picks the wave, the marker-pen fill or the underline. When the id is not
     * found, the type stays 0 and an underline is drawn.
     */
    private void drawLineOrMarkPen(Canvas canvas, MarkRenderDrawParam drawParam) {
        int notesType = drawParam.markType;
        if (notesType == NOTES_LINE_TYPE_FOR_CORE) {
            BookHighLight hn = mIdeaDataManager.getHighLight(drawParam.markId);
            if (hn != null) {
                mActionColor = hn.color;
                notesType = hn.notesType;
            }

            if (notesType == NOTES_TYPE_WAVE) {
                drawWave(canvas, drawParam.markRect);
            } else if (notesType == NOTES_TYPE_MARKER_PEN) {
                canvas.drawRect(drawParam.markRect, mPaintHighlightMarkPen);
            } else {
                float y = getLineY(drawParam.markRect);
                RectF rect = drawParam.markRect;
                canvas.drawLine(rect.left, y, rect.right, y, mPaintHighlightUnderline);
            }
        }
    }

    /**
     * Builds a wave below the rect from quadratic arcs of width WAVE_WIDTH whose control points
     * alternate below (even i) and above (odd i) the baseline; each arc's peak lies at half of
     * WAVE_HEIGHT from it.
     */
    private void drawWave(Canvas canvas, RectF rectF) {
        int waveHHalf = WAVE_HEIGHT;
        int waveWHalf = WAVE_WIDTH;
        float y = rectF.bottom + LINE_OFFSET;
        // One arc beyond the whole-arc count makes the wave reach or pass the right edge. Example:
        // width 20 and arc width 9 give int(20 / 9) + 1 = 3 arcs, ending 27 pixels from the left.
        int count = (int) (rectF.width() / (waveWHalf)) + 1;
        mPath.reset();
        mPath.moveTo(rectF.left, y);
        for (int i = 0; i < count; ++i) {
            float left = rectF.left + i * (waveWHalf);
            float controlX = left + (waveWHalf) / 2f;
            float controlY = y + (i % 2 == 0 ? waveHHalf : -waveHHalf);
            mPath.quadTo(controlX, controlY, left + (waveWHalf), y);
        }
        canvas.drawPath(mPath, mPaintHighlightWave);
    }

    /**
     * Returns 0 for a null rect, otherwise the underline y just below the rect's bottom.
     */
    private float getLineY(final RectF rectF) {
        if (rectF == null) {
            return 0;
        }
        return rectF.bottom + LINE_OFFSET;
    }

    /**
     * Scales only the alpha channel. Example: alpha 0x80 (128) with percent 0.5 gives 64, with
     * red, green and blue unchanged.
     */
    private int getPercentColor(int color, float percent) {
        return Color.argb((int) (Color.alpha(color) * percent),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Loads the handle and lens bitmaps and sets the lens geometry; mHandRect takes the handle
     * bitmap's size, which drawMagnifier uses for its vertical content shift.
     */
    private void initMagnifier() {
        mLeftBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.copy_icon_up);

        //夜间
        mTurnPageAnimPaint = new Paint();
        // The night-mode choice of lens bitmap and paint color is made once, here; a later mode
        // change does not reload them.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            mMagnifier = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.magnifier_plus_night);
            mTurnPageAnimPaint.setColor(APP.getAppContext().getResources().getColor(R.color.nightReadHighLightBg));
        } else {
            mMagnifier = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.magnifier_plus);
            mTurnPageAnimPaint.setColor(APP.getAppContext().getResources().getColor(com.vellelor.iReaderFree.R.color.white));
        }
        mDiameter = Util.dipToPixel(APP.getAppContext(), 100);
        mTranslateY = Util.dipToPixel(APP.getAppContext(), 70);
        mMagniPoint = new Point();
        mScreenWid = mCurrentWidth;
        mHandRect = new Rect(0, 0, mLeftBitmap.getWidth(), mLeftBitmap.getHeight());
        mPath = new Path();
    }

    /**
     * Static: it updates the shared lightness and mirrors it into JNIPaintInfobar. A positive
     * value re-derives the dash-select color from that paint's current color; otherwise the last
     * select color is restored, but only when both select paints exist.
     */
    public static void setColorLightPercent(float colorLightPercent) {
        mColorLightPercent = colorLightPercent;
        JNIPaintInfobar.mColorLightPercent = colorLightPercent;

        if (colorLightPercent > 0) {
            setPaintColorByLight(mPaintHighlightDashSelect, colorLightPercent);
        } else {
            if (mPaintHighlightSelect != null && mPaintHighlightDashSelect != null) {
                mPaintHighlightDashSelect.setColor(mSelectColor);
            }
        }
    }

    /**
     * A positive percent makes changeColorByLight pick the drawable's color; otherwise colorA is
     * used as given.
     */
    public static void setDrawableColorByLight(GradientDrawable g, int colorA, float colorLightPercent_) {
        if (colorLightPercent_ > 0) {
            g.setColor(changeColorByLight(colorA, colorLightPercent_));
        } else {
            g.setColor(colorA);
        }
    }

    /**
     * Applies the lightness to the paint's own current color; a null paint is ignored.
     */
    public static void setPaintColorByLight(Paint paint, float colorLightPercent_) {
        if (paint == null) {
            return;
        }
        setPaintColorByLight(paint, paint.getColor(), colorLightPercent_);
    }

    /**
     * Posts the shared mAnnotationRectHighlight itself, so the receiver sees the values set by the
     * latest drawAnnotation call.
     */
    private void showNoteNaviIcon(RectF rectTmp) {
        Message msg = mHandler.obtainMessage();
        msg.what = 920035;
        msg.obj = rectTmp;
        mHandler.sendMessage(msg);
    }

    /**
     * Recording an empty 0×0 picture replaces the earlier overlay, so drawPicture and the
     * magnifier draw nothing from it.
     */
    public void clearPicture() {
        mPicture.beginRecording(0, 0);
        mPicture.endRecording();
    }

    public void closeWindow() {
        mHandler.sendEmptyMessage(2003);
    }

    /**
     * For a highlight that is cached in the idea manager, it attaches a new NoteIdea with a
     * 1-based line number (lineStart + 1), the position and the paragraph offset. It then removes
     * the highlight from the manager and writes it to the database; ids that are not cached are
     * ignored.
     */
    @Override
    public void correctMarkParargaphAttrBeforeDrawPage(int chapterIndex, long markId,
                                                       int lineStart, int pos, int paragraphOffset) {
        BookHighLight bhn = mIdeaDataManager.getCachedHighLight(markId);
        if (bhn != null) {
            mActionColor = bhn.color;

            NoteIdea note = new NoteIdea();
            bhn.mIdea = note;

            note.lineNumber = lineStart + 1;
            note.position = pos;
            note.highlightId = bhn.id;
            note.paragraphOffset = paragraphOffset;

            mIdeaDataManager.removeHighLight(bhn);

            DBAdapter.getInstance().updateHighLight(bhn);
        }
    }

    /**
     * Returns true at the first bookmark whose position the core reports as lying on the current
     * page; a null list gives false.
     */
    public boolean currPageIsHasBookMark() {
        if (mBookMarks == null) {
            return false;
        }
        boolean ishas = false;
        Iterator<BookMark> it = mBookMarks.iterator();
        while (it.hasNext()) {
            BookMark bm = it.next();
            if (mCore.isPositionInCurPage(bm.mPositon)) {
                ishas = true;
                break;
            }
        }
        return ishas;
    }

    /**
     * Draws the nine-patch frame 3 pixels outside the image on every side. Example: cutrect
     * [10,10,110,60] gives frame bounds [7,7,113,63]. In night mode the same bounds are then
     * dimmed with mNightPaint.
     */
    @Override
    public void drawActiveImageEffect(Canvas canvas, RectF cutrect) {
        if (null == canvas || null == cutrect) {
            return;
        }

        Bitmap reflectionBackground = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.video_in_book_board);
        final NinePatch reflectionPatch = new NinePatch(reflectionBackground, reflectionBackground.getNinePatchChunk(), null);
        Rect imgRect = new Rect();
        imgRect.left = (int) cutrect.left - 3;
        imgRect.top = (int) cutrect.top - 3;
        imgRect.right = (int) cutrect.right + 3;
        imgRect.bottom = (int) cutrect.bottom + 3;
        reflectionPatch.draw(canvas, imgRect);

        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            canvas.drawRect(imgRect, mNightPaint);
        }
    }

    /**
     * A positive lineMarkCount selects the annotation path; otherwise the mark is drawn as a
     * single highlight.
     */
    @Override
    public void drawAfterRend(Canvas canvas, MarkRenderDrawParam drawParam) {
        if (!mDrawAnnotationAndLine) {
            return;
        }
        if (drawParam.lineMarkCount > 0) {
            drawAnnotation(canvas, drawParam);
        } else {
            drawLineOrMarkPen(canvas, drawParam);
        }
    }

    /**
     * Only mark type −2 is handled here: search keywords, drawn as a rounded fill beneath the
     * text.
     */
    @Override
    public void drawBeforeRend(Canvas canvas, MarkRenderDrawParam drawParam) {
        if (drawParam.markType == -2) {
            if (ConfigMgr.getInstance().getGeneralConfig().mReadNightMode) {
                mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR_NIGHT);
            } else {
                mPaintSearchKeyWords.setColor(SEARCH_KEYWORDS_COLOR);
            }
            RectF renct = new RectF(drawParam.markRect);
            canvas.drawRoundRect(renct, mRoundSearchKeyWords, mRoundSearchKeyWords, mPaintSearchKeyWords);
        }
    }

    /**
     * Draws the bookmark ribbon at the top right, 35.5dip from the right edge. It is skipped while
     * auto-scrolling, during the bookmark animation, and in effect mode 3 when the core is not in
     * two-page mode.
     */
    @Override
    public void drawDecorationAfterDrawPage(Canvas canvas, String begin, String end) {
        if (mCore.mIsAutoScrolling) {
            return;
        }
        if (mCore.getcurrentEffectMode() == 3 && !mCore.isTwoPage()) {
            return;
        }
        if (mBookMarkAniming) {
            return;
        }

        if (pageIsHasBookMark(begin, end)) {

            Bitmap drawbitmap = null;
            if (ConfigMgr.getInstance().getGeneralConfig().mReadNightMode) {
                drawbitmap = mBookMarkBitmapNight;
            } else {
                drawbitmap = mBookMarkBitmap;
            }
            // When setCurrentWidth has not supplied a positive width, the display width is used
            // instead.
            int width = mCurrentWidth > 0 ? mCurrentWidth : DeviceInfor.DisplayWidth(APP.getAppContext());
            canvas.drawBitmap(drawbitmap, width - Util.dipToPixel(APP.getAppContext(), 35.5f), 0, null);
        }
    }

    /**
     * Draws a 40×20dip rounded badge inset 10dip from the image's bottom-left corner, with a
     * 1-based "index / count" label. Example: index 0 with 5 pages shows "1 / 5", centered on x =
     * left + 30dip and y = bottom − 20dip.
     */
    @Override
    public void drawGalleryImageEffect(Canvas canvas, RectF cutrect, int index, int pageCount) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(0x55000000);

        canvas.drawRoundRect(new RectF(cutrect.left + dip10, cutrect.bottom - dip30, cutrect.left + dip50, cutrect.bottom - dip10), dip10, dip10, textPaint);

        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(sp12);

        String tip = (index + 1) + " / " + pageCount;
        int number = tip.length();
        float[] width = new float[number];
        textPaint.getTextWidths(tip, width);

        // The label width is the sum of the per-character widths, used to center it horizontally.
        float tipWidth = 0;
        for (int i = 0; i < number; ++i) {
            tipWidth += width[i];
        }
        float tipHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        canvas.drawText(tip, cutrect.left + dip30 - tipWidth / 2, cutrect.bottom - dip20 - tipHeight / 2 + Math.abs(textPaint.ascent()), textPaint);
    }

    /**
     * Picks the handle color for the night mode first; drawHandVertical keeps that color. In rect
     * mode each handle is a circle beyond the selection corner with a bar along the rect edge; in
     * line mode it is a circle on the line bottom, recolored by the stored notes type.
     */
    @Override
    public void drawHand(Canvas canvas) {
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            mPaintHighlightSelect.setColor(COLOR_NIGHT_HANDLE_SELECT);
        } else {
            mPaintHighlightSelect.setColor(COLOR_HANDLE_SELECT);
        }
        if (mIsVerticalLayout) {
            drawHandVertical(canvas);
            return;
        }

        boolean isStartSelected = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
        boolean isEndSelected = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;

        // Start: a circle centered one radius above the first rect's top-left corner, with a
        // vertical bar along its left edge. End: the mirror image at the last rect's bottom-right
        // corner.
        if (mSelectMode == SelectMode.rect) {
            if (isStartSelected) {
                canvas.drawCircle(mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.top - mRadius, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.bottom, mPaintHighlightSelect);
            }
            if (isEndSelected) {
                canvas.drawCircle(mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.bottom + mRadius, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.bottom, mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.top, mPaintHighlightSelect);

            }
        } else {
            // With the marker-pen style stored, the handles take the translucent marker color so
            // that they match the fill.
            boolean isPassiveMode = SPHelper.getInstance().getInt("HighlightNotesType", NOTES_TYPE_LINE_DEFAULT) == NOTES_TYPE_MARKER_PEN;
            if (isPassiveMode) {
                if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                    mPaintHighlightSelect.setColor(COLOR_NIGHT_RECT);
                } else {
                    mPaintHighlightSelect.setColor(COLOR_RECT);
                }
            } else {
                mPaintHighlightSelect.setColor(COLOR_HANDLE_SELECT);
            }

            if (isStartSelected) {
                canvas.drawCircle(mLineInfo.topMarkRect.left, mLineInfo.topLineRect.bottom, mRadius, mPaintHighlightSelect);
            }

            if (isEndSelected) {
                canvas.drawCircle(mLineInfo.bottomMarkRect.right, mLineInfo.bottomLineRect.bottom, mRadius, mPaintHighlightSelect);
            }
        }
    }

    /**
     * Vertical-layout handles, rotated a quarter turn: the start circle sits one radius right of
     * the first rect's top-right corner with a bar along its top edge, and the end circle sits
     * left of the last rect's bottom-left corner.
     */
    public void drawHandVertical(Canvas canvas) {
        boolean isStartSelected = (mShowFlag & SHOW_FLAG_BEGIN) == SHOW_FLAG_BEGIN;
        boolean isEndSelected = (mShowFlag & SHOW_FLAG_END) == SHOW_FLAG_END;

        if (mSelectMode == SelectMode.rect) {
            if (isStartSelected) {
                canvas.drawCircle(mLineInfo.topMarkRect.right + mRadius, mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.topMarkRect.right, mLineInfo.topMarkRect.top, mLineInfo.topMarkRect.left, mLineInfo.topMarkRect.top, mPaintHighlightSelect);
            }
            if (isEndSelected) {
                canvas.drawCircle(mLineInfo.bottomMarkRect.left - mRadius, mLineInfo.bottomMarkRect.bottom, mRadius, mPaintHighlightSelect);
                canvas.drawLine(mLineInfo.bottomMarkRect.left, mLineInfo.bottomMarkRect.bottom, mLineInfo.bottomMarkRect.right, mLineInfo.bottomMarkRect.bottom, mPaintHighlightSelect);

            }
        } else {
            if (isStartSelected) {
                canvas.drawCircle(mLineInfo.topLineRect.left, mLineInfo.topMarkRect.top, mRadius, mPaintHighlightSelect);
            }

            if (isEndSelected) {
                canvas.drawCircle(mLineInfo.bottomLineRect.left, mLineInfo.bottomMarkRect.bottom, mRadius, mPaintHighlightSelect);
            }
        }
    }

    /**
     * Draws a circular lens of mDiameter pixels above the touch point, showing the page bitmap and
     * the recorded picture, then draws the lens frame. The y is clamped to [D/2, height − 2D/3].
     * Example: with D 300 and height 2000, y 50 becomes 150 and y 1900 becomes 1800.
     */
    @Override
    public void drawMagnifier(Bitmap bitmap, Canvas canvas, int x, int y, float magniScale) {
        mMagniPoint.x = x;
        if (y < mDiameter / 2) {
            mMagniPoint.y = mDiameter / 2;
        } else if (y > mCurrentHeight - mDiameter * 2 / 3) {
            mMagniPoint.y = mCurrentHeight - mDiameter * 2 / 3;
        } else {
            mMagniPoint.y = y;
        }

        mScreenWid = mCurrentWidth;

        // Nothing is drawn when x is 0 or the clamped y is 0.
        if (mMagniPoint.x != 0 && mMagniPoint.y != 0) {
            // lensTop is the top y of the lens and lensLeft its left x.
            int lensTop = mMagniPoint.y - mDiameter;
            int lensLeft = mMagniPoint.x - (mDiameter >> 1);
            int contentShiftY = -(mDiameter - mHandRect.bottom);
            // When the lens would pass the top edge, it moves mTranslateY below the touch point
            // and the content shift contentShiftY changes to match.
            if (lensTop < 0) {
                contentShiftY = (mDiameter / 2) + mTranslateY;
                lensTop = mMagniPoint.y + mTranslateY;
            }

            // Keeps the lens inside the screen width. Example: width 1080, D 300 and x 1000 give
            // lensLeft 950, clamped to 780.
            if (lensLeft < 0) {
                lensLeft = 0;
            } else if (lensLeft + mDiameter > mScreenWid) {
                lensLeft = mScreenWid - mDiameter;
            }

            canvas.save();
            mPath.reset();
            mPath.addCircle(lensLeft + (mDiameter / 2), lensTop + (mDiameter / 2), (mDiameter / 2), Path.Direction.CW);
            // The clip is set before the translate, so the lens stays in place while only the page
            // content shifts by contentShiftY.
            canvas.clipPath(mPath);
            canvas.translate(0, contentShiftY);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawPicture(mPicture);

            canvas.restore();

            canvas.save();
            // The frame's left edge is clamped to the same range as lensLeft, so the frame lines
            // up with the clipped circle.
            int scrx = (mMagniPoint.x - (mDiameter >> 1));
            if (scrx + mDiameter > mScreenWid) {
                scrx = mScreenWid - mDiameter;
            } else if (scrx < 0) {
                scrx = 0;
            }

            canvas.translate(scrx, lensTop);
            Rect bounds = new Rect(0, 0, mDiameter, mDiameter);
            NinePatch drawable = new NinePatch(mMagnifier, mMagnifier.getNinePatchChunk(), null);
            drawable.draw(canvas, bounds);
            canvas.restore();
        }
    }

    /**
     * Uses the same lens geometry and clamping as drawMagnifier, but renders the given view
     * instead of a bitmap.
     */
    @Override
    public void drawMagnifierView(View view, Canvas canvas, int x, int y, float magniScale) {
        mMagniPoint.x = x;
        if (y < mDiameter / 2) {
            mMagniPoint.y = mDiameter / 2;
        } else if (y > mCurrentHeight - mDiameter * 2 / 3) {
            mMagniPoint.y = mCurrentHeight - mDiameter * 2 / 3;
        } else {
            mMagniPoint.y = y;
        }

        mScreenWid = mCurrentWidth;

        if (mMagniPoint.x != 0 && mMagniPoint.y != 0) {
            int lensTop = mMagniPoint.y - mDiameter;
            int lensLeft = mMagniPoint.x - (mDiameter >> 1);
            int contentShiftY = -(mDiameter - mHandRect.bottom);
            if (lensTop < 0) {
                contentShiftY = (mDiameter / 2) + mTranslateY;
                lensTop = mMagniPoint.y + mTranslateY;
            }

            if (lensLeft < 0) {
                lensLeft = 0;
            } else if (lensLeft + mDiameter > mScreenWid) {
                lensLeft = mScreenWid - mDiameter;
            }

            canvas.save();
            mPath.reset();
            mPath.addCircle(lensLeft + (mDiameter / 2), lensTop + (mDiameter / 2), (mDiameter / 2), Path.Direction.CW);
            canvas.clipPath(mPath);
            canvas.translate(0, contentShiftY);
            view.draw(canvas);
            canvas.drawPicture(mPicture);

            canvas.restore();

            canvas.save();
            int scrx = (mMagniPoint.x - (mDiameter >> 1));
            if (scrx + mDiameter > mScreenWid) {
                scrx = mScreenWid - mDiameter;
            } else if (scrx < 0) {
                scrx = 0;
            }

            canvas.translate(scrx, lensTop);
            Rect bounds = new Rect(0, 0, mDiameter, mDiameter);
            NinePatch drawable = new NinePatch(mMagnifier, mMagnifier.getNinePatchChunk(), null);
            drawable.draw(canvas, bounds);
            canvas.restore();
        }
    }

    /**
     * Returns a square of side triggerLength against the canvas's right edge, centered vertically
     * on markRect. Example: width 1080, side 54 and rect top 100, bottom 140 give
     * [1026,93,1080,147]. The returned object is shared and reused.
     */
    @Override
    public RectF drawParagraphTrigger(Canvas canvas, MarkRenderDrawParam drawParam) {
        RectF rectF = drawParam.markRect;
        float offsetY = (rectF.top + rectF.bottom) / 2;
        mIdeaCountBgRectF.set(canvas.getWidth() - triggerLength, offsetY - triggerLength / 2,
                canvas.getWidth(), offsetY + triggerLength / 2);
        return mIdeaCountBgRectF;
    }

    @Override
    public void drawPicture(Canvas canvas) {
        if (mPicture == null) {
            return;
        }
        canvas.save();
        mPicture.draw(canvas);
        canvas.restore();
    }

    /**
     * In line mode the stored notes type is read on every call to pick the marker-pen fill, the
     * wave or the underline; rect mode fills with the translucent highlight color.
     */
    @Override
    public void drawSelectRend(Canvas canvas, RectF select, RectF src, int drawflag) {
        if (mSelectMode == null) {
            return;
        }
        switch (mSelectMode) {
            case line:
                int mNotesType = SPHelper.getInstance().getInt("HighlightNotesType", NOTES_TYPE_LINE_DEFAULT);
                if (mNotesType == NOTES_TYPE_MARKER_PEN) {
                    canvas.drawRect(select, mPaintHighlightMarkPen);
                } else if (mNotesType == NOTES_TYPE_WAVE) {
                    drawWave(canvas, select);
                } else {
                    float y = getLineY(select);
                    canvas.drawLine(select.left, y, select.right, y,
                            mPaintHighlightUnderline);
                }
                break;
            case rect:
                canvas.drawRect(select, mPaintHighlight);
                break;
            default:
                break;
        }
    }

    /**
     * Fills both turn-page areas with a translucent red, only once setHighlightTurnPagePoints has
     * run.
     */
    @Override
    public void drawTurnPageArea(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0x11FF0000);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaPrev, paint);
            canvas.restore();

            canvas.save();
            canvas.drawRect(mTurnPageAreaNext, paint);
            canvas.restore();
        }
    }

    /**
     * Grows the chosen area from its left edge by ratio. Example: an area 100 pixels wide at ratio
     * 0.5 is filled up to left + 50. The rect is drawn only while mTurnPagePoints is set.
     */
    public void drawTurnPageAreaAnim(Canvas canvas, boolean isLeft, float ratio) {
        Paint paint = new Paint();
        paint.setColor(0x1100FFFF);

        if (isLeft) {
            mTurnPageAreaAnim.left = mTurnPageAreaPrev.left;
            mTurnPageAreaAnim.top = mTurnPageAreaPrev.top;

            mTurnPageAreaAnim.right = mTurnPageAreaPrev.left + (mTurnPageAreaPrev.right - mTurnPageAreaPrev.left) * ratio;
            mTurnPageAreaAnim.bottom = mTurnPageAreaPrev.bottom;
        } else {
            //right part
            mTurnPageAreaAnim.left = mTurnPageAreaNext.left;
            mTurnPageAreaAnim.top = mTurnPageAreaNext.top;

            mTurnPageAreaAnim.right = mTurnPageAreaNext.left + (mTurnPageAreaNext.right - mTurnPageAreaNext.left) * ratio;
            mTurnPageAreaAnim.bottom = mTurnPageAreaNext.bottom;
        }

        if (mTurnPagePoints != null) {
            canvas.save();
            canvas.drawRect(mTurnPageAreaAnim, paint);
            canvas.restore();
        }
    }

    public boolean getBookMarkAniming() {
        return mBookMarkAniming;
    }

    public List<BookMark> getBookMarks() {
        return mBookMarks;
    }

    @Override
    public Picture getPicture() {
        return mPicture;
    }

    public SelectMode getSelectMode() {
        return mSelectMode;
    }

    public PointF getTouchPointF() {
        return mTouchPointF;
    }

    public RectF getTurnPageAreaNext() {
        return mTurnPageAreaNext;
    }

    public RectF getTurnPageAreaPrev() {
        return mTurnPageAreaPrev;
    }

    public TwoPointF getTwoPointF() {
        return mTwoPointF;
    }

    public void hideHighLightView() {
        mHandler.sendEmptyMessage(8001);
    }

    /**
     * Queries the plugin's install state on every call and refreshes the cached flag.
     */
    @Override
    public boolean isSupportDict() {
        mSupportDict = PluginFactory.createPlugin("plugin_dict2").isInstall(0, false);
        return mSupportDict;
    }

    /**
     * arg1 carries the ordinal of SelectMode.line, which is 0.
     */
    public void notifyCreateHighlight() {
        Message msg = mHandler.obtainMessage();
        msg.what = 2001;
        msg.arg1 = HighLighter.SelectMode.line.ordinal();
        mHandler.sendMessage(msg);
    }

    @Override
    public void notifyJavaHighlighter(int type) {
        switch (type) {
            case SHOW_WINDOW:
                showWindow();
                break;
            case CLOSE_WINDOW:
                closeWindow();
                break;
            case CREATE_HIGHLIGHT:
                notifyCreateHighlight();
                break;
            case SHOW_TOAST_CONTENT_LIMIT:
                showToastContentLimit();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when a bookmark lies between begin and end inclusive according to
     * core.comparePosition, stopping at the first match; a null list gives false.
     */
    public boolean pageIsHasBookMark(String begin, String end) {
        if (mBookMarks == null) {
            return false;
        }
        boolean ishas = false;
        Iterator<BookMark> it = mBookMarks.iterator();
        while (it.hasNext()) {
            BookMark bm = it.next();
            int beginCompare = core.comparePosition(begin, bm.mPositon);
            if (beginCompare <= 0) {
                int endCompare = core.comparePosition(end, bm.mPositon);
                if (endCompare >= 0) {
                    ishas = true;
                    break;
                }
            }
        }
        return ishas;
    }

    public void print() {
        Iterator<Integer> it = chapters.keySet().iterator();
        while (it.hasNext()) {
            StringBuffer buffer = new StringBuffer();
            int chapter = it.next();
            for (Integer value : chapters.get(chapter)) {
                buffer.append(String.valueOf(value));
                buffer.append(",");
            }
        }
    }

    /**
     * Drops the handler; every method that posts a message needs a non-null handler afterwards.
     */
    public void recycle() {
        mHandler = null;
    }

    @Override
    public void requestRefreshView() {
        mHandler.sendEmptyMessage(7008);
    }

    public void setBookMarkAniming(boolean anim) {
        mBookMarkAniming = anim;
    }

    public void setBookMarks(List<BookMark> bookMarks) {
        mBookMarks = bookMarks;
    }

    public void setConfigChanger(ConfigChanger configChanger) {
        mConfigChanger = configChanger;
    }

    public void setCore(LayoutCore core) {
        mCore = core;
    }

    /**
     * Both values feed the magnifier clamping, the ribbon position and the next-page area.
     */
    public void setCurrentWidth(int currentWidth, int currentHeight) {
        mCurrentWidth = currentWidth;
        mCurrentHeight = currentHeight;
    }

    @VersionCode(11400)
    public void setDrawAnnotationAndLine(boolean drawAnnotationAndLine) {
        mDrawAnnotationAndLine = drawAnnotationAndLine;
    }

    /**
     * Builds a fresh Message and puts the visibility in arg1 as 1 or 0.
     */
    @Override
    public void setDrawVisibility(boolean visibility) {
        Message msg = new Message();
        msg.what = 7009;
        msg.arg1 = visibility ? 1 : 0;
        mHandler.sendMessage(msg);
    }

    /**
     * When the core gives the start and end line rects, prev spans from the start point to the
     * first line's bottom-left and next spans from the last line's top-right to the page corner.
     * Otherwise, with W 108 and horizontal layout, start (200,300) gives prev [0,0,254,354] and
     * end (800,900) gives next [746,846,1016,1116]; vertical layout uses narrow strips beside the
     * points.
     */
    @Override
    public void setHighlightTurnPagePoints(float startX, float startY, float endX, float endY) {
        mTurnPagePoints = new TwoPointF();
        mTurnPagePoints.mPoint1.x = startX;
        mTurnPagePoints.mPoint1.y = startY;
        mTurnPagePoints.mPoint2.x = endX;
        mTurnPagePoints.mPoint2.y = endY;

        RectF[] lineRects = mCore.getPageStartEndLineRect();
        if (lineRects != null && lineRects.length == 2) {
            mTurnPageAreaPrev = new RectF(startX, startY, lineRects[0].left, lineRects[0].bottom);
            mTurnPageAreaNext = new RectF(lineRects[1].right, lineRects[1].top, mCurrentWidth, mCurrentHeight);
        } else if (!ConfigMgr.getInstance().getReadConfig().mIsVLayout) {
            mTurnPageAreaPrev = new RectF(0, 0, startX + mTurnPageAreaWidth / 2,
                    startY + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(endX - mTurnPageAreaWidth / 2, endY - mTurnPageAreaWidth / 2,
                    endX + mTurnPageAreaWidth * 2, endY + mTurnPageAreaWidth * 2);
        } else {
            mTurnPageAreaPrev = new RectF(startX - mTurnPageAreaWidth / 2, 0, startX,
                    startY + mTurnPageAreaWidth / 2);
            mTurnPageAreaNext = new RectF(endX, endY - mTurnPageAreaWidth / 2,
                    mTurnPageAreaWidth / 2 + endX, endY + mTurnPageAreaWidth * 2);
        }
    }

    public void setIdeaManager(final IdeaManager ideaManager) {
        mIdeaDataManager = ideaManager;
    }

    public void setIsVertical(boolean isVertical) {
        mIsVertical = isVertical;
    }

    /**
     * Recolors the shared highlight and annotation paints and the badge background; handle and
     * search colors are picked at draw time instead.
     */
    public void setNightMode(boolean nightMode) {
        mIsNightMode = nightMode;
        if (nightMode) {
            mPaintHighlightMarkPen.setColor(COLOR_NIGHT_RECT);
            mPaintHighlightUnderline.setColor(COLOR_NIGHT_UNDERLINE);
            mPaintHighlightWave.setColor(COLOR_NIGHT_WAVE);
            mPaintAnnotationNormal.setColor(COLOR_NIGHT_ANNOTATION_NORMAL);
            mPaintAnnotationStrong.setColor(COLOR_NIGHT_ANNOTATION_STRONG);
            mPaintAnnotationCountText.setColor(COLOR_NIGHT_ANNOTATION_COUNT_TEXT);
            mDrawableAnnotationCount.setColor(COLOR_NIGHT_ANNOTATION_COUNT_BG);
        } else {
            mPaintHighlightMarkPen.setColor(COLOR_RECT);
            mPaintHighlightUnderline.setColor(COLOR_UNDERLINE);
            mPaintHighlightWave.setColor(COLOR_WAVE);
            mPaintAnnotationNormal.setColor(COLOR_ANNOTATION_NORMAL);
            mPaintAnnotationStrong.setColor(COLOR_ANNOTATION_STRONG);
            mPaintAnnotationCountText.setColor(COLOR_ANNOTATION_COUNT_TEXT);
            mDrawableAnnotationCount.setColor(COLOR_ANNOTATION_COUNT_BG);
        }
    }

    @Override
    public void setPageClipRect(RectF rect) {
        boundaryRect = rect;
    }

    /**
     * Stores the selection and derives the handle points. Horizontal layout uses the first rect's
     * top-left and the last rect's bottom-right; vertical layout uses the first rect's top-right
     * and the last rect's bottom-left. It then posts the shared point holder with the show flag.
     */
    @Override
    public void setPoints(PointF touchPointF, MarkLineInfo info, int showFlag) {
        mTouchPointF = touchPointF;
        mLineInfo = info;
        if (mLineInfo.isVerticalLayout) {
            mTwoPointF.mPoint1.x = info.topMarkRect.right;
            mTwoPointF.mPoint1.y = info.topMarkRect.top;
            mTwoPointF.mPoint2.x = info.bottomMarkRect.left;
            mTwoPointF.mPoint2.y = info.bottomMarkRect.bottom;
        } else {
            mTwoPointF.mPoint1.x = info.topMarkRect.left;
            mTwoPointF.mPoint1.y = info.topMarkRect.top;
            mTwoPointF.mPoint2.x = info.bottomMarkRect.right;
            mTwoPointF.mPoint2.y = info.bottomMarkRect.bottom;
        }
        mShowFlag = showFlag;

        mIsVerticalLayout = info.isVerticalLayout;
        Message msg = mHandler.obtainMessage();
        msg.what = 7007;
        msg.obj = mTwoPointF;
        msg.arg1 = showFlag;
        mHandler.sendMessage(msg);
    }

    /**
     * The color passes through the lightness conversion before it reaches the dash-select paint,
     * while mSelectColor keeps the unconverted value.
     */
    public void setSelectColor(int selectColor) {
        mSelectColor = selectColor;
        setPaintColorByLight(mPaintHighlightDashSelect, selectColor, mColorLightPercent);
    }

    public void setSelectMode(SelectMode selectMode) {
        mSelectMode = selectMode;
    }

    /**
     * Index 0 selects line and 1 selects rect; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setSelectModeByIndex(int index) {
        mSelectMode = SelectMode.values()[index];
    }

    /**
     * Switches to rect selection before notifying the UI, so later draw calls use the rect style.
     */
    public void showHighLightView() {
        mSelectMode = SelectMode.rect;
        mHandler.sendEmptyMessage(8000);
    }

    /**
     * Shows a fixed message saying that the selected text has reached its limit.
     */
    public void showToastContentLimit() {
        APP.showToast("选中文字已达上限");
    }

    /**
     * Posts the same mTwoPointF instance that setPoints fills.
     */
    public void showWindow() {
        Message msg = mHandler.obtainMessage();
        msg.what = 2000;
        msg.obj = getTwoPointF();
        mHandler.sendMessage(msg);
    }

    /**
     * Returns without effect for a null paint; otherwise it sets the lightness-adjusted colorA.
     */
    public static void setPaintColorByLight(Paint paint, int colorA, float colorLightPercent_) {
        if (paint == null) {
            return;
        }
        paint.setColor(changeColorByLight(colorA, colorLightPercent_));
    }

    /**
     * No action trigger is drawn; callers receive null.
     */
    @Override
    public RectF drawActionTrigger(Canvas canvas, MarkRenderDrawParam drawParam) {
        return null;
    }

    @Override
    public void drawPageBegin() {

    }

    @Override
    public void drawPageEnd() {

    }

    @Override
    public void onDrawPageAdItem(PageView pageView, JNIAdItem position) {
    }

    /**
     * Order matters: notifyCreateHighlight sends an ordinal, and setSelectModeByIndex maps an
     * index back to a mode.
     */
    public enum SelectMode {
        //划线, 块状选区
        line, rect
    }
}
