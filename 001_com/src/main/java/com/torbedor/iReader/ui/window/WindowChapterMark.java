/*
 * Shows a reader panel that slides up from the bottom over a dimming mask, with two swipeable
 * tabs: a chapter list and a bookmark list. The host constructs it with the reader core, book
 * session and render config, sets the click callback and user-assets flag, then calls build. build
 * inflates the layout, fills the shared tabItems list from the session and wires the tab strip to
 * the pager. The pager adapter reads tabItems for each page's view, title and bookmark-count
 * subtitle. A close-button or outer-layer click, a drag on the content layer, or the close
 * animation each end in closeWithoutAnimation.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.valvivio.ChapPackDownloadTask;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.adapter.BaseTabPagerAdapter;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.SlideFollowFrameLayout;

import callback.DownloadCallback;

import java.util.ArrayList;
import java.util.List;

import app.model.ItemViews;

import app.reader.panel.BookMarkView;
import app.reader.panel.ChapterListView;

import reader.popup.PairCallback;

import app.reader.notes.BookSession;

import event.EventTracker;

public class WindowChapterMark extends AbsWindow {

    /**
     * Position of the bookmark tab in tabItems; loadTabData adds the chapter tab first and the
     * bookmark tab second.
     */
    public static final int MARK_TAB_INDEX = 1;
    public static final int ANIM_DURATION = 300;

    public ViewGroup layerRoot;
    public SlideFollowFrameLayout contentLayout;
    public ZYViewPager chapViewPager;
    public PagerAdapter pagerAdapter;
    public List<ItemViews> tabItems;
    public View maskView;
    public ChapterListView chapPackHelper;
    public BookMarkView markManager;
    public String totalReadTime;
    public View closeButton;

    public BookSession chapterSource;
    /**
     * Static, so the last selected tab outlives this instance and the next panel opens on it
     * through setCurrentItem in initViews.
     */
    public static int gTabIndex = 0;
    public SlidingCenterTabStrip tabStrip;
    public int mFontColor;

    public RenderConfig renderConfig;
    public core readerCore;

    public PairCallback itemClickListener;
    public boolean isUserAssets;
    public static int CHAPTER_INDEX = 0;

    /**
     * Always true, so the window claims every touch on the screen, including the mask area around
     * the content.
     */
    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    public WindowChapterMark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowChapterMark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor sets the session, render config and core, which loadTabData and
     * initViews dereference; with the XML constructors those fields stay null and build would
     * fail.
     */
    public WindowChapterMark(Context context, core core, BookSession chapterSource,
                             RenderConfig renderConfig) {
        super(context);
        this.chapterSource = chapterSource;
        this.renderConfig = renderConfig;
        readerCore=core;
    }

    /**
     * Fills tabItems with the chapter view (index 0) and the bookmark view (index 1) and loads
     * their data. chapPackHelper and markManager must already exist, so this runs from initViews
     * after both are created.
     */
    private void loadTabData() {
        markManager.setReaderHost(chapterSource);
        List<ChapterItem> ls = chapterSource.loadChapters(true);
        List bookMarkList = chapterSource.getBookMarks();
        // When the core reports no current catalog item, the first chapter is used so the list
        // still has an anchor; with an empty or null list chapItem stays null.
        ChapterItem chapItem = (ChapterItem) readerCore.getCatalogItemCur();
        if (chapItem == null && ls != null && ls.size() > 0) {
            chapItem = ls.get(0);
        }
        tabItems = new ArrayList<>();

        ItemViews tempView = new ItemViews();
        tempView.view = chapPackHelper;
        tempView.label = getResources().getString(R.string.read_chap);
        tempView.detail = "";
        tabItems.add(tempView);

        tempView = new ItemViews();
        tempView.view = markManager;
        tempView.label = getResources().getString(R.string.read_mark);
        // The bookmark tab's subtitle is the count as text, for example "3" for three bookmarks,
        // or empty when there are none or the list is null.
        tempView.detail = bookMarkList == null || bookMarkList.size() == 0 ? "" : "" + bookMarkList.size();
        tabItems.add(tempView);

        chapPackHelper.setDateText(totalReadTime);
        chapPackHelper.setChapterList(chapItem, ls);
        // Keeps the bookmark tab subtitle in step with edits in the bookmark view; re-setting the
        // pager on the strip makes it re-read the titles and subtitles from the adapter.
        markManager.setChangeListener(new BookMarkView.BookMarkCountListener() {
            @Override
            public void onChange(int size) {
                tabItems.get(1).detail = size > 0 ? "" + size : "";
                tabStrip.setViewPager(chapViewPager);
                tabStrip.invalidate();
            }
        });
        markManager.setBookMarks(bookMarkList);
    }

    /**
     * Serves the two prebuilt tab views instead of creating pages; each position maps straight to
     * tabItems, and the view itself is the page key.
     */
    public class CPPagerAdapter extends BaseTabPagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return tabItems == null ? 0 : tabItems.size();
        }

        /**
         * Returns null when a tab has no view, which isViewFromObject then never matches.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = tabItems.get(position).view;

            if (view == null)
                return null;

            // The same view objects are reused each time a page is instantiated, and a view can
            // have only one parent, so it is detached from any earlier container first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }

            view.setTag(Integer.valueOf(position));
            container.addView(view);

            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the view but keeps it in tabItems, so a later instantiateItem can add the same
         * view back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tabItems.get(position).view);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).label;
        }

        @Override
        public String getSubTitle(int position) {
            return tabItems.get(position).detail;
        }
    }

    public void setIsUserAssets(boolean isUserAssets) {
        this.isUserAssets = isUserAssets;
    }

    /**
     * Applies the night or day theme from the global reading config once, when the panel is built;
     * a theme change while it is open is not applied here.
     */
    private void setupTabStrip() {
        tabStrip.useDefaultConfig();
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {// 设置背景
            tabStrip.applyNightTheme();
        } else {
            tabStrip.applyDayTheme();
        }
        tabStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int position) {
                // Tabs within one page of the current one scroll smoothly and farther tabs jump
                // directly; with the two tabs built here the distance is at most 1, so every click
                // scrolls smoothly.
                if (Math.abs(chapViewPager.getCurrentItem() - position) < 2) {
                    chapViewPager.setCurrentItem(position, true);
                } else {
                    chapViewPager.setCurrentItem(position, false);
                }
            }
        });
        tabStrip.setDelegatePageListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Asks the pager's parent not to intercept touches while a page is moving, so a
                // horizontal swipe stays with the pager.
                chapViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the choice in the static index for the next panel, and sends a tracking
                // event only when the bookmark tab is selected.
                WindowChapterMark.gTabIndex = position;
                if (gTabIndex == MARK_TAB_INDEX) {
                    EventTracker.trackEvent(EventTracker.getPageData() == null ? ""
                            : EventTracker.getPageData().getEventPageUrl(), "", "tab_bookmark", "目录-书签");
                }
            }
        });
    }

    /**
     * Needs isUserAssets and itemClickListener set beforehand, because ChapterListView is
     * constructed with the flag and bindListeners passes the listener on. The steps run in order:
     * views, tab data, adapter, then strip, since the strip reads titles from the adapter.
     */
    private void initViews() {
        layerRoot = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.pop_read_chapter_bookmark, this);
        // The inflate call returns this window as the root, so the field is pointed at the inner
        // layer_root view that the other lookups and the outside-click listener use.
        layerRoot = layerRoot.findViewById(R.id.layer_root);
        maskView = layerRoot.findViewById(R.id.view_mask);
        contentLayout = layerRoot.findViewById(R.id.layer_content);
        chapViewPager = layerRoot.findViewById(R.id.chapViewPager);
        chapPackHelper = new ChapterListView(getContext(), chapterSource, renderConfig, isUserAssets);
        markManager = new BookMarkView(getContext(), renderConfig);
        closeButton = layerRoot.findViewById(R.id.iv_close);
        loadTabData();
        pagerAdapter = new CPPagerAdapter();
        chapViewPager.setAdapter((CPPagerAdapter) pagerAdapter);
        // Restores the tab chosen in the previous panel; this relies on gTabIndex being 0 or 1.
        chapViewPager.setCurrentItem(gTabIndex);
        tabStrip = (SlidingCenterTabStrip) layerRoot.findViewById(R.id.aliquot_ex);
        setupTabStrip();
        bindListeners();
        // The strip is attached after setupTabStrip, so its delegate page and tab listeners are in
        // place before it starts listening to the pager.
        tabStrip.setViewPager(chapViewPager);
        pagerAdapter.notifyDataSetChanged();
    }

    private void bindListeners() {
        // The click listener sits on the outer layer, so a tap outside the content that reaches it
        // closes the panel.
        layerRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // Both tabs report item clicks to the same host callback; if setListenerItemClick was not
        // called before build, they receive null.
        chapPackHelper.setClickListener(itemClickListener);
        markManager.setActionListener(itemClickListener);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        // 处理关闭
        contentLayout.setListener(new SlideFollowFrameLayout.IListener() {
            @Override
            public void animEnd(boolean hasClose) {
                // When the drag ends, the mask is fully hidden if the content was dismissed, or
                // fully shown if it snapped back. A dismissed panel is then closed without the
                // slide animation because it has already moved off screen.
                maskView.setAlpha(hasClose ? 0f : 1f);
                if (hasClose) {
                    closeWithoutAnimation();
                }
            }

            @Override
            public void translationChanged(float offset) {
                // Fades the mask as the content is dragged, treating offset as the fraction moved;
                // for example, offset 0.25 gives alpha 0.75.
                maskView.setAlpha(1f - offset);
            }

        });
    }

    /**
     * Fades the mask out and slides the content down by its own height together over 300 ms, and
     * only detaches the window when the animation ends.
     */
    @Override
    public void onCloseAnimation() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(maskView, "alpha", 1.0f, 0.0f);
        ObjectAnimator transY = ObjectAnimator.ofFloat(contentLayout, "translationY", 0.0f, (float) contentLayout.getHeight());
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIM_DURATION);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                closeWithoutAnimation();
            }
        });
        animatorSet.playTogether(alpha, transY);
        animatorSet.start();
    }

    @Override
    public void onEnterAnimation() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(maskView, "alpha", 0.0f, 1.0f);
        // The slide starts from the display height minus the content's top margin, just below the
        // screen; for example, a display 2000 high and a top margin of 400 give a start offset of
        // 1600.
        int maxHeight = PluginRely.getDisplayHeight()
                - ((ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams()).topMargin;
        ObjectAnimator transY = ObjectAnimator.ofFloat(contentLayout, "translationY", (float) maxHeight, 0.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(ANIM_DURATION);
        animatorSet.playTogether(alpha, transY);
        animatorSet.start();
    }

    /**
     * Animation is enabled before the views are built, and all panel views are created here rather
     * than in the constructor, so the setters must run between construction and build.
     */
    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        initViews();
    }

    public void setListenerItemClick(PairCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    /**
     * Returns null until build has created the chapter view; callers must check before registering
     * with a chapter-pack download.
     */
    public ChapPackDownloadTask.ProgressListener getChapPackDownloadListener() {
        if (chapPackHelper != null) {
            return chapPackHelper.getProgressListener();
        }
        return null;
    }

    /**
     * Like getChapPackDownloadListener, this returns null before build.
     */
    public DownloadCallback getChapPackDownloadObserver() {
        if (chapPackHelper != null) {
            return chapPackHelper.getPackCallback();
        }
        return null;
    }

    /**
     * Stores the text for the chapter view built later and, if the panel is already built, pushes
     * it to that view at once.
     */
    @VersionCode(10400)
    public void setTotalReadTime(String totalReadTime) {
        this.totalReadTime = totalReadTime;
        if (chapPackHelper != null) {
            chapPackHelper.setDateText(totalReadTime);
        }
    }


}
