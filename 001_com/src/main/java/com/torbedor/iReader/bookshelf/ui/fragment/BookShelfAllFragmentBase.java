/*
 * Drives the view side of a book shelf screen: a three-column RecyclerView of shelf cells, a
 * toolbar with three states (normal, search, edit), a sliding bottom action bar for edit mode, a
 * filter header, a search bar and several empty-state pages. User actions go to the presenter
 * mPresenter, which calls back into showNormalMenu, showSearchMenu, showEditMenu, showBottomMenu,
 * hideBottomMenu, notifyDataSetChanged and the animate methods. Edit, search and filter state is
 * read from the BookShelfManager singleton each time, not stored here, and onDestroy resets it.
 * The animating2 flag is shared by every animation and blocks list scrolling and most clicks while
 * it is true. onCreateView builds the list through initView, and addToolbarItems then builds the
 * toolbar from layout views it looks up and ends by applying the normal menu.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManagerWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.bookshelf.item.ShelfReadTimeItem;
import com.torbedor.iReader.bookshelf.ui.adapter.BookshelfAllAdapter;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfHomeDefault;
import com.torbedor.iReader.bookshelf.ui.widget.ShelfHeaderFilterLayout;
import com.torbedor.iReader.bookshelf.ui.widget.ShelfReadTimeProgress;
import com.torbedor.iReader.guide.function.ui.GuidePop;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.BookCoverView;
import com.torbedor.iReader.ui.view.widget.CommonDefaultPage;
import com.torbedor.iReader.ui.view.widget.PlayTrendsViewCustomVisible;

import java.util.List;

import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;

import app.bookshelf.BookShelfItem;

import app.bookshelf.presenter.BookShelfAllPresenter2;

import app.main.MainTabs;

import app.playback2.AudioPlayEntryUtils;

import app.reader.ReadCoverHelper;

import bookshelf.cell.BookShelfCellView;

import event.EventTracker;

import filter.FilterListener;

/**
 * Subclasses supply getPageTitle, which feeds both toolbar titles, and getDefaultTitle. They may
 * override isMoreMenuEnabled and isFilterEnabled to change the toolbar's right side and the bottom
 * tab strip. gridMode and hasMultipleItems come from the base class and choose between two toolbar
 * layouts throughout.
 */
public abstract class BookShelfAllFragmentBase<P extends BookShelfAllPresenter2> extends AbsBookShelfFragment<P> {

    /**
     * onFragmentResult reads this extra key. When the result is RESULT_OK and the value equals
     * ACTION_CODE_REFRESH, the presenter shows the new-folder dialog.
     */
    public final static String EXTRA_BOOKSHELF_ACTION = "bookshelf_action";
    public final static int ACTION_CODE_REFRESH = 1;

    public RelativeLayout rootView;

    public RecyclerView recyclerView;  //列表
    public BookshelfAllAdapter adapter; //书籍列表适配器

    public ImageView backButton;//返回按钮

    public RelativeLayout audioContainer;//右侧按钮容器
    public PlayTrendsViewCustomVisible playTrendsView;  //音频条
    public ImageView searchIconView;
    public View searchView;//搜索框
    public TextView searchHintView;  // 搜索框提示

    public EditText searchEditText;// 搜索框输入框
    public ImageView searchClearButton; //搜索清除按钮
    public TextView leftMenuText; // 全选
    public TextView rightMenuText; // 右侧菜单文字
    public ImageView moreMenuButton; // 更多按钮

    public TextView centerTitleView; //居中标题View
    public View secondaryMenuView;
    public LinearLayout titleLayout; // 双行标题
    public TextView titleText;  // 标题
    public TextView subtitleText;  // 副标题

    public BookShelfHomeDefault homePage; //书架默认页面
    /**
     * onResume clears it and notifyDataSetChanged sets it, so it tells whether the list was
     * rebuilt since the page last resumed.
     */
    public boolean dataChanged; //当前列表数据是否改变过
    public View titleShadowView; //标题阴影布局
    public View filterEditView;
    public TextView filterText;
    public TextView editButton;

    public String searchLabel;
    public String editLabel;
    public String doneLabel;
    public String selectAllLabel;
    public String cancelSelectAllLabel;
    public String noSelectionTitle;
    public String selectionCountFormat;
    public ShelfHeaderFilterLayout filterLayout;
    /**
     * Set by the filter layout callback and by the start and end listeners of animateHeaderSlide
     * and animateSearchBar. While true, canScrollVertically returns false, and the back,
     * right-text, search-bar, calendar, edit and filter clicks return early.
     */
    public boolean animating2 = false;
    public RelativeLayout headLayout;
    public DecelerateInterpolator interpolator;
    public GuidePop guidePop;

    public CommonDefaultPage blankNormalPage;
    public CommonDefaultPage blankSearchPage;

    public View readTimeView;
    public ShelfReadTimeProgress readTimeProgress;
    public TextView readTimeDesc;
    public ImageView readTimeArrow;

    /**
     * Milliseconds for the bottom edit bar to slide in showBottomMenu and hideBottomMenu. The
     * header animations use their own 250 ms.
     */
    public static final int ANIMATION_DURATION = 150;
    public ObjectAnimator bottomAnimator;
    public View bottomStubView;
    public View bottomLayout;
    public TextView deleteButton;
    public TextView moveButton;
    public TextView bookDetailButton;
    public TextView folderNameButton;
    public TextView moreButton;
    /**
     * Written by scrollRestoreRunnable and read by onBookOpenFinished. scheduleScrollRestore first
     * sets it to -1, so a restore happens only if the runnable actually ran and recorded a
     * position.
     */
    public int scrollPosition;
    public int scrollOffset;
    /**
     * Attached to the list and to both blank pages, so any touch there hides the search keyboard.
     * Returning false leaves the event to the view, so scrolling and clicks still work.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mPresenter.hideSearchKeyboard();
            return false;
        }
    };

    /**
     * The status value is ignored. Every change re-syncs the select-all label and the enabled
     * state of the bottom buttons.
     */
    public BookShelfManager.ShelfListener refreshListener = new BookShelfManager.ShelfListener() {

        @Override
        public void onChanged(int status) {
            updateSelectAllButton();
            updateBottomButtons();
        }
    };

    /**
     * Records the first attached child's adapter position and top offset, then jumps the list to
     * the top. Example: a first child at position 9 with top -40 gives scrollPosition 9 and
     * scrollOffset -40, which onBookOpenFinished passes back to scrollToPositionWithOffset. With
     * no children it returns before writing anything, so scrollPosition keeps the -1 from
     * scheduleScrollRestore and no restore follows.
     */
    public Runnable scrollRestoreRunnable = new Runnable() {
        @Override
        public void run() {
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView
                    .getLayoutManager();
            if (layoutManager.getChildCount()==0){
                return;
            }
            View firstChild = layoutManager.getChildAt(0);
            scrollPosition = layoutManager.getPosition(firstChild);
            scrollOffset = firstChild.getTop();
            recyclerView.scrollToPosition(0);
        }
    };

    public abstract String getPageTitle();

    public abstract String getDefaultTitle();

    /**
     * When true, normal mode shows the more button instead of the right text label.
     * getAudioTrendsView then lays the audio view left of the more button rather than left of the
     * right text.
     */
    public boolean isMoreMenuEnabled() {
        return true;
    }

    /**
     * False here. When a subclass returns true, list mode builds the bottom tab strip in
     * initBottomTabs and enableScrollRight returns false.
     */
    @VersionCode(11200)
    public boolean isFilterEnabled() {
        return false;
    }

    /**
     * Counts shelf items with getItemCount(false). With zero books both header texts take the hint
     * color, which matches their click handlers in initFilterBar, since those ignore taps at zero
     * books.
     */
    private void updateFilterColors() {
        int bookNum = BookShelfManager.getInstance().getItemCount(false);
        if (bookNum == 0) {
            filterText.setTextColor(PluginRely.getColor(R.color.common_text_hint));
            editButton.setTextColor(PluginRely.getColor(R.color.common_text_hint));
        } else {
            filterText.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
            editButton.setTextColor(PluginRely.getColor(R.color.common_text_secondary));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One interpolator shared by animateHeaderSlide and animateSearchBar, so both ease out the
        // same way.
        interpolator = new DecelerateInterpolator();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view. initView then wires the list, adapter and blank pages
        // before the root is returned.
        rootView = (RelativeLayout) inflater.inflate(R.layout.bookshelf_all, null);
        initView();
        return rootView;
    }


    @Override
    public void addToolbarItems() {
        mToolbar.setNavigationIcon(null);
        // The labels load first because getLeftMenuText and getTitleLayout read selectAllLabel and
        // noSelectionTitle when they first build their views.
        editLabel = APP.getString(R.string.bookshelf_all_menu_edit);
        searchLabel = APP.getString(R.string.bookshelf_all_menu_search);
        doneLabel = APP.getString(R.string.bookshelf_all_menu_done);
        selectAllLabel = APP.getString(R.string.bookshelf_all_menu_selall);
        cancelSelectAllLabel = APP.getString(R.string.bookshelf_all_menu_cancel_selall);
        noSelectionTitle = APP.getString(R.string.bookshelf_all_title_select_null);
        selectionCountFormat = APP.getString(R.string.bookshelf_all_title_select_num);

        // headLayout must be assigned before initFilterBar, which binds the filter layout to it.
        // animateSearchBar also resizes it later.
        headLayout = (RelativeLayout) findViewById(R.id.shelf_head_layout);
        initFilterBar();

        // All toolbar items live in one RelativeLayout that fills the toolbar. Their positions
        // come from id-based rules (left of, right of), so the ids set in each getter must stay as
        // they are.
        RelativeLayout rootViewRelative = new RelativeLayout(getActivity());
        rootViewRelative.addView(getRightMenuText());
        rootViewRelative.addView(getMoreMenuButton());
        rootViewRelative.addView(getCenterTitle());
        initLeftMenu(rootViewRelative);
        rootViewRelative.addView(getLeftMenuText());
        initRightMenu(rootViewRelative);
        rootViewRelative.addView(getTitleLayout());
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
        mToolbar.addView(rootViewRelative, params);
        // Runs last because it touches searchView, searchEditText, searchHintView,
        // searchClearButton and filterEditView. initRightMenu and initFilterBar create those views
        // just above.
        showNormalMenu();
    }



    private void initRightMenu(RelativeLayout rootViewRelative) {
        // In grid mode, an audio view and a freshly inflated search bar go into a container inside
        // the toolbar, and the layout's own head_search is hidden. In list mode, the layout's
        // search head below the toolbar is used with a toolbar audio view, and the read-time strip
        // is hidden.
        if (gridMode) {
            audioContainer = new RelativeLayout(getContext());
            audioContainer.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams audioContainerLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            audioContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            // In teenager mode both margins are dp_8, otherwise both are dp_52. showSearchMenu and
            // showNormalMenu later change only the left margin.
            audioContainerLayoutParams.rightMargin = PluginRely.getDimen(TeenagerModeManager.getInstance().isTeenagerMode()?R.dimen.dp_8:
                    R.dimen.dp_52);
            audioContainerLayoutParams.leftMargin = PluginRely.getDimen(!TeenagerModeManager.getInstance().isTeenagerMode()?R.dimen.dp_52:
                    R.dimen.dp_8);
            rootViewRelative.addView(audioContainer, audioContainerLayoutParams);

            playTrendsView = new PlayTrendsViewCustomVisible(getActivity());
            playTrendsView.setId(R.id.bookshelf_all_menu_audio);
            RelativeLayout.LayoutParams audioTrendsViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            audioTrendsViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            audioTrendsViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            audioContainer.addView(playTrendsView, audioTrendsViewLayoutParams);
            // Registers the audio view for playback updates. onDestroyView pairs this with
            // AudioPlayEntryUtils.removeView.
            AudioPlayEntryUtils.addView(playTrendsView, BookShelfAllFragmentBase.this);
            // getSearchBarView lays the bar left of the bookshelf_all_menu_audio id, so inside the
            // container the bar fills the space up to the audio view.
            audioContainer.addView(getSearchBarView());
            findViewById(R.id.head_search).setVisibility(View.GONE);
        } else {
            rootViewRelative.addView(getAudioTrendsView());
            getReadTimeView().setVisibility(View.GONE);
            initSearchHead();
        }
    }

    /**
     * Looks up the read-time strip only once. Teenager mode hides the progress and arrow at that
     * lookup, and each click re-checks teenager mode before opening the read-time page through the
     * presenter.
     */
    private View getReadTimeView() {
        if (readTimeView == null) {
            readTimeView = findViewById(R.id.shelf_read_time_layout);
            readTimeProgress = readTimeView.findViewById(R.id.shelf_read_time_progress);
            readTimeDesc = readTimeView.findViewById(R.id.shelf_read_time_desc);
            readTimeArrow = readTimeView.findViewById(R.id.shelf_read_time_arrow);

            readTimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TeenagerModeManager.getInstance().isTeenagerMode()) return;
                    mPresenter.openReadTimePage();
                }
            });

            if (TeenagerModeManager.getInstance().isTeenagerMode()) {
                readTimeProgress.setVisibility(View.GONE);
                readTimeArrow.setVisibility(View.GONE);
            } else {
                readTimeProgress.setVisibility(View.VISIBLE);
                readTimeArrow.setVisibility(View.VISIBLE);
            }
        }
        return readTimeView;
    }

    /**
     * Built only once and shown only in edit mode. A click toggles select-all, and
     * updateSelectAllButton switches the text between selectAllLabel and cancelSelectAllLabel.
     */
    private TextView getLeftMenuText() {
        if (leftMenuText == null) {
            leftMenuText = new TextView(getActivity());
            leftMenuText.setId(R.id.bookshelf_all_menu_left);
            leftMenuText.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_secondary)));
            leftMenuText.setTextSize(14);
            leftMenuText.setPadding(CONSTANT.DP_8, CONSTANT.DP_8, CONSTANT.DP_8, CONSTANT.DP_8);
            leftMenuText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.toggleSelectAll();
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = CONSTANT.DP_12;
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_LEFT);
            leftMenuText.setLayoutParams(params);
            leftMenuText.setText(selectAllLabel);
        }
        return leftMenuText;
    }

    /**
     * Builds the two-line edit-mode title. The page title sits on one line, ellipsized in the
     * middle, and the selection text below is later set by updateBottomButtons. It spans between
     * the views carrying bookshelf_all_menu_left and bookshelf_all_menu_right, so those ids on the
     * left and right texts matter.
     */
    private LinearLayout getTitleLayout() {
        if (titleLayout == null) {
            titleLayout = new LinearLayout(getActivity());
            titleLayout.setOrientation(LinearLayout.VERTICAL);
            titleLayout.setGravity(Gravity.CENTER);
            titleText = new TextView(getActivity());
            titleText.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_primary)));
            titleText.setTextSize(14);
            titleText.setGravity(Gravity.CENTER);
            titleText.setSingleLine();
            titleText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            titleText.setText(getPageTitle());
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleText.setLayoutParams(titleParams);
            titleLayout.addView(titleText);

            subtitleText = new TextView(getActivity());
            subtitleText.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_tertiary)));
            subtitleText.setTextSize(12);
            subtitleText.setGravity(Gravity.CENTER);
            subtitleText.setText(noSelectionTitle);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            subtitleText.setLayoutParams(subtitleParams);
            titleLayout.addView(subtitleText);


            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bookshelf_all_menu_right);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.bookshelf_all_menu_left);
            titleLayout.setLayoutParams(layoutParams);
        }
        return titleLayout;
    }

    /**
     * The label depends on the toolbar state: doneLabel in edit mode, searchLabel in search mode,
     * and editLabel in normal mode when the more menu is disabled. Every click goes to
     * onSearchAction unless animating2 is set.
     */
    public TextView getRightMenuText() {
        if (rightMenuText == null) {
            rightMenuText = new TextView(getActivity());
            rightMenuText.setId(R.id.bookshelf_all_menu_right);
            rightMenuText.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_secondary )));
            rightMenuText.setTextSize(14);
            rightMenuText.setPadding(CONSTANT.DP_8, CONSTANT.DP_8, CONSTANT.DP_8, CONSTANT.DP_8);
            rightMenuText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (animating2) return;
                    mPresenter.onSearchAction();
                }
            });

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.rightMargin = CONSTANT.DP_12;
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_RIGHT);
            rightMenuText.setLayoutParams(params);
        }
        return rightMenuText;
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    /**
     * The subtitle and title are created together in getTitleLayout, so asking for either one
     * builds both.
     */
    public TextView getSubtitleView() {
        if (subtitleText == null) {
            getTitleLayout();
        }
        return subtitleText;
    }

    /**
     * The centered title is shown only in normal mode. With multiple items it sits between
     * whichever view carries bookshelf_menu_left (the back button, or the calendar button that
     * reuses that id) and the audio view. Otherwise it is centered in the toolbar.
     */
    public TextView getCenterTitle() {
        if (centerTitleView == null) {
            centerTitleView = new TextView(getActivity());
            centerTitleView.setText(getPageTitle());
            centerTitleView.setTextColor(APP.getResources().getColor(R.color.common_text_primary));
            centerTitleView.setTextSize(16);
            centerTitleView.setSingleLine();
            centerTitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            if (hasMultipleItems()) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.LEFT_OF, R.id.bookshelf_all_menu_audio);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.bookshelf_menu_left);
            } else {
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
            }
            centerTitleView.setLayoutParams(params);
        }
        return centerTitleView;
    }

    public TextView getTitleTextView() {
        if (titleText == null) {
            getTitleLayout();
        }
        return titleText;
    }

    /**
     * A 40dp square with 8dp padding at the right edge. A click toggles edit mode through the
     * presenter, and showEditMenu and showSearchMenu hide and disable it.
     */
    public ImageView getMoreMenuButton() {
        if (moreMenuButton == null) {
            int padding = CONSTANT.DP_8;
            int menuWidth = PluginRely.getDimen(R.dimen.dp_40);
            moreMenuButton = new ImageView(getActivity());
            moreMenuButton.setId(R.id.bookshelf_all_more_menu_right);
            moreMenuButton.setImageResource(R.drawable.more);
            moreMenuButton.setPadding(padding, padding, padding, padding);

            RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(menuWidth, menuWidth);
            menuParams.rightMargin = CONSTANT.DP_12;
            menuParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_RIGHT);
            moreMenuButton.setLayoutParams(menuParams);
            moreMenuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.toggleEditMode();
                }
            });
        }
        return moreMenuButton;

    }

    /**
     * The back button is always created and added. In grid mode without multiple items, a calendar
     * button from createAddButton takes its place and the back button starts as GONE. The calendar
     * click ignores rapid repeat taps and taps during animation.
     */
    public void initLeftMenu(RelativeLayout rootViewRelative) {
        int buttonWidth = PluginRely.getDimen(R.dimen.dp_40);
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.bookshelf_menu_left);
        backButton.setImageDrawable(Util.getSelectorDrawable(R.drawable.titlebar_navi_back_icon));
        backButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (animating2) return;
                mPresenter.onBackPressed();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = CONSTANT.DP_8;
        backButton.setLayoutParams(params);
        rootViewRelative.addView(backButton);
        if (gridMode && !hasMultipleItems()) {
            secondaryMenuView = createAddButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Util.inQuickClick()) return;
                    if (animating2) return;
                    mPresenter.openCalendar();
                }
            });
            // Takes the back button's id, so rules that position views right of
            // bookshelf_menu_left follow this button when it is present.
            secondaryMenuView.setId(R.id.bookshelf_menu_left);
            RelativeLayout.LayoutParams secondaryMenuParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            secondaryMenuParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            secondaryMenuParams.leftMargin = CONSTANT.DP_12;
            secondaryMenuView.setLayoutParams(secondaryMenuParams);
            backButton.setVisibility(View.GONE);
            rootViewRelative.addView(secondaryMenuView);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grid-mode search bar, inflated only once. searchView must be assigned before initSearchBar,
     * which looks up the edit, hint and clear views inside it. Clicking the bar resets presenter
     * state unless an animation runs.
     */
    private View getSearchBarView() {
        if (searchView == null) {
            searchView = LayoutInflater.from(getActivity()).inflate(R.layout.common_title_search_edit, null);
            initSearchBar();
            RelativeLayout.LayoutParams searchViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            searchViewLayoutParams.leftMargin = PluginRely.getDimen(R.dimen.dp_8);
            searchViewLayoutParams.rightMargin = PluginRely.getDimen(R.dimen.dp_8);
            searchViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            searchViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bookshelf_all_menu_audio);
            searchView.setLayoutParams(searchViewLayoutParams);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animating2) return;
                    mPresenter.resetState();
                }
            });
        }
        return searchView;
    }

    /**
     * A running slide is cancelled and its listeners removed first, so its end callback cannot
     * change visibility after the new slide starts. The stub hides at once, while the bar slides
     * down by its own height and turns GONE at the end.
     */
    public void hideBottomMenu() {
        if (bottomAnimator != null && bottomAnimator.isRunning()) {
            bottomAnimator.cancel();
            bottomAnimator.removeAllListeners();
        }
        getBottomStub().setVisibility(View.GONE);
        bottomAnimator = ObjectAnimator.ofFloat(ensureBottomMenu(), "translationY", 0,
                ensureBottomMenu().getHeight()).setDuration(ANIMATION_DURATION);
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ensureBottomMenu().setVisibility(View.GONE);
            }
        });
        bottomAnimator.start();
    }


    /**
     * List-mode search head from the layout. The top margin equals the status bar height when
     * immersive, otherwise 0. It starts moved down by dp_48 and left by dp_40, the same offsets
     * that animateSearchBar treats as its displaced state, so the first call there runs its show
     * branch toward zero offset.
     */
    private View initSearchHead() {
        if (searchView == null) {
            searchView = (findViewById(R.id.head_search));
            RelativeLayout.LayoutParams headSearchParams = (RelativeLayout.LayoutParams) searchView
                    .getLayoutParams();
            int topMargin = getIsImmersive() ? Util.getStatusBarHeight():0;
            headSearchParams.topMargin = topMargin;
            headSearchParams.height = PluginRely
                    .getDimen(R.dimen.general_titlebar_height);
            searchView.setLayoutParams(headSearchParams);
            searchView.setTranslationY(PluginRely.getDimen(R.dimen.dp_48));
            searchView.setTranslationX(-PluginRely.getDimen(R.dimen.dp_40));
            initSearchBar();
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animating2) return;
                    mPresenter.resetState();
                }
            });
        }
        return searchView;
    }

    /**
     * Runs only when filtering is enabled and MainTabs returns tabs.
     */
    private void initBottomTabs() {
        if (!isFilterEnabled()) return;

        List<MainTabs.TabItem> tabItems = MainTabs.buildTabs();
        if (tabItems == null || tabItems.isEmpty()) return;

        LinearLayout tabStub = (LinearLayout) rootView.findViewById(R.id.bookshelf_all_bottom_tab_stub);
        tabStub.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = tabStub.getLayoutParams();
        // The strip height is the tab height plus the divider height, so the divider line fits
        // above the tabs.
        layoutParams.height = PluginRely.getDimen(R.dimen.bookshelf_bottom_tab_height) + PluginRely.getDimen(R.dimen.common_divider_height);//包含分隔线
        Context context = getContext();

        // 重建底部栏
        tabStub.removeAllViews();
        int size = tabItems.size();
        // Old views are removed first, so a rebuild never duplicates tabs. Each tab whose visible
        // flag is false gets an empty equal-weight view. A click on it jumps to the main page for
        // its tabType, unless tabType is 0, and rapid repeat taps are ignored.
        for (int i = 0; i < size; i++) {
            final MainTabs.TabItem tab = tabItems.get(i);
            if (!tab.visible) {
                View item = new View(context);
                item.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                if (tab.tabType != 0) {
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Util.inQuickClick()) return;
                            PluginRely.jumpToMainPage(getActivity(), tab.tabType);
                        }
                    });
                }
                tabStub.addView(item);
            }
        }

    }

    /**
     * The filter layout reports its animation state into animating2 and sends sort choices to the
     * presenter. A sort choice also switches the normal blank page's tip to the filter text.
     */
    private void initFilterBar() {
        filterLayout = (ShelfHeaderFilterLayout) findViewById(R.id.shelf_filter_layout);
        filterLayout.bind(getIsImmersive(), headLayout, new FilterListener() {
            @Override
            public void onResetShelf() {
                mPresenter.resetShelf();
            }

            @Override
            public void onAnimatingChanged(boolean animating) {
                animating2 = animating;
            }

            @Override
            public void onSortSelected(View view, int position) {
                mPresenter.setSortMode(position);
                setFilterBlankTips();
            }
        });
        filterEditView = findViewById(R.id.head_filter_edit);
        filterText = (TextView) findViewById(R.id.tv_filter);
        editButton = (TextView) findViewById(R.id.tv_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit does nothing when the shelf has zero books or an animation runs.
                int bookNum = BookShelfManager.getInstance().getItemCount(false);
                if(bookNum == 0) return;

                if(animating2)return;
                mPresenter.refreshShelf();
            }
        });
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filter expands the header, clears any selection, sets sort mode 1 and records a
                // click event. Like edit, it is ignored at zero books or during animation.
                int bookNum = BookShelfManager.getInstance().getItemCount(false);
                if(bookNum == 0) return;

                if(animating2)return;
                getFilterLayout().animateExpand(true);
                mPresenter.clearSelection();
                mPresenter.setSortMode(1);
                EventTracker.trackClick(getEventPageUrl(), null, "a_filter", "筛选");
            }
        });
    }

    /**
     * The edit field starts hidden behind the hint view, and showSearchMenu swaps them.
     */
    private void initSearchBar() {
        searchEditText = (EditText) searchView.findViewById(R.id.search_edit_id);
        searchHintView = (TextView) searchView.findViewById(R.id.search_hint_id);
        searchEditText.setVisibility(View.GONE);
        searchHintView.setVisibility(View.VISIBLE);
        searchEditText.setHint(R.string.bookshelf_all_search_hint);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button becomes INVISIBLE rather than GONE for empty text, so the
                // field's width stays fixed.
                if (s.length() > 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.INVISIBLE);
                }
                // Any fling is stopped before results change. The search then runs on every edit,
                // including the empty string.
                if (recyclerView.getVisibility() == View.VISIBLE) recyclerView.stopScroll();
                mPresenter.searchBooks(s.toString());
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The IME search key only hides the keyboard, because results already follow each
                // keystroke. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mPresenter.hideSearchKeyboard();
                    return true;
                }
                return false;
            }
        });

        searchClearButton = (ImageView) searchView.findViewById(R.id.search_clear_btn);
        searchClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting "" fires afterTextChanged, which hides the clear button and re-runs the
                // search with "".
                searchEditText.setText("");
            }
        });
    }

    /**
     * Installs a listener on the activity's decor view, and onDestroyView removes it. The
     * navigation bar height is measured once, when the listener is installed.
     */
    public void initWindowInsetsListener() {
        int navBarHeight;
        navBarHeight = DeviceInfor.getNavigationBarHeightNew(getActivity());
        ViewCompat.setOnApplyWindowInsetsListener(getActivity().getWindow().getDecorView(), new OnApplyWindowInsetsListener() {
            private int counter = 1;

            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                if (insets != null) {
                    int bottomNavigationH = insets.getSystemWindowInsetBottom();
                    // A bottom inset equal to the navigation bar height counts as full screen, and
                    // the list shrinks. Example: with navBarHeight 126 and a measured height of
                    // 1800, an inset of 126 gives 1674 and any other inset gives 1926.
                    boolean appIsFullScreen = bottomNavigationH == navBarHeight;
                    // This resizes only in edit mode without search or filter. counter lets one
                    // callback resize, and the next qualifying callback falls to the else branch
                    // and resets it. So consecutive callbacks in edit mode alternate between
                    // resizing and resetting.
                    if (!BookShelfManager.getInstance().isSearchMode() && !BookShelfManager.getInstance().isFilterMode() && BookShelfManager.getInstance().isEditMode() && counter < 2) {
                        counter++;
                        int height = recyclerView.getMeasuredHeight();
                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        layoutParams.height = height + (appIsFullScreen ? -navBarHeight : navBarHeight);
                        recyclerView.setLayoutParams(layoutParams);
                    } else {
                        counter = 1;
                    }
                    // For null insets it returns null without dispatching further.
                    return ViewCompat.onApplyWindowInsets(v, insets);
                }
                return null;
            }
        });
    }

    private void initView() {
        // The bottom tab strip exists only in list mode.
        if (!gridMode) {
            initBottomTabs();
        }
        titleShadowView = rootView.findViewById(R.id.bookshelf_all_titlebar_shadow);
        titleShadowView.setVisibility(View.INVISIBLE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bookshelf_all_recyclerview);
        // Three columns. Vertical scrolling is refused while animating2 is set, so drags do not
        // move the list in the middle of a header animation.
        GridLayoutManager layoutManager = new GridLayoutManagerWrapper(getActivity(), 3) {
            @Override
            public boolean canScrollVertically() {
                return !animating2;
            }
        };
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 spans all three columns. Every later position takes one column, so
                // after the first full-width row the items fill rows of three.
                return position == 0 ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Without an item animator, data changes redraw at once. Fixed size means adapter changes
        // do not re-measure the RecyclerView itself.
        recyclerView.setItemAnimator(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The title shadow shows only when the list can still scroll up, that is, when it
                // is not at the top.
                boolean top = !BookShelfAllFragmentBase.this.recyclerView.canScrollVertically(-1);
                titleShadowView.setVisibility(top ? View.INVISIBLE : View.VISIBLE);
            }

        });
        int horMargin = CONSTANT.DP_20;
        int spacing = CONSTANT.DP_28;
        int width = DeviceInfor.DisplayWidth();
        // Three covers share the width left after two outer margins and two gaps. Example with a
        // 1080 px display, horMargin 60 and spacing 84: (1080 - 120 - 168) / 3 = 264.
        int coverWidth = (width - horMargin * 2 - spacing * 2) / 3;
        BookCoverView coverView = new BookCoverView(getContext());
        coverView.setCoverWidth(coverWidth);
        // If the cover's shadows on both sides are wider than the gap, the gap grows to fit them
        // and the width is recomputed. Example: shadow 50 gives spacing 100 and (1080 - 120 - 200)
        // / 3 = 253.
        if (coverView.getShadowHor() * 2 > spacing) {
            spacing = coverView.getShadowHor() * 2;
            coverWidth = (DeviceInfor.DisplayWidth() - horMargin * 2 - spacing * 2) / 3;
            coverView.setCoverWidth(coverWidth);
        }
        // diff is the part of half the gap that the shadow does not fill, and it is never below 0.
        // Example: spacing 84 and shadow 30 give 42 - 30 = 12, and the left margin becomes 60 - 30
        // - 12 = 18.
        int diff = spacing / 2 - coverView.getShadowHor();
        if (diff < 0) diff = 0;
        //设定RecyclerView左右边距，扣除封面阴影宽度
        int coverLeft = horMargin - coverView.getShadowHor() - diff;
        ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).leftMargin = coverLeft;
        ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).rightMargin = coverLeft;
        // The adapter gets the final cover width and diff, so its cells can add the gap that the
        // reduced list margins leave out.
        adapter = new BookshelfAllAdapter(getActivity(), coverWidth, diff, hasMultipleItems());
        adapter.setListener(new BookshelfAllAdapter.BookItemListener() {
            @Override
            public boolean onBookLongClick(BookShelfCellView cellView) {
                return mPresenter.onItemLongClick(cellView);
            }

            @Override
            public void onBookClick(BookShelfCellView cellView) {
                mPresenter.hideSearchKeyboard();
                mPresenter.onItemClick2(cellView);
            }
        });
        recyclerView.setAdapter(adapter);
        blankNormalPage = (CommonDefaultPage) rootView.findViewById(R.id.bookshelf_all_blank_normal);
        blankNormalPage.setImageTips(R.drawable.empty_book, R.string.bookshelf_all_normal_blank_desc);
        blankSearchPage = (CommonDefaultPage) rootView.findViewById(R.id.bookshelf_all_blank_search);
        blankSearchPage.setImageTips(R.drawable.search_no_result, R.string.bookshelf_all_search_blank_desc);
        // In teenager mode the search blank page has no jump link. Otherwise the link launches a
        // search with the text currently typed.
        if (TeenagerModeManager.getInstance().isTeenagerMode()){
            blankSearchPage.setJumpDesc(0,null);
        }else {
            blankSearchPage.setJumpDesc(R.string.bookshelf_all_search_blank_jump, new Runnable() {

                @Override
                public void run() {
                    BookUtils.launchSearch(getActivity(), getSearchEditText().getText().toString());
                }
            });
        }
        homePage = (BookShelfHomeDefault) rootView.findViewById(R.id.bookshelf_all_blank_home);
        recyclerView.setOnTouchListener(touchListener);
        blankNormalPage.setOnTouchListener(touchListener);
        blankSearchPage.setOnTouchListener(touchListener);

        // The insets listener needs recyclerView, so it is installed after the list is set up.
        initWindowInsetsListener();
    }

    @Override
    public void onBookOpenFinished() {
        // Cancels a pending capture. If the capture ran, scrollPosition is 0 or more and the saved
        // position and offset come back. If it did not run, the value stays -1 from
        // scheduleScrollRestore and nothing moves.
        getHandler().removeCallbacks(scrollRestoreRunnable);
        if (scrollPosition >= 0) {
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(scrollPosition,scrollOffset);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean consumed = false;
        // Three message codes are consumed here even when their action is skipped: the
        // bottom-button update runs only in edit mode and the back handling only in grid mode. Any
        // other code goes to the base class.
        switch (msg.what) {
            case 920034: {
                if (BookShelfManager.getInstance().isEditMode()) {
                    updateBottomButtons();
                }
                consumed = true;
                break;
            }
            case 920038: {
                refreshShelfData();
                consumed = true;
                break;
            }
            case 920045: {
                if (gridMode) {
                    mPresenter.handleBackPress();
                }
                consumed = true;
                break;
            }
        }
        if (consumed) {
            return true;
        }
        return super.handleMessage(msg);
    }

    public ShelfHeaderFilterLayout getFilterLayout() {
        return filterLayout;
    }

    @Override
    public void onAnimation(boolean enter) {
        super.onAnimation(enter);
        // Entering the page hides the search keyboard.
        if (enter) {
            mPresenter.hideSearchKeyboard();
        }
    }

    @Override
    public boolean onBackPress() {
        // The order sets precedence: edit mode leaves through updateEditState(false), search
        // through exitEditMode, and filter hides the layout and resets the shelf. Only when none
        // of them is active does the base class handle back.
        if (BookShelfManager.getInstance().isEditMode()) {
            mPresenter.updateEditState(false);
            return true;
        } else if (BookShelfManager.getInstance().isSearchMode()) {
            mPresenter.exitEditMode();
            return true;
        } else if (BookShelfManager.getInstance().isFilterMode()) {
            getFilterLayout().hide();
            mPresenter.resetShelf();
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onDestroyView() {
        // The listener is on the activity's decor view and uses this fragment's views, so it is
        // cleared here. The audio view is unregistered before super runs.
        ViewCompat.setOnApplyWindowInsetsListener(getActivity().getWindow().getDecorView(), null);
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroyView();
    }


    @Override
    public void onResume() {
        // Cleared before super.onResume, so a notifyDataSetChanged that happens during or after
        // resume still leaves it true.
        dataChanged = false;
        super.onResume();
    }

    public void setFilterBlankTips() {
        // Changes only the tip text. showEditMenu and showNormalMenu set the normal tip back.
        blankNormalPage.setTips(APP.getString(R.string.bookshelf_all_filter_blank_desc));
    }

    @Override
    public void onDestroy() {
        // The singleton's mode and search keyword outlive this fragment, so both reset here to
        // keep the next screen from starting in edit or search mode.
        BookShelfManager.getInstance().enterNormalMode();
        BookShelfManager.getInstance().clearSearch();
        super.onDestroy();
    }

    @Override
    public boolean enableScrollRight() {
        // Swiping right is turned off whenever the filter tab strip is enabled.
        return !isFilterEnabled();
    }

    private void setGestureEnabled(boolean enabled) {
        // Gesture toggling applies only in list mode. Edit mode turns it off, and search and
        // normal mode turn it back on.
        if (!gridMode) {
            PluginRely.setGuestureEnable(BookShelfAllFragmentBase.this, enabled);
        }
    }

    private TextView getDeleteButton() {
        if (deleteButton == null) {
            ensureBottomMenu();
        }
        return deleteButton;
    }

    /**
     * Looks up the stub and the bar once and wires all five buttons, each with a 24dp icon on top.
     * The detail and more buttons act on the manager's single selected item, and
     * updateBottomButtons enables them only when exactly one item is selected. The rename button
     * is visible only with multiple items.
     */
    private View ensureBottomMenu() {
        if (bottomLayout == null) {
            bottomStubView = rootView.findViewById(R.id.bookshelf_all_bottom_stub);
            bottomLayout = rootView.findViewById(R.id.bookshelf_all_bottom_layout);
            deleteButton = (TextView) bottomLayout.findViewById(R.id.bookshelf_all_bottom_del);
            Drawable drawable = Util.getSelectorDrawable(R.drawable.bookshelf_bottom_del);
            drawable.setBounds(0, 0, CONSTANT.DP_24, CONSTANT.DP_24);
            deleteButton.setCompoundDrawables(null, drawable, null, null);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.showDeleteAllDialog();
                }
            });
            moveButton = (TextView) bottomLayout.findViewById(R.id.bookshelf_all_bottom_move);
            drawable = Util.getSelectorDrawable(R.drawable.bookshelf_bottom_move);
            drawable.setBounds(0, 0, CONSTANT.DP_24, CONSTANT.DP_24);
            moveButton.setCompoundDrawables(null, drawable, null, null);
            moveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.openMoveToFragment();
                }
            });
            bookDetailButton = (TextView) bottomLayout.findViewById(R.id.bookshelf_all_bottom_book_detail);
            drawable = Util.getSelectorDrawable(R.drawable.bookshelf_all_bottom_book_detail);
            drawable.setBounds(0, 0, CONSTANT.DP_24, CONSTANT.DP_24);
            bookDetailButton.setCompoundDrawables(null, drawable, null, null);
            bookDetailButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BookUtils.openBookDetail(BookShelfManager.getInstance().getSingleSelected(hasMultipleItems()), getActivity());
                    EventTracker.trackClick(getEventPageUrl(), null, "book_details", "书籍详情");
                }
            });
            folderNameButton = (TextView) bottomLayout.findViewById(R.id.bookshelf_all_bottom_foldername);
            drawable = Util.getSelectorDrawable(R.drawable.bookshelf_bottom_foldername);
            drawable.setBounds(0, 0, CONSTANT.DP_24, CONSTANT.DP_24);
            folderNameButton.setCompoundDrawables(null, drawable, null, null);
            folderNameButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.showRenameFolderDialog();
                }
            });
            moreButton = (TextView) bottomLayout.findViewById(R.id.bookshelf_all_bottom_more);
            drawable = Util.getSelectorDrawable(R.drawable.more);
            drawable.setBounds(0, 0, CONSTANT.DP_24, CONSTANT.DP_24);
            moreButton.setCompoundDrawables(null, drawable, null, null);
            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.showBookMenu(BookShelfManager.getInstance().getSingleSelected(hasMultipleItems()), true);
                }
            });
            if (hasMultipleItems()) {
                folderNameButton.setVisibility(View.VISIBLE);
            } else {
                folderNameButton.setVisibility(View.GONE);
            }
        }
        return bottomLayout;
    }

    private View getBottomStub() {
        if (bottomStubView == null) {
            ensureBottomMenu();
        }
        return bottomStubView;
    }

    private TextView getMoveButton() {
        if (moveButton == null) {
            ensureBottomMenu();
        }
        return moveButton;
    }

    private TextView getBookDetailButton() {
        if (bookDetailButton == null) {
            ensureBottomMenu();
        }
        return bookDetailButton;
    }

    private TextView getFolderNameButton() {
        if (folderNameButton == null) {
            ensureBottomMenu();
        }
        return folderNameButton;
    }

    private TextView getMoreButton() {
        if (moreButton == null) {
            ensureBottomMenu();
        }
        return moreButton;
    }

    /**
     * Keyframe values in pixels. Every frame moves the list, title shadow and both blank pages by
     * the same amount, so they stay aligned during a header slide.
     */
    public ValueAnimator createTranslateAnimator(int... y) {
        ValueAnimator translateAnimator = ValueAnimator.ofInt(y);
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curValue = (Integer) animation.getAnimatedValue();
                recyclerView.setTranslationY(curValue);
                titleShadowView.setTranslationY(curValue);
                blankSearchPage.setTranslationY(curValue);
                blankNormalPage.setTranslationY(curValue);
            }
        });
        return translateAnimator;
    }

    /**
     * show true fades from 1 to 0, and false fades from 0 to 1. The search view fades only in list
     * mode, because in grid mode it sits in the toolbar and must stay visible.
     */
    private ValueAnimator createAlphaAnimator(boolean show) {
        ValueAnimator alphaAnimator = null;
        if (!show) {
            alphaAnimator = ValueAnimator.ofFloat(0, 1);
        } else {
            alphaAnimator = ValueAnimator.ofFloat(1, 0);
        }
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float curValue = (Float) animation.getAnimatedValue();
                if (!gridMode) {
                    searchView.setAlpha(curValue);
                }
                filterEditView.setAlpha(curValue);
            }
        });
        return alphaAnimator;
    }

    public int getItemCount() {
        // Returns 0 until initView has created the adapter.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    
    // Despite its name this is the shelf style, which the move-to page builds its cells with.
    public int getSelectedCount() {
        return adapter == null ? 0 : adapter.getShelfStyle();
    }

    @Override
    public boolean initFirstPoint(Point outPoint) {
        if (recyclerView == null) {
            return false;
        }
        if (recyclerView.getChildCount() <= 0) {
            return false;
        }
        View childView = null;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            childView = recyclerView.getChildAt(i);
            if (childView instanceof BookShelfCellView) {
                break;
            }
        }
        if (childView instanceof BookShelfCellView) {
            BookShelfCellView cellView = (BookShelfCellView) childView;
            // x adds the list's left edge, the cell's left edge, the cell's margin and the cover
            // shadow. y uses only the list's top and padding, the cover's top shadow and the
            // adapter spacer, so it does not depend on which cell was found.
            outPoint.x = recyclerView.getLeft() + cellView.getLeft() + cellView.getHorizontalMargin() + cellView.cover.getShadowWidth();
            outPoint.y = recyclerView.getTop() + recyclerView.getPaddingTop() + cellView.cover.getShadowHeightTop2() + BookshelfAllAdapter.SPACER_HEIGHT;
            return true;
        }
        return false;
    }

    public int getPendingCount() {
        return adapter == null ? 0 : adapter.getShelfType();
    }

    @VersionCode(10600)
    public PlayTrendsViewCustomVisible getAudioTrendsView() {
        if (playTrendsView == null) {
            playTrendsView = new PlayTrendsViewCustomVisible(getActivity());
            playTrendsView.setId(R.id.bookshelf_all_menu_audio);
            RelativeLayout.LayoutParams audioTrendsViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            audioTrendsViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.CENTER_VERTICAL);
            if (isMoreMenuEnabled()) {
                audioTrendsViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bookshelf_all_more_menu_right);
            } else {
                audioTrendsViewLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.bookshelf_all_menu_right);
            }
            playTrendsView.setLayoutParams(audioTrendsViewLayoutParams);
            AudioPlayEntryUtils.addView(playTrendsView, BookShelfAllFragmentBase.this);
        }
        return playTrendsView;
    }

    @Override
    public void onReadTimeItem(ShelfReadTimeItem item) {
        super.onReadTimeItem(item);
        try {
            // A null item makes the strip INVISIBLE, so it keeps its space. The percent is divided
            // by 100 for the progress bar: 45 becomes 0.45.
            if (item == null) {
                getReadTimeView().setVisibility(View.INVISIBLE);
                return;
            }
            getReadTimeView().setVisibility(View.VISIBLE);
            readTimeProgress.setProgress(item.exchangeCoinsPercent / 100f);
            readTimeDesc.setText(item.readTimeTips);
        } catch (Exception e) {
        }
    }

    @Override
    @VersionCode(10500)
    public void onShelfCountChanged() {
        // A count change refreshes only the cover tags.
        refreshItems(false, false, true, "");
    }

    @Override
    public void onDownloadSuccess(String bookUuid) {
        // A finished download refreshes only the matching book's cover.
        refreshItems(false, false, false, bookUuid);
    }


    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // A missing extra reads as -1, which never equals ACTION_CODE_REFRESH.
        if (resultCode == Activity.RESULT_OK && data != null
                && ACTION_CODE_REFRESH == data.getIntExtra(EXTRA_BOOKSHELF_ACTION, -1)) {
            mPresenter.showNewFolderDialog();
        }
    }

    @VersionCode(10800)
    private void refreshItems(boolean refreshSelect, boolean refreshTitle, boolean refreshTag, String bookUuid) {
        // Nothing happens when every flag is false and bookUuid is empty. It also returns when the
        // list is missing or not shown, and in that case the adapter is not told either.
        if (refreshSelect || refreshTitle || refreshTag || !TextUtils.isEmpty(bookUuid)) {
            if (recyclerView == null || !recyclerView.isShown()) {
                return;
            }
            int count = recyclerView.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = recyclerView.getChildAt(i);
                if (child instanceof BookShelfCellView) {
                    BookShelfCellView cellView = (BookShelfCellView) child;
                    if (refreshSelect) {
                        cellView.refreshSelectStatus();
                    }
                    if (refreshTitle) {
                        cellView.updateTitle();
                    }
                    if (refreshTag) {
                        // isOnline is checked first, so an item flagged both online and deleted
                        // gets tag 1. Items flagged as neither get tag 0.
                        if (cellView.item.isOnline) {
                            cellView.cover.setRTTag(1);
                        } else if (cellView.item.isDeleted) {
                            cellView.cover.setRTTag(3);
                        } else {
                            cellView.cover.setRTTag(0);
                        }
                    }
                    // The break ends the loop at the first matching book. The only caller here
                    // that passes a uuid is onDownloadSuccess, with every flag false, so no other
                    // per-cell work is cut short.
                    if (!TextUtils.isEmpty(bookUuid) && (cellView.item != null &&
                            !TextUtils.isEmpty(cellView.item.uuid) && cellView.item.uuid.equals(bookUuid))) {
                        BookUtils.refreshCoverState(cellView.item, cellView.cover);
                        break;
                    }
                }
            }
            // After the attached cells are updated, the adapter refreshes its own book views with
            // the same flags.
            adapter.refreshBookViews(refreshSelect, refreshTitle, refreshTag, bookUuid);
        }
    }

    public void refreshItemsPartial(boolean refreshSelect, boolean refreshTitle) {
        // Refreshes selection and titles only, with no tag or uuid work.
        refreshItems(refreshSelect, refreshTitle, false, "");
    }

    private void updateBottomButtons() {
        if (mPresenter == null) {
            return;
        }
        // Example: one selected book of a non-zero type enables all four buttons and shows the
        // count format with 1. Three selected books disable detail and more but keep delete and
        // move enabled. No selection disables all four and shows noSelectionTitle.
        int selCount = BookShelfManager.getInstance().getSelectedCount();
        if (selCount == 1) {
            BookShelfItem book = BookShelfManager.getInstance().getSingleSelected(hasMultipleItems());
            // A missing book or a zero-type id also disables detail and more, even when exactly
            // one item is selected.
            if (book == null || ReadCoverHelper.isZeroType(book.bookId)) {
                getBookDetailButton().setEnabled(false);
                getMoreButton().setEnabled(false);
            } else {
                getBookDetailButton().setEnabled(true);
                getMoreButton().setEnabled(true);
            }
        } else {
            getBookDetailButton().setEnabled(false);
            getMoreButton().setEnabled(false);
        }
        if (selCount > 0) {
            getSubtitleView().setText(String.format(selectionCountFormat, selCount));
            getDeleteButton().setEnabled(true);
            getMoveButton().setEnabled(true);
        } else {
            getSubtitleView().setText(noSelectionTitle);
            getDeleteButton().setEnabled(false);
            getMoveButton().setEnabled(false);
        }
    }

    /**
     * Switches the toolbar to edit mode: select-all on the left, the two-line title in the middle,
     * and Done on the right. The search bar, back button, calendar, more button and audio view are
     * hidden, and swipe gestures are turned off.
     */
    public void showEditMenu() {
        Util.hideSoftKeyboard(getSearchEditText());
        if (gridMode && !hasMultipleItems()) {
            secondaryMenuView.setVisibility(View.GONE);
        }
        // GONE with multiple items or in search mode. Otherwise INVISIBLE, so it still keeps its
        // space.
        filterEditView.setVisibility(hasMultipleItems() || BookShelfManager.getInstance().isSearchMode() ? View.GONE : View.INVISIBLE);
        searchView.setVisibility(View.GONE);

        blankNormalPage.setTips(APP.getString(R.string.bookshelf_all_normal_blank_desc));
        backButton.setVisibility(View.GONE);
        getLeftMenuText().setVisibility(View.VISIBLE);
        getCenterTitle().setVisibility(View.GONE);
        getTitleLayout().setVisibility(View.VISIBLE);
        getRightMenuText().setVisibility(View.VISIBLE);
        getMoreMenuButton().setVisibility(View.GONE);

        getAudioTrendsView().setVisibilityCustom(View.GONE);
        titleShadowView.setVisibility(View.INVISIBLE);
        getRightMenuText().setText(doneLabel);
        getRightMenuText().setEnabled(true);
        getMoreMenuButton().setEnabled(false);
        setGestureEnabled(false);
    }

    /**
     * Switches the toolbar to search mode: the back button plus the search field with the search
     * label on the right. The keyboard opens on the field.
     */
    public void showSearchMenu() {
        if (gridMode && !hasMultipleItems()) {
            secondaryMenuView.setVisibility(View.GONE);
        }
        if (audioContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioContainer.getLayoutParams();
            // The left margin widens to dp_52 to leave room for the back button beside the
            // grid-mode search container.
            layoutParams.leftMargin = PluginRely.getDimen(R.dimen.dp_52);
            audioContainer.setLayoutParams(layoutParams);
        }
        searchView.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        getLeftMenuText().setVisibility(View.GONE);
        getCenterTitle().setVisibility(View.GONE);
        getTitleLayout().setVisibility(View.GONE);
        getRightMenuText().setVisibility(View.VISIBLE);
        getMoreMenuButton().setVisibility(View.GONE);
        getAudioTrendsView().setVisibilityCustom(View.GONE);
        searchHintView.setVisibility(View.GONE);
        getSearchEditText().setVisibility(View.VISIBLE);
        filterEditView.setVisibility(View.GONE);

        titleShadowView.setVisibility(View.INVISIBLE);
        // The normal blank page hides its tip and image while searching. showNormalMenu restores
        // them.
        blankNormalPage.hideTipAndImage();
        getRightMenuText().setText(searchLabel);
        getRightMenuText().setEnabled(true);
        getMoreMenuButton().setEnabled(false);
        getSearchEditText().requestFocus();
        Util.showSoftKeyboard(getSearchEditText(), true);
        setGestureEnabled(true);
    }

    /**
     * Returns the toolbar to normal mode. The search field is hidden, and the calendar button
     * (grid without multiple items) or the back button is shown. The audio view reappears, and the
     * right side shows the more button or the edit label.
     */
    public void showNormalMenu() {
        Util.hideSoftKeyboard(getSearchEditText());
        if (audioContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) audioContainer.getLayoutParams();
            // Teenager mode uses a dp_8 left margin, otherwise dp_52, matching the initial setting
            // in initRightMenu.
            layoutParams.leftMargin = PluginRely.getDimen(TeenagerModeManager.getInstance().isTeenagerMode()?R.dimen.dp_8:
                    R.dimen.dp_52);
            audioContainer.setLayoutParams(layoutParams);
        }
        if (gridMode && !hasMultipleItems()) {
            secondaryMenuView.setVisibility(TeenagerModeManager.getInstance().isTeenagerMode()?View.GONE:View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            if(secondaryMenuView !=null){
                secondaryMenuView.setVisibility(View.GONE);
            }
            backButton.setVisibility(View.VISIBLE);
        }
        getLeftMenuText().setVisibility(View.GONE);
        getCenterTitle().setVisibility(View.VISIBLE);
        getTitleLayout().setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        searchClearButton.setVisibility(View.INVISIBLE);
        searchHintView.setVisibility(View.VISIBLE);
        // With multiple items both the search view and the filter header are GONE.
        searchView.setVisibility(hasMultipleItems() ? View.GONE : View.VISIBLE);
        filterEditView.setVisibility(hasMultipleItems() ? View.GONE : View.VISIBLE);
        blankNormalPage.setTips(APP.getString(R.string.bookshelf_all_normal_blank_desc));
        blankNormalPage.showTipAndImage();
        getAudioTrendsView().setVisibilityCustom(View.VISIBLE);
        if (isMoreMenuEnabled()) {
            getRightMenuText().setVisibility(View.GONE);
            // Teenager mode hides the more button, though it stays enabled.
            getMoreMenuButton().setVisibility(!TeenagerModeManager.getInstance().isTeenagerMode()?
                    View.VISIBLE:View.GONE);
            getRightMenuText().setEnabled(false);
            getMoreMenuButton().setEnabled(true);
        } else {
            getRightMenuText().setText(editLabel);
            getRightMenuText().setVisibility(View.VISIBLE);
            getMoreMenuButton().setVisibility(View.GONE);
            getRightMenuText().setEnabled(true);
            getMoreMenuButton().setEnabled(false);
        }
        updateFilterColors();
        setGestureEnabled(true);
    }

    private void updateSelectAllButton() {
        // The check goes through the manager with hasMultipleItems, so it uses the same item set
        // as getSingleSelected.
        if (BookShelfManager.getInstance().isAllSelected(hasMultipleItems())) {
            getLeftMenuText().setText(cancelSelectAllLabel);
        } else {
            getLeftMenuText().setText(selectAllLabel);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        dataChanged = true;
        // Cached holders are cleared before visibility is decided, so the next bind starts from
        // fresh cells.
        adapter.clearAttachedHolders();
        // Any item shows the list and hides all three blank pages. The branches below pick a page
        // only for an empty list.
        if(adapter.getItemCount()>0){
            recyclerView.setVisibility(View.VISIBLE);
            blankNormalPage.setVisibility(View.GONE);
            blankSearchPage.setVisibility(View.GONE);
            homePage.setVisibility(View.GONE);
        }else {
            // An empty list in edit mode hands off to the presenter with updateEditState(true) and
            // changes no visibility here.
            if (BookShelfManager.getInstance().isEditMode()) {
                mPresenter.updateEditState(true);
            } else if (BookShelfManager.getInstance().isSearchMode()) {
                recyclerView.setVisibility(View.GONE);
                // In search mode an empty keyword shows the normal blank page, while a keyword
                // without results shows the search blank page.
                if (TextUtils.isEmpty(BookShelfManager.getInstance().getSearchKeyword())) {
                    blankNormalPage.setVisibility(View.VISIBLE);
                    blankSearchPage.setVisibility(View.GONE);
                } else {
                    blankNormalPage.setVisibility(View.GONE);
                    blankSearchPage.setVisibility(View.VISIBLE);
                }
                homePage.setVisibility(View.GONE);
            } else if (BookShelfManager.getInstance().isFilterMode()) {
                recyclerView.setVisibility(View.GONE);
                blankNormalPage.setVisibility(View.VISIBLE);
                blankSearchPage.setVisibility(View.GONE);
                homePage.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                // In normal mode an empty grid shows the home page, and an empty list shows the
                // normal blank page.
                if (gridMode) {
                    homePage.setVisibility(View.VISIBLE);
                    blankNormalPage.setVisibility(View.GONE);
                } else {
                    blankNormalPage.setVisibility(View.VISIBLE);
                    homePage.setVisibility(View.GONE);
                }
                blankSearchPage.setVisibility(View.GONE);
            }
        }
        updateFilterColors();
    }

    public int getRecyclerLeftMargin() {
        // Returns 0 without a list. Otherwise it is the coverLeft margin that initView computed.
        return recyclerView == null ? 0 : ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).leftMargin;
    }

    public void animateHeaderSlide(final boolean fastMode, boolean show) {
        int starY, endY;
        // Example with dp_48 = 144 and dp_12 = 36, not fastMode. Showing runs from 0 to -144, so
        // rangeY is -144 and p is 36. Hiding runs from -144 to 0, so rangeY is 144 and p is -36.
        // fastMode slides by the filter layout's collapsed height instead.
        if (show) {
            endY = -(fastMode ? getFilterLayout().getCollapsedHeight() : PluginRely.getDimen(R.dimen.dp_48));
            starY = 0;
        } else {
            starY = -(fastMode ? getFilterLayout().getCollapsedHeight() : PluginRely.getDimen(R.dimen.dp_48));
            endY = 0;
        }
        int rangeY = endY - starY;
        ValueAnimator translateAnimator = createTranslateAnimator(starY, endY);
        ValueAnimator alphaAnimator = null;
        if (fastMode) {
            alphaAnimator = getFilterLayout().createAlphaAnimator();
        }

        // The height is captured before any resize, so onAnimationStart grows the list from the
        // value it had when the call began.
        final int originHeight = recyclerView.getMeasuredHeight();
        int margin = PluginRely.getDimen(R.dimen.dp_12);
        int p = show ? margin : -margin;
        translateAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup.LayoutParams layout = recyclerView.getLayoutParams();
                // Only a list back at zero offset returns to MATCH_PARENT. After a show it stays
                // at -144 and keeps the taller height.
                if (recyclerView.getTranslationY() == 0) {
                    layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    recyclerView.setLayoutParams(layout);
                    boolean top = !recyclerView.canScrollVertically(-1);
                    titleShadowView.setVisibility(top ? View.INVISIBLE : View.VISIBLE);
                }
                animating2 = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // A slide that starts from zero offset (the show case) makes the list taller:
                // originHeight - (-144) - 36 = originHeight + 108, so it still reaches the bottom
                // after moving up. A hide starts from -144 and skips this step.
                if (recyclerView.getTranslationY() == 0) {
                    ViewGroup.LayoutParams layout = recyclerView.getLayoutParams();
                    layout.height = originHeight - rangeY - p;
                    recyclerView.setLayoutParams(layout);
                }
                titleShadowView.setVisibility(View.INVISIBLE);
                animating2 = true;
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(interpolator);
        if (null == alphaAnimator) {
            // The header content fades opposite to the slide. fastMode adds the filter layout's
            // own alpha animator.
            animatorSet.playTogether(translateAnimator, createAlphaAnimator(show));
        } else {
            animatorSet.playTogether(translateAnimator, alphaAnimator, createAlphaAnimator(show));
        }
        animatorSet.start();
    }

    public void animateSearchBar() {
        int displacement = PluginRely.getDimen(R.dimen.dp_48);
        // Grid mode without multiple items has no sliding search bar.
        if (gridMode&&!hasMultipleItems()) return;
        // A non-zero offset means the bar is displaced, so it animates from displacement back to
        // 0. Otherwise it moves out from 0 to displacement.
        boolean show = searchView.getTranslationY() != 0;
        ValueAnimator translateAnimator = (show) ? ValueAnimator.ofInt(displacement, 0) : ValueAnimator.ofInt(0, displacement);
        final int height = headLayout.getMeasuredHeight();
        final boolean tmp = show;
        translateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int curValue = (Integer) animation.getAnimatedValue();
                float x = -PluginRely.getDimen(R.dimen.dp_40);
                // The horizontal shift scales with the vertical one. Example with displacement 144
                // and current value 72: the fraction is 0.5, so translationX is half of -dp_40 and
                // p is half of dp_13.
                float translationX = x * (1.0f * curValue / displacement);
                float p = PluginRely.getDimen(R.dimen.dp_13) * (1.0f * curValue / displacement);
                searchView.setTranslationY(curValue);
                searchView.setTranslationX(translationX);
                ViewGroup.LayoutParams layoutParams = searchView.getLayoutParams();
                ViewGroup.LayoutParams parentLayoutParams = headLayout.getLayoutParams();
                if (tmp) {
                    // The head height starts from the height measured when the call began. Showing
                    // shrinks it by the distance already travelled, ending displacement smaller,
                    // and its width runs from dp_236 down to dp_223. Hiding adds the current
                    // value, ending displacement larger, and its width runs from dp_236 down to
                    // dp_223 as well.
                    parentLayoutParams.height = height - (displacement - curValue);
                    layoutParams.width = (int) (PluginRely.getDimen(R.dimen.dp_223) + p);
                } else {
                    parentLayoutParams.height = height + curValue;
                    layoutParams.width = (int) (PluginRely.getDimen(R.dimen.dp_236) - p);
                }
                headLayout.setLayoutParams(parentLayoutParams);
                searchView.setLayoutParams(layoutParams);
            }
        });
        translateAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The shadow is recomputed only after the move out. After a show it stays
                // INVISIBLE from the start listener.
                if (!tmp) {
                    boolean top = !recyclerView.canScrollVertically(-1);
                    titleShadowView.setVisibility(top ? View.INVISIBLE : View.VISIBLE);
                }
                animating2 = false;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                titleShadowView.setVisibility(View.INVISIBLE);
                animating2 = true;
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(250);
        animatorSet.playTogether(translateAnimator);
        animatorSet.setInterpolator(interpolator);
        animatorSet.start();
    }

    public void showBottomMenu() {
        // A running slide is cancelled and its listeners removed, so a pending hide cannot set the
        // bar to GONE after this show.
        if (bottomAnimator != null && bottomAnimator.isRunning()) {
            bottomAnimator.cancel();
            bottomAnimator.removeAllListeners();
        }
        ensureBottomMenu().setVisibility(View.VISIBLE);
        // The buttons are refreshed before the bar appears, so it never shows stale enabled
        // states.
        updateBottomButtons();
        int height = ensureBottomMenu().getHeight();
        // Before the first layout the height is 0, so the dimension resource supplies the slide
        // distance instead.
        if (height == 0) {
            height = PluginRely.getDimen(R.dimen.bookshelf_bottom_menu_height);
        }
        bottomAnimator = ObjectAnimator.ofFloat(ensureBottomMenu(), "translationY",
                height, 0).setDuration(ANIMATION_DURATION);
        bottomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The stub becomes visible only once the bar has fully arrived, while
                // hideBottomMenu removes it at once.
                getBottomStub().setVisibility(View.VISIBLE);
            }
        });
        bottomAnimator.start();
    }

    public void scheduleScrollRestore(long delayMillis) {
        // -1 marks that nothing is saved yet. If the runnable never runs, or finds no children,
        // onBookOpenFinished skips the restore.
        this.scrollPosition = -1;
        getHandler().postDelayed(scrollRestoreRunnable, delayMillis);
    }
}
