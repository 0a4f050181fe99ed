package com.torbedor.iReader.JNI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.controler.MainView;
import com.torbedor.iReader.JNI.engine.TextBook;
import com.torbedor.iReader.JNI.engine.TextEngine;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkLineInfo;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.graphics.IJNIPaintInfoBar;
import com.torbedor.iReader.JNI.graphics.ITypefaceManager;
import com.torbedor.iReader.JNI.runtime.EngineBaseCore;
import com.torbedor.iReader.JNI.ui.JNIEnum;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine with its page view: it lays the book out for the view's size and the reader's
 * settings, draws the current page with its marks, the selection and the info bars, turns
 * pages on taps, flings, drags, keys and auto-scroll, and reports to the event and draw
 * callbacks.
 */
public class UICore extends EngineBaseCore {

	/** Bits of the enable flag (Config_Read.getEnableFlag). */
	public static final int FLAG_SHOW_TOP_INFOBAR = 1 << 4;
	public static final int FLAG_SHOW_BOTTOM_INFOBAR = 1 << 5;
	public static final int FLAG_TURN_PAGE_VOLUMEKEY = 1 << 6;
	public static final int FLAG_TURN_PAGE_FULLSCREEN = 1 << 7;
	public static final int FLAG_INDENT = 1 << 8;

	/** notifyJavaHighlighter types, as HighLighter reads them. */
	public static final int HIGHLIGHT_SHOW_WINDOW = 0;
	public static final int HIGHLIGHT_CLOSE_WINDOW = 1;
	/** setPoints flags: both selection handles. */
	public static final int SHOW_FLAG_BOTH = 3;
	/** markType of search hits in MarkRenderDrawParam. */
	public static final int MARK_TYPE_SEARCH = -2;

	/**
	 * The info bar painter and the typeface manager are the app's classes in JNI.reflect, which
	 * the engine finds by name, as the native engine did.
	 */
	public static final String PAINT_INFOBAR_CLASS = "com.torbedor.iReader.JNI.reflect.JNIPaintInfobar";
	public static final String TYPEFACE_MANAGER_CLASS = "com.torbedor.iReader.JNI.reflect.TypefaceManager";
	/** Bits of JNIInformationbarArea.mShowBarFlag. */
	public static final int SHOW_BAR_TOP = 1;
	public static final int SHOW_BAR_BOTTOM = 1 << 1;

	/** Info bar values set before a view exists, shared by all views. */
	public static String sInformationTime;
	public static float sInformationPower = 1f;

	public MainView mMainView;
	public JNIEventCallback mEventCallback;
	public ICoreDrawCallback mDrawCallback;
	public IJNIPaintInfoBar mInfobarPainter;
	public Handler mUiHandler = new Handler(Looper.getMainLooper());

	// Settings.
	public int mEffectMode;
	public int mEnableFlag = FLAG_SHOW_TOP_INFOBAR | FLAG_SHOW_BOTTOM_INFOBAR | FLAG_INDENT;
	public int mFontSize;
	public int mDefFontSize;
	public int mInfobarFontSize;
	public String mFontFamily;
	public String mFontEnFamily;
	public boolean mMainTextUseSystemFont = true;
	public float mLineSpacePer = 0.3f;
	public float mLineSpaceInnerPer;
	public float mSectSpacePer = 0.5f;
	public float mSectSpaceInnerPer;
	public int[] mMargin = new int[4];
	public int[] mPadding = new int[4];
	public int mInfobarTopHeight;
	public int mInfobarBottomHeight;
	public int mMiddleRidge;
	public float mActiveImageBorder;
	public boolean mVerticalLayout;
	public int mLanguage;
	public boolean mLowMemory;
	public boolean mForceFullscreenBg;
	public int mTouchMinMoveDistance = 24;
	public boolean mUseNewHighLighterStyle;
	public int mHighlighterTurnPageCountLimit;
	public int mHighlighterTurnPageTime;
	public boolean mEnableSerialFullProgress;
	public int mNetMaxChapterIndex;
	public RectF mInformationIdeaRect;
	public Map<Integer, String> mRecommendPages = new HashMap<>();

	// Auto scroll.
	public int mScrollMode;
	public int mScrollSpeed = 31;
	public boolean mAutoScrollOn;
	public Runnable mAutoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (!mAutoScrollOn) {
				return;
			}
			if (turnNextPage()) {
				mUiHandler.postDelayed(this, autoScrollInterval());
			} else {
				onStopAutoScroll();
			}
		}
	};

	// Reading aloud.
	public boolean mInTTS;
	public boolean mTTSPageTurn = true;
	public boolean mFlingInTTS;
	public TextEngine.Pos mTTSStart;
	public TextEngine.Pos mTTSEnd;
	public Paint mTTSPaint = new Paint();

	public String mSearchKeyword;

	/** Where the last touch went down, for drags that turn the page. */
	public float mDownX;
	public float mDownY;

	public UICore(JNIHandler handler) {
		super(handler);
	}

	public boolean isDebugAble() {
		return false;
	}

	public MainView createMainView(Context context) {
		mMainView = new MainView(context, this);
		return mMainView;
	}

	public void setEventCallback(JNIEventCallback callback) {
		mEventCallback = callback;
	}

	public void setCoreDrawCallback(ICoreDrawCallback callback) {
		mDrawCallback = callback;
	}

	/** Redraws the view, from any thread. */
	public void requestRender() {
		if (mMainView != null) {
			mMainView.postInvalidate();
		}
	}

	@Override
	public void onPageChanged() {
		super.onPageChanged();
		requestRender();
		if (mEventCallback != null) {
			mEventCallback.onPageEventChange(JNIEventCallback.EventType.EventTypeShow.value, 0, getChapIndexCur(), mEngine.curOffset(), 0);
		}
	}

	// ---- layout settings ----

	public void onSurfaceChange(int width, int height) {
		mEngine.pageWidth = width;
		mEngine.pageHeight = height;
		applyLayout();
	}

	/** Hands the settings to the engine, lays the book out again and redraws. */
	public void applyConfigChange() {
		applyLayout();
	}

	public void applyLayout() {
		boolean top = (mEnableFlag & FLAG_SHOW_TOP_INFOBAR) != 0;
		boolean bottom = (mEnableFlag & FLAG_SHOW_BOTTOM_INFOBAR) != 0;
		mEngine.areaLeft = mMargin[0] + mPadding[0];
		mEngine.areaTop = mMargin[1] + mPadding[1] + (top ? mInfobarTopHeight : 0);
		mEngine.areaRight = mMargin[2] + mPadding[2];
		mEngine.areaBottom = mMargin[3] + mPadding[3] + (bottom ? mInfobarBottomHeight : 0);
		mEngine.indent = (mEnableFlag & FLAG_INDENT) != 0;
		mEngine.lineSpace = mLineSpacePer;
		mEngine.sectSpace = mSectSpacePer;
		mEngine.paint.setTextSize(mFontSize > 0 ? mFontSize : mDefFontSize > 0 ? mDefFontSize : mEngine.paint.getTextSize());
		mEngine.paint.setTypeface(mainTypeface());
		relayoutBook();
		requestRender();
	}

	/** The reader's font for the main text, or the default one when the book's own font is used. */
	public Typeface mainTypeface() {
		if (!mMainTextUseSystemFont || mFontFamily == null) {
			return Typeface.DEFAULT;
		}
		ITypefaceManager manager = typefaceManager();
		return manager == null ? Typeface.DEFAULT : manager.getTypeFace(mFontFamily, Typeface.NORMAL);
	}

	/** The app's typeface manager (its static getInstance), null when it can't be had. */
	public static ITypefaceManager typefaceManager() {
		try {
			return (ITypefaceManager) Class.forName(TYPEFACE_MANAGER_CLASS).getMethod("getInstance").invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A new info bar painter of the app, null when it can't be had. */
	public static IJNIPaintInfoBar newInfobarPainter() {
		try {
			return (IJNIPaintInfoBar) Class.forName(PAINT_INFOBAR_CLASS).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setConfigEffectMode(int effectMode) {
		mEffectMode = effectMode;
	}

	public void setConfigEnableFlag(int value) {
		mEnableFlag = value;
	}

	public void setConfigBg(int color, String imagePath, boolean useImage) {
		mBgColor = color;
		mBgImgPath = imagePath;
		mUseBgImg = useImage;
		requestRender();
	}

	public void setConfigFontColor(int color) {
		mFontColor = color;
		requestRender();
	}

	public void setConfigFontSize(int size) {
		mFontSize = size;
	}

	public void setConfigDefFontSize(int size) {
		mDefFontSize = size;
	}

	public void setConfigInfobarFontSize(int size) {
		mInfobarFontSize = size;
	}

	public void setConfigFontFamily(String family) {
		mFontFamily = family;
	}

	/** The family for Latin text; the stand-in lays all text out in the main family. */
	public void setConfigFontEnFamily(String family) {
		mFontEnFamily = family;
	}

	public void setIsMainTextUseSystemFont(boolean useSystemFont) {
		mMainTextUseSystemFont = useSystemFont;
	}

	/** Extra space between lines, as a share of the font size. */
	public void setConfigLineSpacePer(float per) {
		mLineSpacePer = per;
	}

	/** Spacing inside a wrapped paragraph; the stand-in's plain lines use one line spacing. */
	public void setConfigLineSpaceInnerPer(float per) {
		mLineSpaceInnerPer = per;
	}

	/** Extra space after a paragraph, as a share of the font size. */
	public void setConfigSectSpacePer(float per) {
		mSectSpacePer = per;
	}

	public void setConfigSectSpaceInnerPer(float per) {
		mSectSpaceInnerPer = per;
	}

	public void setConfigMargin(int left, int top, int right, int bottom) {
		mMargin = new int[] {left, top, right, bottom};
	}

	public void setConfigPadding(int left, int top, int right, int bottom) {
		mPadding = new int[] {left, top, right, bottom};
	}

	public void setConfigInfobarH(int topHeight, int bottomHeight) {
		mInfobarTopHeight = topHeight;
		mInfobarBottomHeight = bottomHeight;
	}

	/** Gap between the two pages of a spread; the stand-in shows one page. */
	public void setConfigMiddleRidge(int width) {
		mMiddleRidge = width;
	}

	public void setConfigActiveImageBorder(float border) {
		mActiveImageBorder = border;
	}

	/** Vertical text; the stand-in lays all text out horizontally. */
	public void setConfigIsVerticalLayout(boolean vertical) {
		mVerticalLayout = vertical;
	}

	/** 1 shows the text converted from traditional to simplified characters. */
	public void setConfigLanguage(int language) {
		mLanguage = language;
	}

	public void setConfigLowMemory(boolean lowMemory) {
		mLowMemory = lowMemory;
	}

	public void setForceFullscreenBgContainLayout(boolean force) {
		mForceFullscreenBg = force;
	}

	public void setTouchMinMoveDistance(int distance) {
		mTouchMinMoveDistance = distance;
	}

	public void setUseNewHighLighterStyle(boolean use) {
		mUseNewHighLighterStyle = use;
	}

	public void setHighlighterTurnPageCountLimit(int limit) {
		mHighlighterTurnPageCountLimit = limit;
	}

	public void setHighlighterTurnPageTime(int time) {
		mHighlighterTurnPageTime = time;
	}

	public void setEnableSerialFullProgress(boolean enable) {
		mEnableSerialFullProgress = enable;
	}

	public void setNetMaxChapterIndex(int index) {
		mNetMaxChapterIndex = index;
	}

	/** The stand-in lays out single pages only. */
	public boolean isTwoPage() {
		return false;
	}

	/** The book's fonts this device lacks; the stand-in reads no fonts from books. */
	public String[] getUnSupportFonts() {
		return null;
	}

	// ---- refreshing ----

	public void onRefreshPage(boolean relayout) {
		if (relayout) {
			relayoutBook();
		}
		requestRender();
	}

	public void onRefreshInfobar() {
		requestRender();
	}

	public void reloadPage() {
		relayoutBook();
		requestRender();
	}

	public void reloadChapter() {
		relayoutBook();
		requestRender();
	}

	public void reloadTurnEffect() {
		requestRender();
	}

	public void reloadScrollEffect() {
		if (mAutoScrollOn) {
			mUiHandler.removeCallbacks(mAutoScrollTask);
			mUiHandler.postDelayed(mAutoScrollTask, autoScrollInterval());
		}
	}

	/** The reader has fetched (or failed to fetch) a chapter the engine waited for. */
	public void notifyDownLoadChapFinish(boolean success) {
		if (success) {
			reloadChapter();
		}
	}

	public void reloadChapterPatchItem(boolean relayout) {
		onRefreshPage(relayout);
	}

	/** Fee pages of the given chapters changed; the stand-in shows none, so only redraws. */
	public void reloadFeeHtml(int[] chapters) {
		requestRender();
	}

	/** Remembers the recommendation page for a chapter; the stand-in does not lay it out. */
	public void insertRecomend(String path, int chapter, int recommendId) {
		mRecommendPages.put(chapter, path);
	}

	public boolean isPatchPageCur() {
		return false;
	}

	public boolean isTempChapterPosition(String position) {
		return false;
	}

	/** Stops work left from opening: page division, search and auto-scroll. */
	public void cancelOpen() {
		mDivideThread = null;
		exitSearch();
		onStopAutoScroll();
	}

	@Override
	public void close() {
		onStopAutoScroll();
		super.close();
		requestRender();
	}

	// ---- page details ----

	public int getPageMinChapterIndex() {
		return getChapIndexCur();
	}

	public int getPageMaxChapterIndex() {
		return getChapIndexCur();
	}

	public float getPageMinPercentInChapter() {
		int len = mEngine.chapterText(mEngine.curChapter).length();
		return len == 0 ? 0f : mEngine.curOffset() / (float) len;
	}

	public float getPageMaxPercentInChapter() {
		int len = mEngine.chapterText(mEngine.curChapter).length();
		return len == 0 ? 1f : mEngine.pageEnd(mEngine.curChapter, mEngine.curPage) / (float) len;
	}

	/**
	 * The paragraphs of an HTML page's text that fit in height pixels at the page's width and
	 * font, joined with '\n'; the last one is cut at its last line that fits.
	 */
	public String extractHtmlContentAbove(JNIHtmlItem item, float height) {
		String html = null;
		try {
			if (item.htmlData != null) {
				html = new String(item.htmlData, "UTF-8");
			} else if (item.htmlPath != null && item.htmlPath.length() > 0) {
				html = TextBook.decode(TextBook.readAll(new FileInputStream(item.htmlPath)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (html == null) {
			return null;
		}
		return mEngine.fitText(TextBook.htmlToText(html), height);
	}

	// ---- info bar ----

	public void setInformationTimeParam(String time) {
		sInformationTime = time;
		requestRender();
	}

	public void setInformationPowerParam(float power) {
		sInformationPower = power;
		requestRender();
	}

	public static void setInformationTimeStatic(String time) {
		sInformationTime = time;
	}

	public static void setInformationPowerStatic(float power) {
		sInformationPower = power;
	}

	public void setInformationIdeaRectParam(RectF rect) {
		mInformationIdeaRect = rect;
	}

	public void drawInfobars(Canvas canvas) {
		int flag = 0;
		if ((mEnableFlag & FLAG_SHOW_TOP_INFOBAR) != 0) {
			flag |= SHOW_BAR_TOP;
		}
		if ((mEnableFlag & FLAG_SHOW_BOTTOM_INFOBAR) != 0) {
			flag |= SHOW_BAR_BOTTOM;
		}
		if (flag == 0) {
			return;
		}
		if (mInfobarPainter == null) {
			mInfobarPainter = newInfobarPainter();
			if (mInfobarPainter == null) {
				return;
			}
		}
		JNIInformation info = new JNIInformation();
		info.mBookName = mBookInfo == null ? null : mBookInfo.mTitle;
		info.mChapName = getChapterNameCur();
		int index = getPageIndexCur();
		info.mPageIndex = index < 0 ? -1 : index + 1;
		info.mPageCount = getBookPageCount();
		info.mReadPercent = getPositionPercent();
		info.mPowerPercent = sInformationPower;
		info.mPageColor = mBgColor;
		if (mEventCallback != null) {
			float end = getPageMaxPercentInChapter();
			info.mIdeaCount = mEventCallback.onLoadInformationIdeaCountEvent(getChapIndexCur(), getPageMinPercentInChapter(), getChapIndexCur(), end);
		}
		JNIInformationbarArea area = new JNIInformationbarArea();
		area.mLeft = mMargin[0] + mPadding[0];
		area.mRight = mEngine.pageWidth - mMargin[2] - mPadding[2];
		area.mWidth = area.mRight - area.mLeft;
		area.mTop = mMargin[1];
		area.mBarHeightT = mInfobarTopHeight;
		area.mBarHeightB = mInfobarBottomHeight;
		area.mBottom = mEngine.pageHeight - mMargin[3] - mInfobarBottomHeight;
		area.mShowBarFlag = flag;
		mInfobarPainter.setPaintParam(mFontColor, 0f);
		mInfobarPainter.drawToCanvas(info, canvas, area, false);
	}

	// ---- drawing ----

	/** Draws the current page: background, search hits, text, marks, reading-aloud mark, selection, decorations and info bars. */
	public void drawPage(Canvas canvas) {
		drawBackground(canvas);
		if (!isBookOpened() || mEngine.pageWidth <= 0) {
			return;
		}
		ICoreDrawCallback cb = mDrawCallback;
		if (cb != null) {
			cb.drawPageBegin();
		}
		if (cb != null && mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
			String text = mEngine.chapterText(mEngine.curChapter);
			int from = mEngine.curOffset();
			int end = mEngine.pageEnd(mEngine.curChapter, mEngine.curPage);
			int hit = text.indexOf(mSearchKeyword, from);
			while (hit >= 0 && hit < end) {
				for (RectF rect : mEngine.rangeRects(hit, hit + mSearchKeyword.length())) {
					MarkRenderDrawParam param = new MarkRenderDrawParam();
					param.markType = MARK_TYPE_SEARCH;
					param.markRect = rect;
					cb.drawBeforeRend(canvas, param);
				}
				hit = text.indexOf(mSearchKeyword, hit + 1);
			}
		}
		if (mTTSStart != null && mInTTS) {
			mTTSPaint.setColor((mFontColor & 0x00ffffff) | 0x22000000);
			for (RectF rect : mEngine.rangeRects(mTTSStart, mTTSEnd)) {
				canvas.drawRect(rect, mTTSPaint);
			}
		}
		mEngine.paint.setColor(mFontColor);
		mEngine.drawPage(canvas);
		if (cb != null) {
			for (TextEngine.Mark mark : mEngine.marks) {
				List<RectF> rects = mEngine.rangeRects(mark.start, mark.end);
				if (rects.isEmpty()) {
					continue;
				}
				MarkRenderDrawParam param = new MarkRenderDrawParam();
				param.markId = mark.id;
				param.markType = mark.type;
				if (mark.type == 2 || mark.type == 3) {
					// Annotations: all line rects at once, each tagged with the mark.
					param.markRects = rects.toArray(new RectF[0]);
					param.markIDs = new long[rects.size()];
					java.util.Arrays.fill(param.markIDs, mark.id);
					param.lineStates = new int[rects.size()];
					param.lineMarkCount = rects.size();
					cb.drawAfterRend(canvas, param);
				} else {
					param.markType = 0;
					for (RectF rect : rects) {
						param.markRect = rect;
						cb.drawAfterRend(canvas, param);
					}
				}
			}
			if (mSelStart != null) {
				for (RectF rect : mEngine.rangeRects(mSelStart, mSelEnd)) {
					cb.drawSelectRend(canvas, rect, rect, 0);
				}
				cb.drawHand(canvas);
			}
			cb.drawDecorationAfterDrawPage(canvas, getPosition(), getPageMaxPosition());
		}
		drawInfobars(canvas);
		if (cb != null) {
			cb.drawPageEnd();
		}
	}

	// ---- selection ----

	/** Sets the selection and tells the draw callback where it now runs. */
	@Override
	public boolean select(TextEngine.Pos start, TextEngine.Pos end) {
		if (!super.select(start, end)) {
			return false;
		}
		List<RectF> rects = mEngine.rangeRects(start, end);
		if (mDrawCallback != null && !rects.isEmpty()) {
			MarkLineInfo info = new MarkLineInfo();
			RectF first = rects.get(0);
			RectF last = rects.get(rects.size() - 1);
			info.topLineRect.set(first);
			info.bottomLineRect.set(last);
			float firstChar = mEngine.paint.measureText(mEngine.chapterText(mEngine.curChapter), Math.max(0, start.offset), Math.min(mEngine.chapterText(mEngine.curChapter).length(), start.offset + 1));
			info.topMarkRect.set(first.left, first.top, Math.min(first.right, first.left + firstChar), first.bottom);
			info.bottomMarkRect.set(Math.max(last.left, last.right - firstChar), last.top, last.right, last.bottom);
			info.isVerticalLayout = false;
			mDrawCallback.setPoints(new PointF(mDownX, mDownY), info, SHOW_FLAG_BOTH);
			Picture picture = mDrawCallback.getPicture();
			if (picture != null && mEngine.pageWidth > 0) {
				Canvas canvas = picture.beginRecording(mEngine.pageWidth, mEngine.pageHeight);
				for (RectF rect : rects) {
					mDrawCallback.drawSelectRend(canvas, rect, rect, 0);
				}
				picture.endRecording();
			}
		}
		requestRender();
		return true;
	}

	@Override
	public void exitHighlight() {
		super.exitHighlight();
		if (mDrawCallback != null && mDrawCallback.getPicture() != null) {
			mDrawCallback.getPicture().beginRecording(0, 0);
			mDrawCallback.getPicture().endRecording();
		}
		requestRender();
	}

	/** Selects the paragraph with this index in the current chapter, as far as it is on the page. */
	public boolean highlightParagraph(int paragraphId) {
		String text = mEngine.chapterText(mEngine.curChapter);
		int start = 0;
		for (int i = 0; i < paragraphId && start >= 0; i++) {
			start = text.indexOf('\n', start);
			start = start < 0 ? -1 : start + 1;
		}
		if (start < 0) {
			return false;
		}
		int[] para = mEngine.paragraphAt(mEngine.curChapter, start);
		int from = Math.max(para[0], mEngine.curOffset());
		int to = Math.min(para[1], mEngine.pageEnd(mEngine.curChapter, mEngine.curPage));
		return select(new TextEngine.Pos(mEngine.curChapter, from), new TextEngine.Pos(mEngine.curChapter, to));
	}

	public RectF getHighlightRectF(long id, int type) {
		TextEngine.Mark mark = mEngine.mark(id);
		if (mark == null) {
			return null;
		}
		List<RectF> rects = mEngine.rangeRects(mark.start, mark.end);
		if (rects.isEmpty()) {
			return null;
		}
		RectF bounds = new RectF(rects.get(0));
		for (RectF rect : rects) {
			bounds.union(rect);
		}
		return bounds;
	}

	public void enterSearchHighlight(String keyword) {
		mSearchKeyword = keyword;
		requestRender();
	}

	public void exitSearchHighlight() {
		mSearchKeyword = null;
		requestRender();
	}

	// ---- touch and keys ----

	/** First look at every touch. While something is selected, a new touch ends the selection. */
	public boolean onTouchEventBeforeGST(int x, int y, int offsetX, int offsetY, int action) {
		if (action == JNIEnum.TouchAction.TouchAction_Down.ordinal()) {
			mDownX = x;
			mDownY = y;
			if (mSelStart != null) {
				exitHighlight();
				if (mDrawCallback != null) {
					mDrawCallback.notifyJavaHighlighter(HIGHLIGHT_CLOSE_WINDOW);
				}
				return true;
			}
		}
		return false;
	}

	/** A touch no gesture took: a slow sideways drag turns the page. */
	public void onTouchEventAfterGST(int x, int y, int offsetX, int offsetY, int action) {
		if (action != JNIEnum.TouchAction.TouchAction_Up.ordinal()) {
			return;
		}
		float dx = x - mDownX;
		float dy = y - mDownY;
		if (Math.abs(dx) > mTouchMinMoveDistance && Math.abs(dx) > Math.abs(dy)) {
			if (dx < 0) {
				turnNextPage();
			} else {
				turnPrevPage();
			}
		}
	}

	/** Dragging the page has no effect of its own; a drag turns the page when it ends. */
	public boolean onScroll(int x1, int y1, int x2, int y2, float distanceX, float distanceY) {
		return false;
	}

	/** A sideways fling turns the page. */
	public boolean onFliping(int x1, int y1, int x2, int y2, float velocityX, float velocityY) {
		if (!isBookOpened() || Math.abs(velocityX) <= Math.abs(velocityY) || mInTTS && !mFlingInTTS) {
			return false;
		}
		if (velocityX < 0) {
			turnNextPage();
		} else {
			turnPrevPage();
		}
		return true;
	}

	/**
	 * A tap on the left third turns back, on the right third on, in the middle shows the menu.
	 * With full-screen page turning on, the left third turns on too.
	 */
	public boolean onSingleTap(int x, int y) {
		if (!isBookOpened() || mEngine.pageWidth <= 0) {
			return false;
		}
		int third = mEngine.pageWidth / 3;
		if (x > third && x < mEngine.pageWidth - third) {
			postMessage(MSG_SHOW_MENU, x, y, null);
		} else if (x >= mEngine.pageWidth - third || (mEnableFlag & FLAG_TURN_PAGE_FULLSCREEN) != 0) {
			turnNextPage();
		} else {
			turnPrevPage();
		}
		return true;
	}

	/** Selects the sentence under the finger and asks for the selection menu. */
	public boolean onLongPress(int x, int y) {
		mDownX = x;
		mDownY = y;
		if (!isBookOpened() || !highlightPoint(x, y)) {
			return false;
		}
		if (mDrawCallback != null) {
			mDrawCallback.notifyJavaHighlighter(HIGHLIGHT_SHOW_WINDOW);
		}
		return true;
	}

	/** Two fingers do nothing on a plain page. */
	public boolean onTwoFingerPress(int x1, int y1, int x2, int y2) {
		return false;
	}

	/** The volume keys turn pages when that setting is on. */
	public boolean onKey(int keyCode, int action) {
		if ((mEnableFlag & FLAG_TURN_PAGE_VOLUMEKEY) == 0 || !isBookOpened()) {
			return false;
		}
		boolean down = action == JNIEnum.KeyAction.KeyAction_Down.ordinal();
		if (keyCode == JNIEnum.KeyCode.KeyCode_Volume_Down.ordinal()) {
			if (down) {
				turnNextPage();
			}
			return true;
		}
		if (keyCode == JNIEnum.KeyCode.KeyCode_Volume_Up.ordinal()) {
			if (down) {
				turnPrevPage();
			}
			return true;
		}
		return false;
	}

	public boolean onNextPage(int x, int y) {
		return turnNextPage();
	}

	public boolean onNextPage() {
		return turnNextPage();
	}

	public boolean onPrevPage(int x, int y) {
		return turnPrevPage();
	}

	public boolean onPrevPage() {
		return turnPrevPage();
	}

	// ---- auto scroll ----

	public void setConfigScrollMode(int mode) {
		mScrollMode = mode;
	}

	/** 0 is fastest, 100 slowest. */
	public void setConfigScrollSpeed(int speed) {
		mScrollSpeed = speed;
		reloadScrollEffect();
	}

	/** Time a page stays before auto-scroll turns it: 3 s at speed 0, 33 s at 100. */
	public long autoScrollInterval() {
		return 3000L + Math.max(0, Math.min(100, mScrollSpeed)) * 300L;
	}

	public void onTryStartAutoScroll() {
		if (!isBookOpened()) {
			return;
		}
		mAutoScrollOn = true;
		mUiHandler.removeCallbacks(mAutoScrollTask);
		mUiHandler.postDelayed(mAutoScrollTask, autoScrollInterval());
	}

	public void onStopAutoScroll() {
		mAutoScrollOn = false;
		mUiHandler.removeCallbacks(mAutoScrollTask);
	}

	public void onSuspendAutoScroll() {
		mUiHandler.removeCallbacks(mAutoScrollTask);
	}

	public void onResumeAutoScroll() {
		if (mAutoScrollOn) {
			mUiHandler.removeCallbacks(mAutoScrollTask);
			mUiHandler.postDelayed(mAutoScrollTask, autoScrollInterval());
		}
	}

	// ---- reading aloud ----

	public void startTTS() {
		mInTTS = true;
	}

	public void stopTTS() {
		mInTTS = false;
		mTTSStart = null;
		mTTSEnd = null;
		requestRender();
	}

	public boolean isInTTS() {
		return mInTTS;
	}

	public void setEnableTTSPageTurn(boolean turn) {
		mTTSPageTurn = turn;
	}

	public void setEnableFlingInTTSMode(boolean enable) {
		mFlingInTTS = enable;
	}

	/**
	 * Marks the text being read aloud. With gotoStart, and page turning on, the page holding the
	 * mark's start is shown.
	 */
	public void addTTSMark(String posStart, String posEnd, boolean gotoStart) {
		TextEngine.Pos start = TextEngine.Pos.parse(posStart);
		TextEngine.Pos end = TextEngine.Pos.parse(posEnd);
		if (start == null || end == null) {
			return;
		}
		mTTSStart = start;
		mTTSEnd = end;
		if (gotoStart && mTTSPageTurn && !mEngine.inCurPage(start)) {
			mEngine.gotoPos(start);
			onPageChanged();
		}
		requestRender();
	}

	/**
	 * Positions and chapter indexes of a book that came from the EBK3 store format, in the
	 * serial EPUB numbering. The engine reads no EBK3 files (mIsFromEBK3Book stays false), so
	 * both numberings are the same.
	 */
	public String convertEBK3PosToSerialEpub(String ebk3Position) {
		return ebk3Position;
	}

	public int convertEBK3ChapIndexToSerialEpub(int ebk3ChapterIndex) {
		return ebk3ChapterIndex;
	}
}
