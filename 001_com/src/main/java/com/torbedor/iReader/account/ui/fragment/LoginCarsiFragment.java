/*
 * Shows a list of universities grouped by first letter, with a floating letter header, a side
 * letter bar and a search overlay. All data and mode state live in the LoginCarsiPresenter:
 * onAttach creates it with the two adapters, onCreateView inflates and wires the views, and the
 * presenter then calls back into showUniversityList, showSearchResult, showSearch, hideSearch and
 * the load-status methods. The scroll listener and the side bar read the presenter's universities
 * list and letterIndex map by position, so those must match the rows of the main adapter. Tapping
 * a row in either list opens LoginCarsiWebFragment with the item's url, unless the network is
 * reported invalid.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.adapter.LoginCarsiAdapter;
import com.torbedor.iReader.account.ui.model.UniversityBean;
import com.torbedor.iReader.account.ui.widget.SideBar;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;

import account.login.LoginCarsiPresenter;

import java.util.List;

/**
 * Implements View.OnClickListener so one onClick can dispatch every click in the search area by
 * comparing the clicked view against the fields.
 */
public class LoginCarsiFragment extends BaseFragment<LoginCarsiPresenter> implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; every findViewById in initView and initSearchView goes
     * through it.
     */
    public View contentView;

    public RecyclerView recyclerView;

    /**
     * Built in onAttach, which runs before onCreateView, so setAdapter in initView gets an
     * existing adapter.
     */
    public LoginCarsiAdapter adapter;

    public LinearLayoutManager layoutManager;

    public SideBar sideBar;

    /**
     * 弹出显示字母
     */
    public TextView toastView;

    /**
     * 顶部匹配字母
     */
    public TextView titleFloatView;

    /**
     * Overlay that holds the search list and empty text; it is shown only while search mode is on.
     */
    public FrameLayout searchContainer;
    public TextView searchButton;

    public CommonEmptyView loadLayout;

    public TextView searchHintView;
    public RecyclerView searchRecyclerView;
    /**
     * Second adapter used only for filtered results; its click handler also closes the keyboard
     * before navigating.
     */
    public LoginCarsiAdapter searchAdapter;
    public ImageView searchClearButton;
    public EditText searchEdit;
    public LinearLayoutManager searchLayoutManager;
    /**
     * Shown only when a non-empty keyword matches nothing; see showSearchResult.
     */
    public TextView searchEmptyView;

    private void initSearchView() {
        searchContainer = contentView.findViewById(R.id.fl_search_contain);
        searchRecyclerView = contentView.findViewById(R.id.rv_view_search);
        searchEdit = contentView.findViewById(R.id.search_edit);
        searchHintView = contentView.findViewById(R.id.search_hint);
        searchClearButton = contentView.findViewById(R.id.search_clear_btn);
        searchButton = contentView.findViewById(R.id.search);
        searchClearButton = contentView.findViewById(R.id.search_clear);
        searchEmptyView = contentView.findViewById(R.id.tv_search_empty);
        // The edit box starts hidden, so search mode can only be entered through the hint view,
        // which calls showSearch.
        searchEdit.setVisibility(View.GONE);
        searchContainer.setOnClickListener(this);
        searchLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        searchRecyclerView.setLayoutManager(searchLayoutManager);
        searchRecyclerView.setAdapter(searchAdapter);

        searchButton.setOnClickListener(this);
        searchHintView.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // INVISIBLE rather than GONE keeps the clear button's space, so the layout does
                // not shift while typing.
                if (editable.length() > 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.INVISIBLE);
                }
                // Every change, including clearing to an empty string, re-filters through the
                // presenter, which reports back via showSearchResult.
                mPresenter.filterUniversities(editable.toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; returning false for other actions
                // leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Util.hideSoftKeyboard(getSearchEdit());
                    getSearchEdit().clearFocus();
                    return true;
                }
                return false;
            }
        });
        searchClearButton.setOnClickListener(this);
    }

    /**
     * Resetting translation to 0 re-pins the header after a push-up animation has moved it.
     */
    private void showFloatTitle(String firstLetter) {
        titleFloatView.setText(firstLetter);
        titleFloatView.setTranslationY(0);
    }

    /**
     * The url is passed as the "url" argument, both via setArguments and to startFragment.
     */
    private void openWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        LoginCarsiWebFragment fragment = new LoginCarsiWebFragment();
        fragment.setArguments(bundle);
        getCoverFragmentManager().startFragment(fragment, bundle);
    }

    private void initView() {
        recyclerView = contentView.findViewById(R.id.rv_view);
        sideBar = contentView.findViewById(R.id.side_bar);
        toastView = contentView.findViewById(R.id.tv_toast);
        toastView.getPaint().setFakeBoldText(true);
        titleFloatView = contentView.findViewById(R.id.tv_title_float);
        loadLayout = contentView.findViewById(R.id.load_layout);
        // The spinner stays until the presenter reports success or error through
        // showUniversityList or showLoadStatus.
        loadLayout.loading();

        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Drives the sticky letter header: it shows the first visible row's letter and slides up
        // when the next row starts a new letter.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean movingDown = dy > 0;
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // A negative position means no row is laid out yet.
                if (firstVisibleItemPosition < 0) {
                    return;
                }
                // Stops if the list is missing or shorter than the first visible position, so the
                // get below stays in range.
                if (mPresenter.universities == null || mPresenter.universities.size() < firstVisibleItemPosition + 1) {
                    return;
                }
                View view = layoutManager.findViewByPosition(firstVisibleItemPosition);

                UniversityBean.UniversityItemBean item = mPresenter.universities.get(firstVisibleItemPosition);
                // 第一项完全可见时重置浮动标题
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    showFloatTitle(item.firstLetter);
                    return;
                }
                //只有字母改变时才执行下面的逻辑
                if (TextUtils.equals(mPresenter.universities.get(firstVisibleItemPosition + 1).firstLetter, item.firstLetter)) {
                    showFloatTitle(item.firstLetter);
                    return;
                }
                //偏移量
                int offset = view.getHeight() - Math.abs(view.getTop());
                if (offset > titleFloatView.getHeight()) {
                    //距离没有低于，不移动标题
                    showFloatTitle(item.firstLetter);
                    return;
                }

                // Scrolling down keeps the current row's letter; scrolling up shows the previous
                // row's letter as the header slides back.
                if (movingDown) {
                    titleFloatView.setText(item.firstLetter);
                } else {
                    //向上滚动时显示上一项的字母
                    UniversityBean.UniversityItemBean previous = firstVisibleItemPosition == 0 ? null : mPresenter.universities.get(firstVisibleItemPosition - 1);
                    if (previous != null) {
                        titleFloatView.setText(previous.firstLetter);
                    } else {
                        titleFloatView.setText(item.firstLetter);
                    }
                }
                // Example: row height 120 and top -90 give offset 30; with a header 40 high, 30 is
                // not above 40, so translationY is 30 - 40 = -10 and the header moves up 10 px.
                int transitionY = offset - titleFloatView.getHeight();
                titleFloatView.setTranslationY(transitionY);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Down shows the letter bubble, move updates it and jumps, up hides it and jumps;
        // letterIndex maps a letter to the first row with that letter.
        sideBar.setOnLetterSelectListener(new SideBar.OnLetterSelectListener() {
            @Override
            public void onTouchDown(String letter) {
                if (!TextUtils.isEmpty(letter)) {
                    toastView.setVisibility(View.VISIBLE);
                    toastView.setText(letter);
                }
            }

            @Override
            public void onTouchUp(String letter) {
                toastView.setVisibility(View.GONE);
                Integer index = mPresenter.letterIndex.get(letter);
                // Offset 0 places the first row for the letter at the very top of the list.
                layoutManager.scrollToPositionWithOffset(index, 0);
            }

            @Override
            public void onTouchMove(String letter) {
                // Empty letters are ignored during a move, so the list does not jump.
                if (!TextUtils.isEmpty(letter)) {
                    toastView.setText(letter);
                    Integer index = mPresenter.letterIndex.get(letter);
                    layoutManager.scrollToPositionWithOffset(index, 0);
                }
            }
        });

        // Retry tap on the error view: show the spinner again and ask the presenter to reload.
        loadLayout.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View v) {
                //reload data
                loadLayout.loading();
                mPresenter.reloadUniversities();
            }
        });
    }

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();

        // In search mode the toolbar back arrow only leaves search; otherwise it closes the
        // fragment.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter.isSearchMode()) {
                    mPresenter.showListMode();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Presenter and both adapters are created here so they exist before onCreateView wires them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new LoginCarsiPresenter(this));
        adapter = new LoginCarsiAdapter(getContext());
        searchAdapter = new LoginCarsiAdapter(getContext());
        adapter.setOnItemClickListener(new OnItemClickListener<UniversityBean.UniversityItemBean>() {
            @Override
            public void onItemClick(UniversityBean.UniversityItemBean universityItemBean, int position, int viewType) {
                // Stops with a toast when the network is invalid, so no web page opens.
                if (PluginRely.isNetInvalid()) {
                    APP.showToast(R.string.network_general_error);
                    return;
                }
                openWebPage(universityItemBean.url);
            }
        });
        searchAdapter.setOnItemClickListener(new OnItemClickListener<UniversityBean.UniversityItemBean>() {
            @Override
            public void onItemClick(UniversityBean.UniversityItemBean universityItemBean, int position, int viewType) {
                if (PluginRely.isNetInvalid()) {
                    APP.showToast(R.string.network_general_error);
                    return;
                }
                // Closes the keyboard and drops focus before the web fragment is pushed.
                Util.hideSoftKeyboard(getSearchEdit());
                getSearchEdit().clearFocus();
                openWebPage(universityItemBean.url);
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.account_login_carsi_layout, null);
        initView();
        initSearchView();
        return contentView;
    }

    /**
     * Restores list mode: the keyboard closes, the overlay, search button, edit box and empty text
     * hide, and the hint shows again.
     */
    public void hideSearch() {
        Util.hideSoftKeyboard(getSearchEdit());
        searchContainer.setVisibility(View.GONE);
        searchHintView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.GONE);
        searchEdit.setVisibility(View.GONE);
        searchEmptyView.setVisibility(View.GONE);
    }

    /**
     * Focus is requested before the keyboard is shown so the keyboard attaches to the edit box.
     */
    public void showSearch() {
        searchContainer.setVisibility(View.VISIBLE);
        searchEdit.setVisibility(View.VISIBLE);
        searchHintView.setVisibility(View.GONE);
        searchEmptyView.setVisibility(View.GONE);
        searchButton.setVisibility(View.VISIBLE);
        getSearchEdit().requestFocus();
        Util.showSoftKeyboard(getSearchEdit(), true);
    }

    public EditText getSearchEdit() {
        return searchEdit;
    }

    public View getSearchEmptyView() {
        return searchEmptyView;
    }

    public void showLoadSuccess() {
        loadLayout.loadSuccess(true);
    }

    /**
     * Shows the error view when the network is invalid; otherwise marks loading as done.
     */
    public void showLoadStatus() {
        if (PluginRely.isNetInvalid()) {
            loadLayout.loadError();
        } else {
            showLoadSuccess();
        }
    }

    /**
     * Example: keyword "ab" with an empty list shows the empty text and hides the results list; an
     * empty keyword with an empty list hides both.
     */
    public void showSearchResult(List<UniversityBean.UniversityItemBean> universities, String keyword) {
        if (!TextUtils.isEmpty(keyword) && (universities == null || universities.isEmpty())) {
            searchEmptyView.setVisibility(View.VISIBLE);
        } else {
            searchEmptyView.setVisibility(View.GONE);
        }
        if (universities == null || universities.isEmpty()) {
            searchRecyclerView.setVisibility(View.GONE);
        } else {
            searchRecyclerView.setVisibility(View.VISIBLE);
        }
        searchAdapter.setKeyword(keyword);
        searchAdapter.setData(universities);
    }

    /**
     * The side bar letters come from the presenter, which must fill letters to match this list.
     */
    public void showUniversityList(List<UniversityBean.UniversityItemBean> universitys) {
        loadLayout.loadSuccess();
        adapter.setData(universitys);
        sideBar.setItems(mPresenter.letters);
    }

    @Override
    public String getTitle() {
        return "选择学校";
    }

    @Override
    public void onClick(View view) {
        if (view == searchHintView) {
            mPresenter.showSearchMode();
        } else if (view == searchButton) {
            Util.hideSoftKeyboard(getSearchEdit());
            getSearchEdit().clearFocus();
        } else if (view == searchContainer) {
            // A tap on the overlay closes the keyboard only in search mode with no filtered
            // results; otherwise it does nothing.
            if (!mPresenter.isSearchMode() || !mPresenter.filteredList.isEmpty()) {
                return;
            }
            Util.hideSoftKeyboard(getSearchEdit());
            getSearchEdit().clearFocus();
        } else if (view == searchClearButton) {
            mPresenter.clearSearch();
        }
    }

    /**
     * In search mode Back is consumed to return to the list instead of leaving the page.
     */
    @Override
    public boolean onBackPress() {
        if (mPresenter.isSearchMode()) {
            mPresenter.showListMode();
            return true;
        }
        return super.onBackPress();
    }
}
