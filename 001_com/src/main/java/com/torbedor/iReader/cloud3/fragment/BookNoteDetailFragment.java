/*
 * Shows the notes screen for one book. An outer linkage list holds a single header item with the
 * loaded record, and a floating tab strip and view pager sit below it. Each pager page is a
 * recycler list filled from one entry of the presenter's tab list. NoteDetailPresenter loads data
 * through requestRestore, and onLoadSuccess fills the outer adapter. When the outer adapter binds
 * its pager holder, the tabs are built and filled. Edit and delete actions go out to other pages
 * and come back through handleResult, which needs mEditHighLight and mEditPosition to be set
 * before the launch. Scroll positions, the current tab and the edit target survive recreation
 * through the saved-state bundle.
 */
package com.torbedor.iReader.cloud3.fragment;

import app.reader.ShareNoteHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.RecyclerViewPagerAdapter;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.model.NoteShareInfo;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.linkageView.HeaderAndFooterAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageInnerRecyclerView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageOutRecyclerViewAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageRecyclerViewPagerTab;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageRefreshLayout;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageViewPager;
import com.torbedor.iReader.ui.view.widget.linkageView.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.window.UGCOperationDialog;

import app.note.detail.NoteDetailPresenter;

import java.util.ArrayList;
import java.util.List;

import listener.ItemClickListener;

import app.linkage.NoteDetailData;

import util.ModeUtil;
import util.TextUtil;

import evernote.export.ShareDialog;
import evernote.export.EvernoteExporter;

/**
 * Fragment whose presenter is created in the constructor. It also acts as the swipe layout's
 * refresh listener, so a pull-to-refresh reruns requestRestore.
 */
public class BookNoteDetailFragment extends BaseFragment<NoteDetailPresenter> implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Message code matched in handleMessage. A message with this code must carry a Boolean
     * authorization result in obj.
     */
    private static final int MSG_AUTHORIZE_RESULT = 920040;
    public LinkageView mLinkageView;
    public LinkageRefreshLayout mRefreshLayout;
    public LinkageOutRecyclerViewAdapter mOuterAdapter;
    public SlidingTabStrip mTabStrip;
    public List<LinkageRecyclerViewPagerTab> mTabs;
    /**
     * Set only when initViewPager completes. If the presenter had no tab list yet, it stays false,
     * so the next holder bind tries again instead of skipping the build.
     */
    public boolean mIsViewPagerInit;
    /**
     * Adapter position of the note being edited. updateNote uses it to refresh only that row of
     * the note tab, and it is saved and restored with the instance state.
     */
    public int mEditPosition;
    /**
     * Note being edited. updateNote writes the new remark into this object in place and does
     * nothing while it is null.
     */
    public IdeaNote mEditHighLight;
    /**
     * Assigned on every pager holder bind, so it stays null until the outer adapter first binds
     * that holder; saving state then skips the current tab.
     */
    public ViewPager mViewPager;
    /**
     * Pixel sum of the head height and the head divider, computed in initView. The float-view move
     * callback hides the toolbar title once the strip's top reaches this value.
     */
    public float mHeadHeight;
    /**
     * Accumulated with |= from presenter delete results, so one successful delete keeps it true.
     * onDestroy reports its negation as publisherNoChange.
     */
    public boolean mIsChanged;
    public CommonEmptyView mEmptyView;
    public PlayTrendsView mPlayTrendsView;
    public TextView mExportView;
    /**
     * Kept from the export click so that a successful authorization message can dismiss the dialog
     * before exporting.
     */
    public ShareDialog mExportDialog;
    /**
     * Adapter of the note tab, captured in bindViewPagerData. handleResult deletes through it when
     * the note detail page asks for a delete, and it is null until the first bind.
     */
    public HeaderAndFooterAdapter mNoteAdapter;
    /**
     * These indices address mTabs and the presenter's tab list by position, so the list order must
     * be line, note, mark. Saving and restoring state read all three tabs, and skip them while
     * mTabs holds fewer than three entries.
     */
    public static final int TAB_LINE = 0;
    public static final int TAB_NOTE = 1;
    public static final int TAB_MARK = 2;

    /**
     * The presenter is attached here, before any lifecycle callback, so onCreateView can call it
     * directly.
     */
    public BookNoteDetailFragment() {
        super();
        setPresenter(new NoteDetailPresenter(this));
    }

    @Override
    public boolean isUseToolbar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only a fresh start requests data. On recreation the presenter restores from the bundle
        // in onViewCreated instead.
        if (savedInstanceState == null) {
            mPresenter.requestRestore();
        }
        View contentView = inflater.inflate(R.layout.fragment_note_detail, container, false);

        initView(contentView);

        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initToolbar();
        // The bundle is handed to the presenter only after initToolbar, so the toolbar views exist
        // when restored data is shown.
        if (savedInstanceState != null) {
            mPresenter.onRestoreView(savedInstanceState);
        }
    }

    /**
     * Restores the scroll state written by onSaveInstanceState. The work is posted to the linkage
     * view's queue, so it runs after the current restore work instead of against lists that are
     * still being set up.
     */
    public void onViewRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            mLinkageView.post(new Runnable() {
                @Override
                public void run() {
                    restorePosition(savedInstanceState, mLinkageView.getOutRecyclerView(), "outerScrollY", "outerPosition");
                    // The size check matches the one in onSaveInstanceState, so tab keys are read
                    // only when they could have been written.
                    if (mTabs != null && mTabs.size() > TAB_MARK) {
                        restorePosition(savedInstanceState, mTabs.get(TAB_LINE).getRecyclerView(), "lineScrollY", "linePosition");
                        restorePosition(savedInstanceState, mTabs.get(TAB_NOTE).getRecyclerView(), "noteScrollY", "notePosition");
                        restorePosition(savedInstanceState, mTabs.get(TAB_MARK).getRecyclerView(), "markScrollY", "markPosition");
                    }
                    // A missing key reads as 0, so the first tab is chosen when no tab was saved.
                    int curTab = savedInstanceState.getInt("curTab");
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(curTab, false);
                    }
                    // A missing key yields null, which makes a later updateNote a no-op until a
                    // new edit starts.
                    mEditHighLight = (IdeaNote) savedInstanceState.getSerializable("curEditHighLight");
                    mEditPosition = savedInstanceState.getInt("curEditPosition");
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each list stores a position key and an offset key. The key pairs must match the ones
        // restorePosition reads.
        savePosition(outState, mLinkageView.getOutRecyclerView(), "outerScrollY", "outerPosition");
        if (mTabs != null && mTabs.size() > TAB_MARK) {
            savePosition(outState, mTabs.get(TAB_LINE).getRecyclerView(), "lineScrollY", "linePosition");
            savePosition(outState, mTabs.get(TAB_NOTE).getRecyclerView(), "noteScrollY", "notePosition");
            savePosition(outState, mTabs.get(TAB_MARK).getRecyclerView(), "markScrollY", "markPosition");
        }

        if (mViewPager != null) {
            outState.putInt("curTab", mViewPager.getCurrentItem());
        }
        outState.putSerializable("curEditHighLight", mEditHighLight);
        outState.putInt("curEditPosition", mEditPosition);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent zyReader = new Intent();
        // True when no delete succeeded during this screen's life.
        zyReader.putExtra("publisherNoChange", ! mIsChanged);
        setResult(getActivity().RESULT_OK, zyReader);
        // Removes the audio play entry that initToolbar added.
        this.updatePlayEntry(true);
    }

    /**
     * Each list passed here must use a LinearLayoutManager, or the cast throws a
     * ClassCastException.
     */
    public LinearLayoutManager getLinearLayoutManager(RecyclerView recyclerView) {
        return (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * Both keys are read before the attachment check, and missing keys give 0 and 0, which means
     * the top of the list. scrollToPositionWithOffset places the item at that offset from the
     * list's top edge. For example, position 12 with offset -40 puts item 12 40 pixels above the
     * top edge.
     */
    public void restorePosition(Bundle viewState, RecyclerView outerRecyclerView, String scrollY, String position) {
        final int lastScroll = viewState.getInt(scrollY);
        final int lastPosition = viewState.getInt(position);
        if (mPresenter == null || !mPresenter.isViewAttached()) {
            return;
        }
        (getLinearLayoutManager(outerRecyclerView)).scrollToPositionWithOffset(lastPosition, lastScroll);
    }

    /**
     * Records the last visible item and its top coordinate. On an empty list the position is
     * RecyclerView.NO_POSITION, -1, and no view is found, so the offset stored is 0.
     */
    public void savePosition(Bundle viewState, RecyclerView recyclerView, String scrollY, String position) {
        final int rvFocusPosition = getLinearLayoutManager(recyclerView).findLastVisibleItemPosition();
        final View targetView = (getLinearLayoutManager(recyclerView)).findViewByPosition(rvFocusPosition);
        viewState.putInt(scrollY, (targetView != null) ? targetView.getTop() : 0);
        viewState.putInt(position, rvFocusPosition);
    }

    /**
     * Sets the 44dp tab strip as the floating view of both the linkage view and the outer adapter.
     * It wraps a ViewHolderAdapter in the outer adapter and wires the pager holder and float-state
     * callbacks, so tabs are built when the pager holder appears.
     */
    private void initLinkageView(View view) {
        int categoryTabHeight = Util.dipToPixel(PluginRely.getAppContext(), 44);
        mLinkageView = view.findViewById(R.id.linkage_view);
        mLinkageView.setFloatView(mTabStrip, categoryTabHeight);
        ViewHolderAdapter adapter = new ViewHolderAdapter<CRestoreRsp>(getActivity(), mPresenter);
        mOuterAdapter = new LinkageOutRecyclerViewAdapter(getActivity(), mLinkageView.getOutRecyclerView(), adapter);
        mOuterAdapter.setViewPagerHolderListener(new LinkageOutRecyclerViewAdapter.IViewPagerHolderListener() {
            @Override
            public void onViewPagerHolderCreate(LinkageViewPager viewPager) {
                initViewPager(viewPager);
            }

            @Override
            public void onViewPagerHolderBind(LinkageViewPager viewPager) {
                mViewPager = viewPager;
                // The create callback may already have built the tabs; the flag stops a second
                // build that would replace mTabs. Data is still bound on every bind.
                if (!mIsViewPagerInit) {
                    initViewPager(viewPager);
                }
                bindViewPagerData(viewPager);
            }

            @Override
            public void onViewPagerHolderUnbind() {

            }
        });

        setOuterItemListener(adapter);

        mOuterAdapter.setFloatView(mTabStrip, categoryTabHeight);
        // onFixed shows the title fully. onMove hides it once top reaches mHeadHeight: with a 200
        // pixel head and a 1 pixel divider, a top of 250 gives alpha 0.
        mOuterAdapter.setOnFloatViewStateChangeListener(new LinkageOutRecyclerViewAdapter.OnFloatViewStateChangeListener() {
            @Override
            public void onFixed(int type) {
                mTabStrip.forceLayout();
                mToolbar.setTitleAlpha(1f);
            }

            @Override
            public void onMove(int top) {
                if (top >= mHeadHeight) {
                    mToolbar.setTitleAlpha(0f);
                }
            }

            @Override
            public void onHide() {
            }
        });
        // The adapter is set after both listeners are registered, so the first bind already
        // reaches the pager and float callbacks.
        mLinkageView.getOutRecyclerView().setAdapter(mOuterAdapter);
    }

    /**
     * Builds one tab per presenter entry, titled by that entry's bookName, and installs them in
     * the pager. It returns early, leaving mIsViewPagerInit false, when the presenter or its tab
     * list is null.
     */
    private void initViewPager(LinkageViewPager viewPager) {
        if (mPresenter == null) {
            return;
        }
        List<NoteDetailData> widgetList = ((NoteDetailPresenter) mPresenter).getTabs();
        if (widgetList == null) {
            return;
        }
        // A fresh list replaces any previous tabs, so index i here always matches index i of the
        // presenter list at build time.
        mTabs = new ArrayList<>();
        for (int index = 0; index < widgetList.size(); index++) {
            String name = widgetList.get(index).bookName;
            mTabs.add(createTab(name));
        }
        viewPager.setAdapter(new RecyclerViewPagerAdapter(mTabs));

        // An offscreen limit equal to the tab count keeps every page alive, so all tab lists exist
        // when state is saved or restored.
        viewPager.setOffscreenPageLimit(mTabs.size());
        // The strip is attached only while visible; initTabStrip hides it, and onLoadSuccess shows
        // it.
        if (mTabStrip != null && mTabStrip.getVisibility() == View.VISIBLE) {
            mTabStrip.setViewPager(viewPager);
        }
        viewPager.setCurrentItem(-1);

        mIsViewPagerInit = true;
    }

    /**
     * Each tab gets its own ViewHolderAdapter and a load-more listener that does nothing, so tabs
     * never page further. bindViewPagerData later reads the tab list's adapter as a
     * HeaderAndFooterAdapter around this one.
     */
    private LinkageRecyclerViewPagerTab createTab(String name) {
        LinkageRecyclerViewPagerTab tab = new LinkageRecyclerViewPagerTab(getActivity(), name);
        tab.setRecyclerViewLoadListener(new LinkageInnerRecyclerView.OnLoadListener() {
            @Override
            public void loadMore() {
            }
        });
        ViewHolderAdapter adapter = new ViewHolderAdapter<CRestoreRsp>(getActivity(), mPresenter);
        tab.setRecyclerViewAdapter(getActivity(), adapter, false);
        return tab;
    }

    /**
     * Fills tab i from presenter entry i. The presenter list must not be longer than mTabs, or get
     * throws. With three entries, tab 0 gets comments, tab 1 gets comments and becomes
     * mNoteAdapter, and tab 2 gets bookmarks.
     */
    private void bindViewPagerData(LinkageViewPager viewPager) {
        if (mPresenter == null) {
            return;
        }
        List<NoteDetailData> widgetList = ((NoteDetailPresenter) mPresenter).getTabs();
        if (widgetList == null) {
            return;
        }
        for (int index = 0; index < widgetList.size(); index++) {
            NoteDetailData widget = widgetList.get(index);
            LinkageRecyclerViewPagerTab tab = mTabs.get(index);
            HeaderAndFooterAdapter adapter = (HeaderAndFooterAdapter) tab.getRecyclerView().getAdapter();
            ViewHolderAdapter innerAdapter = (ViewHolderAdapter) adapter.getInnerAdapter();
            // The item listener is reinstalled on every bind, so its callbacks always see the
            // current adapter.
            setInnerItemListener(adapter);
            if (index == TAB_MARK) {
                innerAdapter.setData(widget.bookmarks);
            } else {
                if (index == TAB_NOTE) {
                    mNoteAdapter = adapter;
                }
                innerAdapter.setData(widget.comments);
            }
            tab.setEmptyIcon(widget.noteType);
            tab.setEmptyTips(widget.author);
            adapter.notifyDataSetChanged();
            // Reports loading end with request type 1, passing 2 when the tab's list is empty and
            // 1 otherwise.
            if (innerAdapter.getItemCount() == 0) {
                onLoadingEnd(index, 1, 2);
            } else {
                onLoadingEnd(index, 1, 1);
            }
        }
    }

    /**
     * Creates the floating tab strip hidden. Clicking a tab other than the current one first stops
     * the outer list's scroll, so a running fling does not carry on while the page switches.
     */
    private void initTabStrip() {
        mTabStrip = new SlidingTabStrip(getActivity());
        mTabStrip.setDelegateTabClickListener(new SlidingTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int position) {
                if (mPresenter == null) {
                    return;
                }
                if ((position != mTabStrip.getViewPager().getCurrentItem()) && mLinkageView != null
                        && mLinkageView.getOutRecyclerView() != null) {
                    mLinkageView.getOutRecyclerView().stopScroll();
                }
                if (mTabStrip != null && mTabStrip.getViewPager() != null) {
                    mTabStrip.getViewPager().setCurrentItem(position);
                }
            }

            @Override
            public void onEmptyDoubleClick() {

            }
        });
        mTabStrip.setVisibility(View.GONE);
    }

    public List<LinkageRecyclerViewPagerTab> getViewPagerTabs() {
        return mTabs;
    }

    /**
     * The null checks cover only a missing list or a null entry. Position must still be a valid
     * index, or get throws.
     */
    public LinkageInnerRecyclerView getInnerRecyclerView(int position) {
        if (mTabs == null || mTabs.get(position) == null) {
            return null;
        }
        return mTabs.get(position).getRecyclerView();
    }

    /**
     * Forwards to the tab at position; the same index rule as getInnerRecyclerView applies.
     */
    public void onLoadingStart(int position, int requestType) {
        if (mTabs == null || mTabs.get(position) == null) {
            return;
        }
        mTabs.get(position).onLoadingStart(requestType);
    }

    /**
     * Forwards request type and hasData unchanged to the tab's own onLoadingEnd.
     */
    public void onLoadingEnd(int position, int requestType, int hasData) {
        if (mTabs == null || mTabs.get(position) == null) {
            return;
        }
        mTabs.get(position).onLoadingEnd(requestType, hasData);
    }

    public void showEmpty(int position) {
        if (mTabs == null || mTabs.get(position) == null) {
            return;
        }
        mTabs.get(position).showEmptyView();
    }

    /**
     * The empty view shows loading until a result arrives, and clicking it retries the request.
     * initTabStrip must run before initLinkageView, because the linkage view and the outer adapter
     * take mTabStrip as their floating view.
     */
    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        mRefreshLayout.setOnRefreshListener(this);
        mEmptyView = view.findViewById(R.id.common_empty_view);
        mEmptyView.loading();
        mEmptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
            @Override
            public void onClick(View view) {
                mEmptyView.loading();
                mPresenter.requestRestore();
            }
        });
        initTabStrip();
        initLinkageView(view);
        // Lets the swipe layout track the linkage view when deciding whether a pull should
        // refresh.
        mRefreshLayout.setSwipeableChildren(mLinkageView);
        mHeadHeight = getResources().getDimensionPixelSize(R.dimen.note_detail_head_height)
                + getResources().getDimensionPixelSize(R.dimen.note_detail_head_divider_height);
    }

    /**
     * On an authorization result, success dismisses the export dialog and exports every presenter
     * tab with the book and author names, and failure shows a toast. The message counts as handled
     * even when the presenter or obj is null; other codes fall through to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case MSG_AUTHORIZE_RESULT:
                if (mPresenter != null && msg.obj != null) {
                    // Unboxing cast, so obj must be a Boolean.
                    boolean isAuthorized = (boolean) msg.obj;
                    if (isAuthorized) {
                        if (mExportDialog != null) {
                            mExportDialog.dismiss();
                        }
                        EvernoteExporter.exportGroups(((NoteDetailPresenter) mPresenter).getTabs(),
                                mPresenter.getBookName(), mPresenter.getAuthorName(), getActivity());
                    } else {
                        PluginRely.showToast(Util.getNetErrorOrShowText(R.string.authorize_failure));
                    }
                }
                result = true;
                break;
        }
        return result || super.handleMessage(msg);
    }

    /**
     * Adds or removes the audio play entry shown in the toolbar.
     *
     * @param isCurrent true removes the entry, false adds it
     */
    public void updatePlayEntry(boolean isCurrent) {
        if (mPlayTrendsView != null) {
            if (isCurrent) {
                PluginRely.removeViewAudioPlayEntry(mPlayTrendsView);
            } else {
                PluginRely.addViewAudioPlayEntry(mPlayTrendsView, this);
            }
        }
    }

    /**
     * Adds two right-aligned custom views to the toolbar: the export label with a 16dp right
     * margin and the play-trends view with an 8dp margin. The export label's text and visibility
     * are set later by updateExportView.
     */
    private void initToolbar() {
        int defaultMargin = Util.dipToPixel(getContext(), 8);
        int bottomMargin = Util.dipToPixel(getContext(), 16);
        mExportView = new TextView(getActivity());
        mExportView.setTextSize(14);
        mExportView.setTextColor(getResources().getColor(R.color.default_circle_indicator_fill_color));
        mExportView.setGravity(Gravity.CENTER);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = bottomMargin;
        params.gravity = Gravity.RIGHT;
        mToolbar.addCustomView(mExportView, params);
        mExportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept so that handleMessage can dismiss it after authorization
                // succeeds.
                mExportDialog = EvernoteExporter.showShareDialogForGroups(mPresenter.getTabs(),
                        mPresenter.getBookName(), mPresenter.getAuthorName(),
                        getActivity());
            }
        });

        mPlayTrendsView = new PlayTrendsView(getActivity());

        params = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        params.rightMargin = defaultMargin;
        mToolbar.addCustomView(mPlayTrendsView, params);

        // Adds the play entry, which onDestroy removes.
        updatePlayEntry(false);
    }

    /**
     * Pull-to-refresh reloads the same data as the first request; onLoadFail stops the spinner on
     * failure.
     */
    @Override
    public void onRefresh() {
        if (mPresenter != null) {
            mPresenter.requestRestore();
        }
    }

    public boolean isRefreshing() {
        if (mRefreshLayout == null) {
            return false;
        }
        return mRefreshLayout.isRefreshing();
    }

    public void stopRefresh() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Requires initView to have run, since mLinkageView is dereferenced without a check.
     */
    public boolean canNestedScroll() {
        return mLinkageView.getOutRecyclerView().canNestedScroll();
    }

    /**
     * Wraps the response in a one-item list for the outer adapter, after replacing its author with
     * the presenter's author name. The title is set but kept invisible until the float view is
     * fixed. It then syncs tab titles, removes the outer list's scroll listeners, shows the strip
     * and sizes the export label by the highlight count.
     */
    public void onLoadSuccess(CRestoreRsp rsp) {
        if (mPresenter == null) {
            return;
        }
        mEmptyView.loadSuccess();
        mToolbar.setTitle(rsp.mBookName);
        mToolbar.setTitleAlpha(0f);
        List<CRestoreRsp> widgets = new ArrayList<>();

        rsp.mAuthor = mPresenter.getAuthorName();

        widgets.add(rsp);

        if (mOuterAdapter != null) {
            ((ViewHolderAdapter) mOuterAdapter.getInnerAdapter()).setData(widgets);
            mOuterAdapter.setHasSetData(true);
            mOuterAdapter.notifyDataSetChanged();
        }
        updateTabTitles();
        mLinkageView.getOutRecyclerView().clearOnScrollListeners();
        if (rsp != null && widgets.size() > 0) {
            mTabStrip.setVisibility(View.VISIBLE);
        }
        // The count is 0 when there is no highlight list, which hides the export label.
        int noteCount = (rsp != null && rsp.mHighLightArrayList != null) ? rsp.mHighLightArrayList.size() : 0;
        updateExportView(noteCount);
    }

    /**
     * The error view appears only when no data was ever restored, so a failed refresh keeps the
     * earlier content and just stops the spinner.
     */
    public void onLoadFail() {
        if (mPresenter != null && mPresenter.restoreData == null) {
            mEmptyView.loadError();
        }
        stopRefresh();
    }

    /**
     * A count of 5 sets the label to the export string formatted with 5 and shows it; a count of 0
     * hides it.
     */
    public void updateExportView(int noteCount) {
        if (noteCount == 0) {
            mExportView.setVisibility(View.GONE);
        } else {
            mExportView.setText(getResources().getString(R.string.tips_export_note, noteCount));
            mExportView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index is not used; the whole strip's titles are refreshed and a layout is requested.
     */
    public void updateTabTitle(int index) {
        if (mTabStrip != null && mTabStrip != null && mTabStrip.getVisibility() == View.VISIBLE) {
            mTabStrip.updateTitle();
        }
        mTabStrip.requestLayout();
    }

    /**
     * Renames only tabs whose title differs from the presenter entry's bookName. Presenter entries
     * beyond the current tab count are ignored.
     */
    public void updateTabTitles() {
        if (mPresenter == null || mTabs == null) {
            return;
        }
        List<NoteDetailData> widgets = ((NoteDetailPresenter) mPresenter).getTabs();
        if (widgets == null) {
            return;
        }
        int tabCount = mTabs.size();
        for (int index = 0; index < widgets.size(); index++) {
            String title = widgets.get(index).bookName;
            if (index < tabCount) {
                if (!TextUtils.equals(mTabs.get(index).getPageTitle(), title)) {
                    setTabTitle(index, title);
                }
            }
        }
    }

    /**
     * Refreshes the visible page's list. The pager's current item must be a valid index into
     * mTabs.
     */
    private void notifyCurrentTab() {
        if (mViewPager == null || mTabs == null) {
            return;
        }
        int currentPos = mViewPager.getCurrentItem();
        mTabs.get(currentPos).getRecyclerView().getAdapter().notifyDataSetChanged();
    }

    /**
     * An out-of-range index or a null tab is ignored. Otherwise the strip's titles are refreshed
     * after the tab is renamed.
     */
    public void setTabTitle(int index, String title) {
        if (mTabs == null || mTabs.size() <= index) {
            return;
        }
        LinkageRecyclerViewPagerTab tab = mTabs.get(index);
        if (tab == null) {
            return;
        }
        tab.setPageTitle(title);
        mTabStrip.updateTitle();
    }

    /**
     * A click on the header item opens the book detail, using mBookUnique converted from a string
     * to an int.
     */
    private void setOuterItemListener(ViewHolderAdapter adapter) {
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(Object item, int position, int viewId) {
                if (item instanceof CRestoreRsp) {
                    Util.launchBookDetail(Util.convertStr2Int(((CRestoreRsp) item).mBookUnique));
                }
            }

            @Override
            public void onMoreClick(Object item, int position, int type, int viewID) {

            }
        });
    }

    /**
     * More-clicks open the operation dialog with flags in the order edit, reply, delete, copy,
     * share. A bookmark allows delete only. A note allows edit only when it is not open, plus
     * delete, copy and share. Any other IdeaNote allows delete, copy and share.
     */
    private void setInnerItemListener(HeaderAndFooterAdapter adapter) {
        ViewHolderAdapter innerAdapter = (ViewHolderAdapter) adapter.getInnerAdapter();
        innerAdapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onMoreClick(Object item, int position, int type, int viewID) {
                if (item instanceof BookMark) {
                    showOperationDialog(adapter, item, position, false, false, true, false, false);
                } else if (item instanceof IdeaNote) {
                    if (((IdeaNote) item).isNote()) {
                        showOperationDialog(adapter, item, position, !((IdeaNote) item).isOpen(), false, true, true, true);
                    } else {
                        showOperationDialog(adapter, item, position, false, false, true, true, true);
                    }
                }
            }

            @Override
            public void onItemClick(Object item, int position, int viewID) {
                if (mPresenter == null) {
                    return;
                }
                int bookId = mPresenter.getBookId();
                if (item instanceof CRestoreRsp) {
                    Util.launchBookDetail(bookId);
                } else if (item instanceof BookMark) {
                    mPresenter.openBook(bookId, ((BookMark) item).mPositon, false);
                } else if (item instanceof IdeaNote) {
                    if (((IdeaNote) item).isNote()) {
                        // The edit target is stored before launch, so an update result from the
                        // detail page can write into this object and refresh this row.
                        mEditHighLight = (IdeaNote) item;
                        mEditPosition = position;
                        Bundle args = new Bundle();
                        args.putInt("originPosition", position);
                        args.putBoolean("noteFromReadingPage", false);
                        // The item must actually be a BookHighLight, or this cast throws. Its
                        // bookId is set so the detail page receives it.
                        IdeaNote highLight = (BookHighLight) item;
                        highLight.bookId = mPresenter.getBookId();
                        args.putSerializable("detailData", highLight);
                        NoteShareInfo shareData = new NoteShareInfo();
                        shareData.bookId = mPresenter.getBookId() + "";
                        // restoreData is dereferenced here, so it must already be loaded.
                        shareData.bookName = mPresenter.restoreData.mBookName;
                        shareData.author = mPresenter.getAuthorName();
                        shareData.bookType = 24;
                        args.putParcelable("shareData", shareData);
                        args.putBoolean(CONSTANT.INTENT_EXTRA_SHOW_RESTORED_VIEW, true);
                        PluginRely.startActivityOrFragmentForResult(getActivity(), PluginUtil.makePageUrl("NoteDetailFragment"),
                                args, 0x2118, false);
                    } else {
                        mPresenter.openBook(bookId, ((IdeaNote) item).positionS, true);
                    }
                }
            }
        });
    }

    /**
     * Builds the operation dialog through a chain in which each show call takes a visibility flag
     * and an action; reply always gets a null action. Delete sends notes through a confirmation
     * dialog first, while bookmarks and other highlights are deleted at once. Copy puts the remark
     * on the clipboard for notes and the summary for others.
     */
    private void showOperationDialog(final HeaderAndFooterAdapter adapter, final Object item, final int position, boolean canEdit, boolean canReply,
                    boolean canDel, boolean canCopy, boolean canShare) {
        final UGCOperationDialog multi = new UGCOperationDialog(getActivity());
        multi.showEdit(canEdit, new Runnable() {
            @Override
            public void run() {
                if (item instanceof IdeaNote) {
                    editNote((IdeaNote) item, position);
                }
            }
        }).showReply(canReply, null).showDelete(canDel, new Runnable() {
            @Override
            public void run() {
                if (item instanceof BookMark) {
                    deleteBookMark(adapter, (BookMark) item, position);
                } else if (item instanceof IdeaNote) {
                    if (((IdeaNote) item).isNote()) {
                        showDeleteNoteDialog(adapter, (IdeaNote) item, position);
                    } else {
                        deleteNote(adapter, (IdeaNote) item, position);
                    }
                }
            }
        }).showCopy(canCopy, new Runnable() {
            @Override
            public void run() {
                if (item instanceof IdeaNote) {
                    IdeaNote nodeItem = (IdeaNote) item;
                    Util.setClipTxt(nodeItem.isNote() ? nodeItem.remark : nodeItem.summary);
                    PluginRely.showToast(R.string.content_copy);
                }
            }
        }).showShare(canShare, new Runnable() {
            @Override
            public void run() {
                if (item instanceof IdeaNote) {
                    shareNote((IdeaNote) item);
                }
            }
        }).show();
    }

    /**
     * Does nothing until data has been restored. Otherwise it sets the note's bookId from the
     * presenter before passing it, with the book and author names, to the share helper.
     */
    private void shareNote(IdeaNote note) {
        if (mPresenter == null || mPresenter.restoreData == null) {
            return;
        }
        note.bookId = mPresenter.getBookId();
        ShareNoteHelper.shareNoteImage(mPresenter.getBookId(), 24, mPresenter.restoreData.mBookName, mPresenter.getAuthorName(), note, getEventPageUrl());
    }

    /**
     * Only footer event type 11 deletes the note; any other event type does nothing.
     */
    private void showDeleteNoteDialog(final HeaderAndFooterAdapter adapter, final IdeaNote item, final int position) {
        APP.showDialog(APP.getString(R.string.tips_confirm_delete_note), R.array.alert_btn_delete
                , new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int type, Object data) {
                        if (type == 11) {
                            deleteNote(adapter, item, position);
                        }
                    }
                }, null);
    }

    /**
     * The network is checked before the login prompt, so an offline user is not asked to log in.
     * A successful delete sets the changed flag sent back in onDestroy.
     */
    private void deleteNote(final HeaderAndFooterAdapter adapter, final IdeaNote item, final int position) {
        if (mPresenter == null) {
            return;
        }
        if (PluginRely.isNetInvalid()) {
            PluginRely.showToast(getResources().getString(R.string.network_general_error));
            return;
        }
        PluginRely.doWithCheckLogin(PluginRely.getCurrActivity(), new Runnable() {
            @Override
            public void run() {
                // The presenter's result is OR-ed in, so a failed delete never clears a change
                // recorded earlier.
                mIsChanged |= mPresenter.deleteNote(adapter, item, position);
            }
        });
    }

    /**
     * Unlike deleteNote, this also needs an attached view and has no login check. It deletes
     * directly once the network check passes.
     */
    private void deleteBookMark(HeaderAndFooterAdapter adapter, BookMark item, int position) {
        if (mPresenter == null || !mPresenter.isViewAttached()) {
            return;
        }
        if (PluginRely.isNetInvalid()) {
            PluginRely.showToast(getResources().getString(R.string.network_general_error));
            return;
        }
        mIsChanged |= mPresenter.deleteBookMark(adapter, item, position);
    }

    /**
     * The edit target is stored before the null check, so a null item clears it and makes later
     * updates no-ops. When the read config's mLanguage is set and the summary is non-empty, the
     * summary is converted with convertStrFanJian. The publisher opens with request code 8465,
     * which handleResult matches.
     */
    private void editNote(IdeaNote item, int position) {
        mEditHighLight = item;
        mEditPosition = position;
        if (item == null) {
            return;
        }
        String rawContent = item.summary;
        String content = (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(rawContent)) ?
                core.convertStrFanJian(rawContent, 1) : rawContent;

        PluginRely.jumpPublisherAnnotation(String.valueOf(mEditHighLight.id), mEditHighLight.getRemark(),
                content, false, 8465, true);
    }

    /**
     * Shared by the activity-result and fragment-result callbacks, so both routes behave the same.
     */
    private void handleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 8465:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The flag defaults to false, so a result without the extra counts as changed.
                    boolean tag = data.getBooleanExtra("publisherNoChange", false);
                    if (!tag) {
                        String remarkId = data.getStringExtra("publisherId");
                        String remarkHtml = data.getStringExtra("publisherContent");
                        boolean isNote = data.getBooleanExtra("isPublicNote", false);
                        // The public flag is honored only outside limited mode, and the change is
                        // pushed to the server.
                        updateNote(remarkId, remarkHtml, !ModeUtil.isLimitedMode() && isNote, true);
                    }
                }
                break;
            case 0x2118:
                // Result code 8473 asks for a delete through the note tab's adapter, at the
                // position the detail page was opened with.
                if (resultCode == 8473 && data != null) {
                    IdeaNote item = (IdeaNote) data.getSerializableExtra("detailData");
                    int originPosition = data.getIntExtra("originPosition", -1);
                    // Only a non-negative origin position deletes. A missing extra reads as -1 and
                    // is ignored.
                    if (originPosition >= 0 && item != null) {
                        deleteNote(mNoteAdapter, item, originPosition);
                    }
                } else if (resultCode == 8481) {
                    IdeaNote resultNotes = (IdeaNote) data.getSerializableExtra("detailData");
                    int originPosition = data.getIntExtra("originPosition", -1);
                    updateNote(String.valueOf(resultNotes.id), resultNotes.remark, resultNotes.isOpen, false);
                }
                break;
        }
    }

    /**
     * Writes the new remark, its emoticon-only plain format ("" when the HTML is empty), the open
     * flag and a notesType of 3 when open or 2 otherwise into mEditHighLight in place. It then
     * optionally pushes the change through the presenter. mTabs must hold the note tab when this
     * runs.
     */
    public void updateNote(String remarkId, String remarkHtml, boolean isUploadOpen, boolean needServerChange) {
        if (mEditHighLight == null || mPresenter == null) {
            return;
        }
        mEditHighLight.remark = remarkHtml;
        mEditHighLight.remarkSimpleFormat = TextUtil.isEmpty(remarkHtml) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(remarkHtml);
        mEditHighLight.notesType = isUploadOpen ? 3 : 2;
        mEditHighLight.isOpen = isUploadOpen;

        if (needServerChange) {
            mPresenter.updateHighLight(mEditHighLight);
        }
        // Change the item of the corresponding note
        mTabs.get(TAB_NOTE).getRecyclerView().getAdapter().notifyItemChanged(mEditPosition);
    }
}
