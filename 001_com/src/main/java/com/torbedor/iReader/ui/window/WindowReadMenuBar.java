/*
 * Builds the reader's overlay menu: a header bar on top, a footer menu below, an optional TTS
 * button and play float view inside the footer, and an optional add-to-shelf badge on the right.
 * The listeners, status bar manager and shelf-badge flag are injected through setters and must be
 * set before build, which hands them to the child layouts. The font and brightness sliders share
 * mTouchMoveListener, which hides the surrounding chrome while the user drags. Afterwards, the
 * refresh methods read page positions from LayoutCore and push them into the footer; the progress
 * refreshes do nothing while the window is not shown.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.view.PlayFloatView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ITouchMoveListener;
import com.torbedor.iReader.ui.view.ReadAddShelfLayout;
import com.torbedor.iReader.ui.view.ReadFooterFontLayout;
import com.torbedor.iReader.ui.view.ReadFooterMenuLayout;
import com.torbedor.iReader.ui.view.ReadFooterProgressLayout;
import com.torbedor.iReader.ui.view.ReadFooterSettingBottomLayout;
import com.torbedor.iReader.ui.view.ReadFooterSettingBrightLayout;
import com.torbedor.iReader.ui.view.ReadFooterThemeAndFontLayout;
import com.torbedor.iReader.ui.view.ReadHeadMenuLayout;

import app.history.PositionHistory;
import app.observable.PlayFloatManager;
import app.observable.TtsUtils;
import app.reader.notes.BookSession;
import app.report.ReadActivityResponse;

import reader.listener.FontChangeListener;
import reader.listener.ReadMenuListener;
import reader.listener.ReadSettingListener;
import reader.listener.StateListener;
import reader.listener.ViewScrollListener;

import event.EventTracker;

public class WindowReadMenuBar extends WindowBase {

    public BookSession mPageInfo;
    public LayoutCore mLayoutCore;
    public int mBookId;
    public ListenerMenuBar mHeaderMenuListener;
    public ViewScrollListener mChapterListener;
    public ReadSettingListener mBrightListener;
    public IWindowMenu mWindowMenu;
    public ReadMenuListener mSettingStyleListener;
    public FontChangeListener mFontListener;
    public StateListener mRestoredPositionListener;
    public ReadHeadMenuLayout mHeadMenuLayout;
    public ReadAddShelfLayout mAddShelfLayout;
    public boolean mIsOnlineBook;
    public ImageView mIdeaEntranceView;
    public boolean mIsAddBookShelfVisible;
    public ReadFooterMenuLayout mFooterMenuLayout;
    public ReadFooterSettingBottomLayout mSettingBottomLayout;
    public ReadFooterSettingBrightLayout mSettingBrightLayout;

    public ImageView mTTSView;
    public PlayFloatView mPlayFloatView;
    /**
     * mCurProgress starts at -1 until setProgress stores real values.
     */
    public int mMaxValue, mMinValue, mCurProgress = -1;
    public int mFontSetting;
    public SystemBarTintManager mStatusBarManager;
    public ReadActivityResponse mMenuBarConfig;

    /**
     * Shared by the font and brightness sliders. When isHot is true it makes the title bar, bottom
     * setting layout and shelf badge INVISIBLE, keeping their layout space; otherwise it makes
     * them VISIBLE again. In both cases it forwards the state and progress to the footer.
     */
    public ITouchMoveListener mTouchMoveListener = new ITouchMoveListener() {

        @Override
        public void onTouchMoveListener(boolean isHot, int progress) {
            if (isHot) {
                mTitleBarLayout.setVisibility(View.INVISIBLE);

                if (mSettingBottomLayout != null) {
                    mSettingBottomLayout.setVisibility(View.INVISIBLE);
                }
                if (mAddShelfLayout != null) {
                    mAddShelfLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                mTitleBarLayout.setVisibility(View.VISIBLE);
                if (mSettingBottomLayout != null) {
                    mSettingBottomLayout.setVisibility(View.VISIBLE);
                }
                if (mAddShelfLayout != null) {
                    mAddShelfLayout.setVisibility(View.VISIBLE);
                }
            }
            mFooterMenuLayout.setMenuShown(isHot, progress);
        }
    };

    public int mAssetsStatus;

    public WindowReadMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMenuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addBottomBackground() {
    }

    @Override
    public boolean isNeedShadow() {
        return false;
    }

    /**
     * 阅读器的菜单栏
     */
    public WindowReadMenuBar(Context context, LayoutCore layoutCore, BookSession pageInfo, int
            fontSetting, int assetsStatus, ReadActivityResponse config) {
        super(context);
        this.mLayoutCore = layoutCore;
        this.mPageInfo = pageInfo;
        // Falls back to book id 0 when there is no session or it has no book item.
        this.mBookId = pageInfo == null || pageInfo.getBookItem() == null ? 0 : pageInfo.getBookItem().mBookID;
        this.mFontSetting = fontSetting;
        this.mAssetsStatus = assetsStatus;
        this.mMenuBarConfig = config;
    }

    /**
     * Creates the badge only when mIsAddBookShelfVisible is already true, so setAddBkVisible(true)
     * must precede build.
     */
    private void addAddShelfView() {
        if (mIsAddBookShelfVisible) {
            mAddShelfLayout = new ReadAddShelfLayout(getContext());
            mAddShelfLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key id is the tag 18 set below; y is the title bar's top plus its top
                    // padding, passed to the header listener.
                    int keyID = (Integer) v.getTag();
                    int y = mTitleBarLayout.getTop() + mTitleBarLayout
                            .getPaddingTop();
                    // Util.inQuickClick suppresses the listener call for rapid repeated taps; the
                    // slide-out animation still runs.
                    if (mHeaderMenuListener != null && !Util.inQuickClick()) {
                        mHeaderMenuListener.onMenuBar(getId(), keyID, 0, y);
                    }
                    if (mAddShelfLayout != null) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                        // FillAfter keeps the badge at its slid-out position until removal. The
                        // removal is posted to the main handler, so it runs after onAnimationEnd
                        // returns.
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                IreaderApplication.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookSHUtil.removeFromParent(mAddShelfLayout);
                                        mAddShelfLayout = null;
                                    }
                                });
                            }
                        });
                        mAddShelfLayout.startAnimation(animation);
                    }
                }
            });
            mAddShelfLayout.setTag(18);
            mAddShelfLayout.onThemeChanged(true);
            int width = Util.dipToPixel(110.7f);
            int height = Util.dipToPixel(53.3f);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Places the badge 40dp below the header: 40dp plus the header height plus the status
            // bar height.
            lp.topMargin = Util.dipToPixel2(getContext(), 40) + getResources().getDimensionPixelSize(R.dimen
                    .window_menu_head_height) + Util.getStatusBarHeight();
            addView(mAddShelfLayout, lp);
            EventTracker.reportShow(EventTracker.getCurrentPage().getEventPageUrl(), "" + mBookId, "a_add_booshelf", "加入书架");

        }
    }

    private void addTTSView() {
        // The TTS entrance appears only when TtsUtils allows it and teenager mode is off.
        boolean show = TtsUtils.isTtsEntranceShown()
                && !TeenagerModeManager.getInstance().isTeenagerMode();
        if (show) {
            mTTSView = new ImageView(getContext());
            mTTSView.setImageResource(R.drawable.ic_read_tts);
            updateTTSView();
            // A 48dp square with 13dp padding on each side, anchored bottom-right at 16dp from the
            // right and 106dp from the bottom.
            FrameLayout.LayoutParams TTSParams = new FrameLayout.LayoutParams
                    (Util.dipToPixel2(48), Util.dipToPixel2(48));
            mTTSView.setPadding(Util.dipToPixel(13), Util.dipToPixel(13), Util
                    .dipToPixel(13), Util.dipToPixel(13));
            TTSParams.rightMargin = Util.dipToPixel(getContext(), 16);
            TTSParams.bottomMargin = Util.dipToPixel(getContext(), 106);
            TTSParams.gravity = Gravity.END | Gravity.BOTTOM;
            mTTSView.setLayoutParams(TTSParams);
            mTTSView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeaderMenuListener != null && !Util.inQuickClick()) {
                        // Sends key 35 with window id -1 to the header listener, with the same
                        // quick-click guard as the shelf badge.
                        mHeaderMenuListener.onMenuBar(-1, 35, 0, 0);
                    }
                }
            });
            mFooterMenuLayout.addView(mTTSView, TTSParams);
            // The float view is added only on this path, so it is absent when the TTS entrance is
            // hidden.
            addFloatViewIfNeed();
        }
    }

    private boolean isTTSDisabled() {
        // True when the current page is an HTML fee page, or when a session exists and its book is
        // not in txt format.
        return mLayoutCore.isHtmlFeePageCur() || (mPageInfo != null && !mPageInfo.isTxtFormat());
    }

    /**
     * Calls applyNightMode on the float view when one exists.
     */
    private void hidePlayFloatView() {
        if (mPlayFloatView != null) {
            mPlayFloatView.applyNightMode();
        }
    }

    private void updateTTSView() {
        if (mTTSView == null) {
            return;
        }
        mTTSView.setBackground(getTTSDrawable());
        if (isTTSDisabled()) {
            // Disabled state is shown only by dimming the button to 30% opacity.
            mTTSView.setAlpha(0.3f);
        }
    }

    /**
     * Passes the injected listeners to the footer; it must run after mFooterMenuLayout is created
     * in build.
     */
    private void bindFooterListeners() {
        mFooterMenuLayout.setProgressListener(mChapterListener);
        mFooterMenuLayout.setSettingListener(mBrightListener);
        mFooterMenuLayout.setSettingCallback(mSettingStyleListener);
        mFooterMenuLayout.setFontListener(mFontListener);
        mFooterMenuLayout.setMenuWindow(mWindowMenu);
    }

    /**
     * Creates a new float view when none exists or the current one has no parent; otherwise it
     * asks PlayFloatManager to update the existing one. The new view sits bottom-left, mirroring
     * the TTS button's 16dp and 106dp margins. Any exception, such as a ClassCastException when
     * the context is not an ActivityBase, is logged and swallowed.
     */
    public void addFloatViewIfNeed() {
        try {
            if (mPlayFloatView == null || mPlayFloatView.getParent() == null) {
                mPlayFloatView = PlayFloatManager.getInstance().createFloatView(
                        (ActivityBase) getContext(), true, false);
                if (mPlayFloatView != null) {
                    FrameLayout.LayoutParams mineCurltivationlayoutParams =
                            new FrameLayout.LayoutParams(PlayFloatManager.sFloatWidth,
                                    PlayFloatManager.sFloatHeight);
                    mineCurltivationlayoutParams.leftMargin = Util.dipToPixel(getContext(), 16);
                    mineCurltivationlayoutParams.bottomMargin = Util.dipToPixel(getContext(), 106);
                    mineCurltivationlayoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                    mFooterMenuLayout.addView(mPlayFloatView, mineCurltivationlayoutParams);
                }
                hidePlayFloatView();
            } else {
                PlayFloatManager.getInstance().updateFloatView(mPlayFloatView);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void build(int keyWord) {
        // Order matters. The footer must exist before addTTSView adds children to it and before
        // bindFooterListeners and the getters below use it.
        super.build(keyWord);
        enableAnimation();

        mHeadMenuLayout = new ReadHeadMenuLayout(mContext);
        LinearLayout.LayoutParams lpHead = new LinearLayout.LayoutParams(LayoutParams
                .MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addTitleBar(mHeadMenuLayout, lpHead);
        mHeadMenuLayout.setMenuBarListener(mHeaderMenuListener);

        // 底部
        mFooterMenuLayout = new ReadFooterMenuLayout(mContext);
        mFooterMenuLayout.setMenuStateProvider(mPageInfo);
        mFooterMenuLayout.setSystemBarManager(mStatusBarManager);
        mFooterMenuLayout.bindCore(mLayoutCore, mRestoredPositionListener);
        // Adds the footer at index 0 of the bottom area.
        addButtom(mFooterMenuLayout, 0);

        addTTSView();

        addAddShelfView();

        bindFooterListeners();

        mSettingBottomLayout = mFooterMenuLayout.getBottomLayout();
        ReadFooterFontLayout fontLayout = mFooterMenuLayout.getFontLayout();
        if (fontLayout != null) {
            fontLayout.setProgress(mFontSetting);
            fontLayout.setTouchMoveListener(mTouchMoveListener);
        }

        mSettingBrightLayout = mFooterMenuLayout.getBrightLayout();
        if (mSettingBrightLayout != null) {
            mSettingBrightLayout.setTouchMoveListener(mTouchMoveListener);
        }

        ReadFooterProgressLayout progressLayout = mFooterMenuLayout.getProgressLayout();
        if (progressLayout != null) {
            progressLayout.setPageNavigator(mPageInfo);
            boolean enableShowTimePosition = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
            // The last argument is 2 in two-page layout and 1 otherwise.
            progressLayout.bindBook(mLayoutCore, enableShowTimePosition,
                    0,
                    mLayoutCore.isTwoPage() ? 2 : 1);
            // Saves the current position right after binding the progress layout to the book.
            progressLayout.savePosition();
        }

        // 调整显示是否购买状态
        mHeadMenuLayout.updateBuyButton(mAssetsStatus);
        mHeadMenuLayout.updateCommonRead(mMenuBarConfig);
    }

    /**
     * For an online book with an idea entrance view, it narrows the hit test in a band starting at
     * the bottom area's top. The band is as tall as the idea view's bottom plus 10dp. For example,
     * with the bottom area's top at 1000 and the idea view's bottom at 60, a touch whose y lies
     * between 1000 and 1060 plus 10dp is rejected. This happens when the view is not visible or
     * when x lies left of the view.
     */
    @Override
    public boolean contains(float x, float y) {
        boolean ok = super.contains(x, y);

        // 点到底部了
        if (mIsOnlineBook && ok && mIdeaEntranceView != null
                && y > mButtomLayout.getTop() && y < mButtomLayout.getTop()
                + mIdeaEntranceView.getBottom() + Util.dipToPixel(getContext(), 10)) {
            if (mIdeaEntranceView.getVisibility() != View.VISIBLE) {
                return false;
            }

            if (x < mIdeaEntranceView.getLeft()) {
                return false;
            }
        }

        return ok;
    }

    public View getHeaderMoreView() {
        return mHeadMenuLayout == null ? null : mHeadMenuLayout.getMoreButton();
    }

    /**
     * A rounded background with a 50dp radius, colored according to the general config's
     * night-mode flag.
     */
    public Drawable getTTSDrawable() {
        return Util.getShapeRoundBg(0, 0,
                Util.dipToPixel(50), getResources()
                        .getColor(ConfigMgr.getInstance().getGeneralConfig().mReadNightMode
                                ? R.color.color_F2303030 : R.color.color_E6444444));
    }

    public void onChangeBright(boolean autoBright) {
        if (mSettingBrightLayout != null) {
            mSettingBrightLayout.refreshBrightness(autoBright);
        }
    }

    /**
     * Always refreshes the progress bar. The chapter view is refreshed only when reLoadChapter is
     * set, with max equal to the page count minus one (120 pages give 119).
     */
    public void onChangeDivideStatus(boolean isShowFabTTS, boolean pageInvalid, boolean reLoadChapter) {
        if (mFooterMenuLayout != null && mFooterMenuLayout.getProgressLayout() != null) {
            mFooterMenuLayout.getProgressLayout().refreshProgress();
        }
        // 需要重新加载章节时刷新章节信息
        if (reLoadChapter) {
            refreshChapterView(mLayoutCore.getPageIndexCur(), mLayoutCore.getBookPageCount() - 1);
        }
    }

    @Override
    public void onCloseAnimation() {
        // Skips the call while an animation is running. Otherwise the header slides out with
        // mAnimationListener attached, the shelf badge slides out to the right, and position
        // history is cleared.
        if (animing) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
        super.onCloseAnimation();
        animation.setAnimationListener(mAnimationListener);
        onCloseTitleAnimation(animation);

        if (mAddShelfLayout != null) {
            Animation toRightSlide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
            mAddShelfLayout.startAnimation(toRightSlide);
        }

        PositionHistory.getInstance().clear();
    }

    @Override
    public void onEnterAnimation() {
        // Mirrors onCloseAnimation: while no animation is running, the header slides in from the
        // top and any shelf badge slides in from the right.
        if (animing) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
        super.onEnterAnimation();
        onStartTitleAnimation(animation);

        if (mAddShelfLayout != null) {
            Animation toLeftSlide = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            mAddShelfLayout.startAnimation(toLeftSlide);
        }
    }

    /**
     * Refreshes the chapter name, then updates the restored position with isSuc false in the
     * common progress style, using the current page and page count minus one.
     */
    public void refreshChapUI() {
        if (mFooterMenuLayout != null && mFooterMenuLayout.getProgressLayout() != null) {
            mFooterMenuLayout.getProgressLayout().refreshChapterName();
        }
        showLastProgressIndex(false, mLayoutCore.getPageIndexCur(), mLayoutCore.getBookPageCount() - 1, true);
    }

    public void refreshChapterView(int index, int max) {
        // Does nothing while the window is not shown.
        if (!isShown()) {
            return;
        }
        if (mFooterMenuLayout != null) {
            mFooterMenuLayout.updateProgress(index, max);
        }
    }

    public void refreshFont() {
        ReadFooterThemeAndFontLayout themeAndFontLayout = mFooterMenuLayout.getThemeLayout();
        if (themeAndFontLayout != null) {
            themeAndFontLayout.refreshFontPreview();
        }
    }

    public void refreshPageTurnMode() {
        if (mSettingBottomLayout != null) {
            mSettingBottomLayout.refreshPageTurnText();
        }
    }

    /**
     * Hiding removes the badge at once, but only if it is currently VISIBLE. Showing only sets the
     * flag, so the badge appears at the next build.
     */
    public void setAddBkVisible(boolean isVisible) {
        mIsAddBookShelfVisible = isVisible;
        if (!isVisible && mAddShelfLayout != null && mAddShelfLayout.getVisibility() == View.VISIBLE) {
            BookSHUtil.removeFromParent(mAddShelfLayout);
            mAddShelfLayout = null;
        }
    }

    /**
     * Stores the status for the next build and updates the buy button immediately if the header
     * already exists.
     */
    public void setAssetsStatus(int assetsStatus) {
        mAssetsStatus = assetsStatus;
        if (mHeadMenuLayout != null) {
            mHeadMenuLayout.updateBuyButton(assetsStatus);
        }
    }

    public void setBrightListener(ReadSettingListener listener) {
        mBrightListener = listener;
    }

    public void setChapterListener(ViewScrollListener chapterListener) {
        mChapterListener = chapterListener;
    }

    public void setFontLisener(FontChangeListener fontlistener) {
        mFontListener = fontlistener;
    }

    public void setHeaderMenuListener(ListenerMenuBar listener) {
        mHeaderMenuListener = listener;
    }

    public void setIWindowMenu(IWindowMenu menu) {
        mWindowMenu = menu;
    }

    public void setIdeaEntranceVisibility(int visibility) {
        if (mIdeaEntranceView != null) {
            mIdeaEntranceView.setVisibility(visibility);
        }
    }

    /**
     * Only stores the three values; nothing is pushed to the footer here.
     */
    public void setProgress(int maxProgress, int minProgress, int curProgress) {
        mMaxValue = maxProgress;
        mMinValue = minProgress;
        mCurProgress = curProgress;
    }

    public void setRestoredPositionListener(StateListener progressListener) {
        mRestoredPositionListener = progressListener;
    }

    public void setSettingStyleListener(ReadMenuListener version2Listener) {
        mSettingStyleListener = version2Listener;
    }

    public void setStatusBar(SystemBarTintManager status) {
        mStatusBarManager = status;
    }

    public void showLastProgressIndex(boolean isSuc, int index, int maxProgress, boolean isCommonProgressStyle) {
        // Does nothing while the window is not shown, as refreshChapterView does.
        if (!isShown()) {
            return;
        }
        if (mFooterMenuLayout != null) {
            mFooterMenuLayout.updateRestoredPosition(isSuc, index, maxProgress, isCommonProgressStyle);
        }
    }
}
