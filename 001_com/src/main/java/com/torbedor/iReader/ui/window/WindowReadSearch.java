/*
 * Runs the in-book text search panel: the user types a keyword, submits it with the button or the
 * keyboard's search key, and the results from an ISearcher fill a paging list. Submitting goes
 * through searchListener with flag 1, which resets the searcher and searches from the current
 * position. Scrolling to either end of the list fires flag 2 or 3 to extend results forward or
 * backward, locally or through network search when enabled. The searcher calls back through
 * onSearchStart, onSearchChange, onSearchOK and onSearchEnd; onSearchEnd runs on the main looper,
 * keeps searching while fewer than 20 results exist, and updates the end and head flags. Results,
 * keyword, saved position and those flags all live in the shared searchResultData, while the
 * searching field stops scroll events from starting overlapping requests.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import gallery.SearchListener;

import app.util.InfoBarMetrics;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.ISearcher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.SearchListView;
import com.torbedor.iReader.read.Search.SearchNetData;
import com.torbedor.iReader.read.Search.SearchResultData;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SearchTextView;

/**
 * Every view field stays null until build(int) has run, so build must come before any method that
 * touches the list, edit box or prompts.
 */
public class WindowReadSearch extends AbsWindow {
    /**
     * Created in build and kept INVISIBLE until onStartInit or loadSearchRecord makes it visible.
     */
    public SearchListView resultListView;

    public ISearcher searcher;

    /**
     * Inflated with no parent so it can be added and removed freely; it is added when a search
     * starts and removed when searching reaches an end.
     */
    public View footerView;

    /**
     * Used here only for getCatalogCount, which is the upper bound that network chapter ids are
     * compared against.
     */
    public LayoutCore layoutCore;

    public SearchBaseAdapter mSearchBaseAdapter;
    public SearchResultData searchResultData;

    public View noResultView; // 没有结果

    public TextView promptText;
    public TextView initPromptView;		// 首次搜索点击按钮之前显示的提示文本

    public String keyword;
    public boolean searching;		// 是否正在搜索 true:正在搜索  false:搜索结束

    public View searchButton; // 点击搜索
    public EditText searchEdit; // 关键字输入框
    public ImageView clearButton; // 清除搜索内容按钮

    /**
     * The cursor is moved to the end of the text only when the text is shorter than this; a
     * 19-character keyword gets no setSelection call.
     */
    public final static int SEARCH_LENGTH_LIMIT = 19;
    public ZYToolbar toolbar;

    /**
     * searchResultData is taken from the searcher before setNetSearchEnable runs; in the other
     * order the setter would see null and drop the flag.
     */
    public WindowReadSearch(Context context, ISearcher indListener, String keyword, boolean enbally, LayoutCore layoutCore) {
        super(context);
        this.searcher = indListener;
        mSearchBaseAdapter = new SearchBaseAdapter();
        this.searchResultData = this.searcher.getSearchResultData();
        setNetSearchEnable(enbally);
        this.keyword = keyword;
        this.layoutCore = layoutCore;
    }

    /**
     * The layout-inflation constructors leave searcher and searchResultData null, so the private
     * wrappers return false, null or 0, and callbacks that call searcher directly depend on the
     * first constructor.
     */
    public WindowReadSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    public WindowReadSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    /**
     * Like every private wrapper below, this treats a null searchResultData as unset: getters
     * return false and setters do nothing.
     */
    private void setNetSearchEnable(boolean enable) {
        if (searchResultData == null)
            return ;
        searchResultData.enableNetSearch(enable);
    }

    private boolean isNetSearchEnabled() {
        return searchResultData != null && searchResultData.isEnableNetSearch();
    }

    private boolean isLocalSearchReachEnd() {
        return searchResultData != null && searchResultData.isLocalSearchReachEnd();
    }

    private boolean isLocalSearchReachHead() {
        return searchResultData != null && searchResultData.isLocalSearchReachHead();
    }

    private boolean isSearchEnd() {
        return searchResultData != null && searchResultData.isSearchEnd();
    }

    private boolean isSearchFirst() {
        return searchResultData != null && searchResultData.isSearchFirst();
    }

    /**
     * Returns the keyword stored by saveKeywords; it is used for the no-result check and for
     * highlighting inside each row.
     */
    private String getKeywords() {
        if (searchResultData == null) {
            return null;
        }
        return searchResultData.getKeywords();
    }

    /**
     * 初始化布局和搜索相关视图
     */
    @SuppressLint("InflateParams")
    @Override
    public void build(int anim) {
        // Inflating with this window as root attaches the layout's children directly, so initViews
        // can find them with findViewById on this and must run after the inflate.
        super.build(anim);
        enableAnimation();
        ViewGroup searchLayout = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_list, this);
        initViews();

        resultListView = (SearchListView) searchLayout.findViewById(R.id.reading__search_text_view__result);
        footerView = mInflater.inflate(R.layout.pop_read_search_list_footer, null);
        // The list stays hidden until the first search, and initPromptView is shown in its place.
        resultListView.setVisibility(View.INVISIBLE);
        resultListView.setOnScrollListener(scrollListener);
        resultListView.setOnLoadListener(loadListener);

        initPromptView = (TextView) searchLayout.findViewById(R.id.tv_init_prompt);
        noResultView = searchLayout.findViewById(R.id.llNotResult);// 搜索结果空视图
        promptText = (TextView) noResultView.findViewById(R.id.tv_prompt);

        // In landscape with info-bar metrics enabled, left and right padding come from indices 0
        // and 2 of getPaddings, while top and bottom stay zero.
        if(InfoBarMetrics.isEnabled && !mIsScreenPortrait)  {
            resultListView.setPadding(InfoBarMetrics.getPaddings()[0], 0, InfoBarMetrics.getPaddings()[2], 0);
        }
        ImageView empty_tip_image = (ImageView) searchLayout.findViewById(R.id.empty_image);
        // Night mode swaps only the empty-result image; the day image comes from the layout.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            empty_tip_image.setImageResource(R.drawable.night_search_no_result);
        }
    }

    private void initViews() {
        toolbar = (ZYToolbar) findViewById(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.forceDrawStatusCover(true);
        // Immersive when in portrait with info-bar metrics on and the system bar hidden, or when
        // this is the upper pane of multi-window mode.
        toolbar.setImmersive(((InfoBarMetrics.isEnabled && mIsScreenPortrait && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) ||
                (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom)));
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                close();
            }
        });
        addThemeView(toolbar);
        final View searchView = findViewById(R.id.search_layout);
        searchView.setVisibility(View.VISIBLE);

        searchEdit = (EditText) searchView.findViewById(R.id.search_edit_id);

        // Setting the cursor colour is wrapped in a catch of Throwable, so any failure only prints
        // a stack trace and the rest of the setup still runs.
        try {
            int color = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
            Util.setCursorColor(searchEdit, color);
        } catch (Throwable e1) {
            e1.printStackTrace();
        }
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnClickListener(clickListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        clearButton = (ImageView) searchView.findViewById(R.id.search_clear_btn);
        // Starts hidden; textWatcher shows it once the field holds any text.
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(clickListener);
        searchButton = searchView.findViewById(R.id.search_tv);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });
        // 延迟弹出软键盘
        searchEdit.postDelayed(new Runnable() {

            @Override
            public void run() {
                UiUtil.requestVirtualKeyboard(getContext(), searchEdit);
            }
        }, 1000);
    }

    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing one character gives length 1 and asks for VISIBLE; deleting the last
            // character gives 0 and asks for INVISIBLE.
            updateClearVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * Shared by searchEdit and clearButton, but only a tap on the clear button does anything; a
     * tap on the edit box falls through.
     */
    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (clearButton == view) {
                // Emptying the text fires textWatcher, which hides the clear button; the shown
                // results and searchResultData are left as they are.
                searchEdit.setText("");
            }
        }
    };

    /**
     * Both callbacks are empty; paging in both directions is driven by scrollListener instead.
     */
    public SearchListView.OnLoadListener loadListener = new SearchListView.OnLoadListener() {

        @Override
        public void onLoadForward() {
        }

        @Override
        public void onLoadBack() {
        }
    };

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 滑动状态非停止时收起键盘
                hideInput();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int first, int visibles, int all) {
            final View topView = resultListView.getChildAt(0);
            Object item = null;
            // Bottom case: the last row is visible (first 10 + visibles 5 == all 15), neither the
            // searcher nor this window is searching, the list is not empty, and more can come
            // either from local search or, when enabled, from the network.
            if (first + visibles == all && (!searcher.isSearching()) && !searching && all != 0
                    && (!isSearchEnd() || (isNetSearchEnabled() && !isNetSearchEnd()))) {
                // Pins the list at the last visible row while the next page loads.
                resultListView.setSelection(resultListView.getLastVisiblePosition());
                // The last result becomes the anchor; flag 2 continues from its end position.
                item = mSearchBaseAdapter.getItem(mSearchBaseAdapter.getCount() - 1);
                if (searchListener != null && item != null) {
                    searchListener.onStartSearch(2, item);
                }
            } else if (first == 0 && topView != null && topView.getTop() == getPaddingTop() && !searching) {
                // 第一条数据项滚动一直listview顶部时才开始搜索
                item = mSearchBaseAdapter.getItem(0);
                // Stores the top item so that onSearchChange can locate it after results are
                // prepended and keep it in view.
                resultListView.setExtraData(item);
                if (searchListener != null && item != null) {
                    searchListener.onStartSearch(3, item);
                }
            }
        }
    };

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Triggered by the IME search action or by a hardware Enter that arrives with action
            // id 0; returning true consumes every editor action, including those that do not
            // search.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
            } else if (actionId == 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                submitSearch();
            }
            return true;
        }
    };

    // 1: 新关键字搜索, 2: 向下搜索, 3: 向上搜索
    public SearchListener searchListener = new SearchListener() {

        @Override
        public void onStartSearch(int flag, Object data) {
            // Flag 1 starts a new keyword search; the feature task is added before the emptiness
            // check, so it is added even when the keyword is blank and the toast stops the search.
            if (flag == 1) {
                TaskMgr.getInstance().addFeatureTask(8);
                String keywords = (String) data;
                if (TextUtils.isEmpty(keywords) || keywords.trim().equals("")) {
                    APP.showToast(R.string.search_keywords_no_null);
                    return;
                }
                // Order matters: onStartInit shows the list with adapter and footer, reset empties
                // the searcher, onSearchChange redraws the emptied list, and only then does the
                // search start, with searching set afterwards.
                WindowReadSearch.this.onStartInit();
                searcher.reset();
                WindowReadSearch.this.onSearchChange();
                BEvent.event("content_search", keywords);
                searcher.searchFromCurrentPosition(keywords, true);
                searching = true;
            } else if (flag == 2) {
                SearchItem item = (SearchItem) data;
                if (!isSearchEnd()) {
                    if (item != null) {
                        BEvent.event("SR_down_slide");
                        searcher.searchMore(item.mSearchPositionE, true);
                        searching = true;
                    }
                } else if (!isLocalSearchReachEnd() && isNetSearchEnabled() && !isNetSearchEnd()) {
                    searching = true;
                    searcher.searchMoreNet(keyword, searchResultData.getNetMaxChapId() + 1, true);
                }
            } else if (flag == 3) {
                SearchItem item = (SearchItem) data;
                if (!isSearchFirst()) {
                    if (item != null) {
                        BEvent.event("SR_up_slide");
                        searcher.searchMore(item.mSearchPositionS, false);
                        searching = true;
                    }
                } else if (!isLocalSearchReachHead() && isNetSearchEnabled() && !isNetSearchHead()) {
                    searching = true;
                    searcher.searchMoreNet(keyword, searchResultData.getNetMinChapId() - 1, false);
                }
            }
        }
    };

    /**
     * Only text that is not blank is saved as the keyword, and it is saved untrimmed; blank text
     * is passed as "" so the flag-1 branch shows the empty-keyword toast.
     */
    private void submitSearch() {
        hideInput();
        String search_content = searchEdit.getText().toString();
        // 搜索内容含有空白, 直接过滤
        if (!TextUtils.isEmpty(search_content.trim())) {
            saveKeywords(search_content);
        } else {
            search_content = "";
        }
        if (searchListener != null) {
            searchListener.onStartSearch(1, search_content);
        }
    }

    private void setLocalSearchReachEnd(boolean isEnd) {
        if (searchResultData == null)
            return ;
        searchResultData.setLocalSearchReachEnd(isEnd);
    }

    private void setLocalSearchReachHead(boolean isHead) {
        if (searchResultData == null)
            return ;
        searchResultData.setLocalSearchReachHead(isHead);
    }

    private void setSearchEnd(boolean end) {
        if (searchResultData == null)
            return ;
        searchResultData.setSearchEnd(end);
    }

    private void setSearchFirst(boolean first) {
        if (searchResultData == null)
            return ;
        searchResultData.setSearchFirst(first);
    }

    // 用于外部推动缓存数据改变, 刷新显示
    public synchronized void onSearchChange() {
        mSearchBaseAdapter.notifyDataSetChanged();
        if (searcher.getSearchFlag() == 2) {
            if (searchResultData.isNeedSetSearchEnd()) { // 向后搜索结束后, 从历史数据取得位置
                resultListView.setSelection(searchResultData.getPosition());
            } else {
                Object o = resultListView.getExtraData();
                int item_position = mSearchBaseAdapter.getItemPosition(o);
                item_position = item_position <= 0 ? 0 : item_position;
                resultListView.setSelection(item_position);
            }
        }
    }

    //用于外部搜索结束后, 刷新ui显示
    public synchronized void onSearchEnd(final boolean need_motify) {
        // All work is posted to the main looper, so the searcher may call this from any thread.
        new Handler(getContext().getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // 当前已搜索结果item的数量
                int searchItemSize = searchResultData.getSize();
                // With fewer than 20 results, this method may start another search instead of
                // finishing; each such path returns early, so searching is not cleared and no
                // toast appears. For example, with 12 local results, the saved position is reset
                // to 0 and the search continues backward from the first item's start, or from the
                // current position if the list is empty.
                if (searchItemSize < 20) {
                    if (!isNetSearchEnabled()) {
                        if (searcher.getSearchFlag() == 1 && !searchResultData.isSearchFirst()
                                && !resultListView.isAtBottom() && !searcher.isSearching()){
                            // 搜索结果不够20条时自动向前搜索
                            searchResultData.setPosition(0);
                            searchResultData.setNeedSetSearchEnd(true);
                            if (searchItemSize > 0 && searchResultData.getItem(0) != null) {
                                String start_position = searchResultData.getItem(0).mSearchPositionS;
                                searcher.searchMore(start_position, false);
                                return;// 不提示搜寻结束
                            } else {
                                searcher.searchFromCurrentPosition(searchResultData.getKeywords(), false);
                                return;// 不提示搜寻结束
                            }
                        }
                    } else {
                        // With network search on, a downward search first fetches the next network
                        // chapter while the max chapter id is below the catalog count and neither
                        // end flag is set (for example max 7 of 30 fetches chapter 8), then falls
                        // back to searching backward locally. An upward search fetches the
                        // previous chapter while the min id is above 1.
                        if (!resultListView.isAtBottom() && !searcher.isSearching()) {
                            searchResultData.setNeedSetSearchEnd(true);
                            if (searcher.getSearchFlag() == 1) {// 本地向下搜索
                                if (searchResultData.getNetMaxChapId() < layoutCore.getCatalogCount() //网络搜索的最大chapid小于总的chap数
                                        && !isLocalSearchReachEnd() && !isNetSearchEnd()) { // 且local end=false and net end=false
                                    searcher.searchMoreNet(keyword, searchResultData.getNetMaxChapId() + 1, true);
                                    return;// 不提示搜寻结束
                                }

                                if (!searchResultData.isSearchFirst()) {
                                    // 搜索结果不够20条时自动向前搜索
                                    if (searchItemSize > 0 && searchResultData.getItem(0) != null) {
                                        String start_position = searchResultData.getItem(0).mSearchPositionS;
                                        searcher.searchMore(start_position, false);
                                        return;// 不提示搜寻结束
                                    } else {
                                        searcher.searchFromCurrentPosition(searchResultData.getKeywords(), false);
                                        return;// 不提示搜寻结束
                                    }
                                }
                            } else { // 向上搜索

                                if (searchResultData.getNetMinChapId() > 1 && !isLocalSearchReachHead() && !isNetSearchHead()) {

                                    searcher.searchMoreNet(keyword, searchResultData.getNetMinChapId() - 1, false);
                                    return;// 不提示搜寻结束
                                }
                            }
                        }
                    }
                }
                // Reached only when no automatic continuation was started above.
                String search_content_tmp = getKeywords();
                // When need_motify is false and a keyword exists, the list is hidden and the
                // no-result prompt is shown instead of a toast.
                if (!need_motify && !TextUtils.isEmpty(search_content_tmp)) { // 此处不Toast提示
                    resultListView.setVisibility(View.GONE);
                    noResultView.setVisibility(View.VISIBLE);
                    String prompt_text_no = APP.getString(R.string.search_keywords_null);
                    promptText.setText(prompt_text_no);
                }

                // Downward finish: the footer is removed, and local end is set when the max
                // network chapter has reached the catalog count (for example 30 of 30). Network
                // end also needs that chapter's net data to be missing or to have offset 0.
                if (searcher.getSearchFlag() == 1) {
                    // 移除footer
                    if (resultListView.getFooterViewsCount() > 0) {
                        resultListView.removeFooterView(footerView);
                    }
                    // 搜索到结尾时设置为true
                    setLocalSearchReachEnd(searchResultData.getNetMaxChapId() >= layoutCore.getCatalogCount());
                    SearchNetData searchNetData = searchResultData.getSearchNetData(searchResultData.getNetMaxChapId());
                    final boolean isOffertEnd = (searchNetData == null || searchNetData.offset == 0) ? true : false;
                    setNetSearchEnd(searchResultData.getNetMaxChapId() >= layoutCore.getCatalogCount() && isOffertEnd);//网络搜索结束,end=true;向后
                    setSearchEnd(true);
                } else if (searcher.getSearchFlag() == 2) {
                    setLocalSearchReachHead(searchResultData.getNetMinChapId() <= 1);
                    SearchNetData searchNetData = searchResultData.getSearchNetData(searchResultData.getNetMinChapId());
                    final boolean isOffertHead = (searchNetData == null || searchNetData.offset == 0) ? true : false;
                    setNetSearchHead(searchResultData.getNetMinChapId() <= 1 && isOffertHead);//网络搜索结束,head=true；向前
                    setSearchFirst(true);
                    refreshFooter();
                }
                // Clearing the flag lets onScroll trigger paging again.
                searching = false;

                // The end toast appears only when that direction is finished and either network
                // search is off or the matching local-reach flag is set.
                if (searcher.getSearchFlag() == 1 && isSearchEnd() && (!isNetSearchEnabled() || isLocalSearchReachEnd())) {
                    APP.showToast(R.string.search_end);
                } else if (searcher.getSearchFlag() == 2 && isSearchFirst() && (!isNetSearchEnabled() || isLocalSearchReachHead())) {
                    APP.showToast(R.string.search_end);
                }
            }
        });
    }

    /**
     * Acts only when a position restore is pending and a footer is attached; the flag is cleared
     * inside the posted task, so the restore happens once.
     */
    private void refreshFooter(){
        if (searchResultData.isNeedSetSearchEnd() && resultListView.getFooterViewsCount() > 0) {
            new Handler(getContext().getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    // 移除footer
                    resultListView.removeFooterView(footerView);
                    searchResultData.setNeedSetSearchEnd(false);
                    resultListView.setSelection(searchResultData.getPosition());
                }
            });
        }
    }
    /**
     * 开始搜索
     */
    public void onStartInit() {
        // Hides the first-use prompt and the no-result view, recreates the adapter if it is null,
        // and adds the footer before setAdapter, which older ListView versions require.
        if (initPromptView.getVisibility() == View.VISIBLE) {
            initPromptView.setVisibility(View.GONE);
        }
        if (noResultView.getVisibility() == View.VISIBLE) {
            noResultView.setVisibility(View.INVISIBLE);
        }

        if (mSearchBaseAdapter == null) {
            mSearchBaseAdapter = new SearchBaseAdapter();
        }

        if (resultListView.getFooterViewsCount() == 0) {
            resultListView.addFooterView(footerView, null, true);
        }
        resultListView.setAdapter(mSearchBaseAdapter);
        resultListView.setVisibility(View.VISIBLE);
    }

    //搜索之前，保存搜索的关键字
    private void saveKeywords(String keyword){
        if (searchResultData == null)
            return ;
        searchResultData.setKeyWords(keyword);
    }

    /**
     * Same null rule as the private wrappers: without searchResultData this reports false.
     */
    public boolean isNetSearchEnd() {
        return searchResultData != null && searchResultData.isNetSearchEnd();
    }

    public void setNetSearchEnd(boolean end) {
        if (searchResultData == null)
            return ;
        searchResultData.setNetSearchEnd(end);
    }

    public boolean isNetSearchHead() {
        return searchResultData != null && searchResultData.isNetSearchHead();
    }

    public void setNetSearchHead(boolean head) {
        if (searchResultData == null)
            return ;
        searchResultData.setNetSearchHead(head);
    }

    /**
     * Returns the first visible list position, for example 0 when the list is scrolled to the top.
     */
    public int getSelect() {
        return resultListView.getFirstVisiblePosition();
    }

    /**
     * Entry point for a keyword supplied from outside: the trimmed text is written to the edit box
     * and read back, saved, and submitted as flag 1; blank input becomes "" and leads to the
     * toast.
     */
    public void search(String keywords) {
        hideInput();
        String search_content = null;
        if (TextUtils.isEmpty(keywords.trim()))
            search_content = "";
        else {
            String keywordsTmp = keywords.trim();
            searchEdit.setText(keywordsTmp);
            // 防止超过字数限制
            search_content = searchEdit.getText().toString();
            saveKeywords(search_content);
            if (search_content.length() < SEARCH_LENGTH_LIMIT) {
                searchEdit.setSelection(search_content.length());
            }
        }

        if (searchListener != null) {
            searchListener.onStartSearch(1, search_content);
        }
    }

    /**
     * Restores an earlier session from searchResultData: the keyword is shown only if results
     * exist, and the footer is added only if the search has not ended.
     */
    public void loadSearchRecord() {
        String search_content = "";
        int Position = 0;
        if (searchResultData != null) {
            Position = searchResultData.getPosition();
            if (searchResultData.getKeywords() != null && searchResultData.getSize() != 0) {
                search_content = searchResultData.getKeywords();
            }
        }
        searchEdit.setText(search_content);

        if (!isSearchEnd() && resultListView.getFooterViewsCount() == 0) {
            resultListView.addFooterView(footerView, null, true);
        }

        resultListView.setAdapter(mSearchBaseAdapter);
        resultListView.requestFocus();
        if (!TextUtils.isEmpty(search_content) && search_content.length() < SEARCH_LENGTH_LIMIT) {
            searchEdit.setSelection(search_content.length());
        }

        // The list is revealed and scrolled to the saved position only when the adapter has rows
        // and the list is still INVISIBLE, so a list already shown keeps its scroll.
        if (mSearchBaseAdapter.getCount() > 0) {
            if (resultListView.getVisibility() == View.INVISIBLE) {
                initPromptView.setVisibility(View.GONE);
                noResultView.setVisibility(View.INVISIBLE);
                resultListView.setVisibility(View.VISIBLE);
                resultListView.setSelection(Position);
            }
        }
    }

    /**
     * Called by the searcher; while this is true, onScroll starts no new page.
     */
    public void onSearchStart() {
        searching = true;
    }

    /**
     * Clears the searching flag, then lets refreshFooter apply any pending position restore.
     */
    public void onSearchOK() {
        searching = false;
        refreshFooter();
    }

    /**
     * Looks up the toolbar frame by id and sets only its top padding; it does nothing if the frame
     * is not found.
     */
    public void setBarPadding(int paddingTop) {
        View toolbar = findViewById(R.id.toolbar_framelayout);
        if (toolbar != null) {
            toolbar.setPadding(0, paddingTop, 0, 0);
        }
    }

    /**
     * Adds to the existing bottom padding instead of replacing it, so two calls with 10 add 20 in
     * total.
     */
    public void setContentPadding(int Padding) {
        resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), resultListView.getPaddingBottom() + Padding);
    }

    /**
     * Reports every point as inside, so the window claims every touch.
     */
    @Override
    public boolean contains(float x, float y) {
        return true;
    }

    /**
     * Focus is cleared only when the edit box is visible and focused, after the keyboard is
     * hidden.
     */
    public void hideInput() {
        UiUtil.hideVirtualKeyboard(getContext(), searchEdit);
        if (searchEdit.getVisibility() == View.VISIBLE) {
            if (searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }
        }
    }

    /**
     * Only VISIBLE and INVISIBLE are handled and any other value is ignored; VISIBLE also needs
     * non-empty text, and the state is changed only when it actually differs.
     */
    private void updateClearVisibility(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                if (clearButton.getVisibility() != View.VISIBLE && !searchEdit.getText().toString().equals("")) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                break;

            case View.INVISIBLE:
                if (clearButton.getVisibility() != View.INVISIBLE) {
                    clearButton.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * In the upper multi-window pane the toolbar gets the title height plus the status bar height,
     * with that status bar height as top padding; otherwise it gets the title height alone with no
     * padding. The list's bottom padding is 0 when enabled in a non-bottom pane, and the
     * navigation bar height otherwise.
     */
    @Override
    public void onMultiWindowModeChanged(boolean enable) {
        ViewGroup.LayoutParams param = toolbar.getLayoutParams();

        if (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom) {
            param.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height) + Util.getStatusBarHeight();
            toolbar.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        } else {
            param.height = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
            toolbar.setPadding(0, 0, 0, 0);
        }
        toolbar.setLayoutParams(param);
        toolbar.invalidate();

        if (enable && !APP.isInMultiWindowBottom) {
            resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), 0);
        } else {
            resultListView.setPadding(resultListView.getPaddingLeft(), resultListView.getPaddingTop(), resultListView.getPaddingRight(), DeviceInfor.getNavigationBarHeight(APP.getCurrActivity()));
        }
    }

    /**
     * The exit animation carries mAnimationListener; the enter animation below has none.
     */
    @Override
    public void onCloseAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        anim.setAnimationListener(mAnimationListener);
        startAnimation(anim);
    }

    @Override
    public void onEnterAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        startAnimation(anim);
    }

    /**
     * Reads straight from searchResultData on every call, so onSearchChange only has to notify it;
     * when the data is null it reports 0 rows.
     */
    public class SearchBaseAdapter extends BaseAdapter {
        public int getItemPosition(Object o) {
            if (searchResultData == null) {
                return 0;
            }
            return searchResultData.getPositionByItem(o);
        }

        @Override
        public int getCount() {
            if (searchResultData == null) {
                return 0;
            }
            return searchResultData.getSize();
        }

        /**
         * Synchronized on the adapter; an out-of-range index returns null, which getView and
         * onScroll check for.
         */
        @Override
        synchronized public Object getItem(int position) {
            if (searchResultData == null) {
                return null;
            }
            if (position >= getCount() || position < 0)
                return null;
            return searchResultData.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            // A missing item returns convertView unchanged, which may be null.
            SearchItem item = (SearchItem) getItem(position);
            if (item == null) {
                return convertView;
            }

            Holder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pop_read_search_list_item, null);
                holder = new Holder();
                holder.chapterNameView = (NightTextView) convertView.findViewById(R.id.tv_search_chap_name);
                holder.contentView = (SearchTextView) convertView.findViewById(R.id.search_content_id);
                holder.dividerView = convertView.findViewById(R.id.view_search_divider);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // A chapter header is shown on row 0 and wherever the chapter index differs from the
            // row above; the divider shows only when the next row is in the same chapter. For
            // chapters 3, 3, 4, row 0 gets a header and a divider, row 1 gets neither, and row 2
            // gets a header only.
            if (position == 0) {
                holder.chapterNameView.setVisibility(View.VISIBLE);
                holder.chapterNameView.setText(item.mChapterName);
            } else {
                SearchItem itemTmp = (SearchItem) getItem(position - 1);
                if (itemTmp != null && item.mChapterIndex == itemTmp.mChapterIndex) {
                    holder.chapterNameView.setVisibility(View.GONE);
                } else {
                    holder.chapterNameView.setVisibility(View.VISIBLE);
                    holder.chapterNameView.setText(item.mChapterName);
                }
            }
            if (position == getCount() - 1){
                holder.dividerView.setVisibility(View.GONE);
            } else{
                SearchItem itemTmp2 = (SearchItem) getItem(position + 1);
                if (itemTmp2 != null && item.mChapterIndex == itemTmp2.mChapterIndex) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.GONE);
                }
            }

            // Highlights the current keyword inside the row's summary text.
            holder.contentView.setSearchKeyWords(item.mSearchSummary, getKeywords());

            return convertView;
        }

        /**
         * The private constructor means only the adapter creates holders, one per inflated row,
         * which is kept as the view's tag.
         */
        public class Holder {
            public NightTextView chapterNameView;
            public SearchTextView contentView;
            public View dividerView;

            private Holder() {}
        }
    }

    /**
     * resultListView only exists after build, so this must be called after build.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener item) {
        this.resultListView.setOnItemClickListener(item);
    }
}
