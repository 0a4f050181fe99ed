/*
 * Builds a page where a header list scrolls above a floating tab strip and a pager with one inner
 * list per tab. The outer list and the per-tab lists are linked, so the strip sticks once it is
 * scrolled up. onViewCreated sets up the empty view, the floating layer holding the strip, and the
 * outer adapter. The outer adapter then calls back when it creates or binds its pager holder, and
 * that callback builds one tab per entry of the presenter's tab info. Page and tab results are fed
 * in through handlePageLoadSuccess, handleTabLoadSuccess and the loading callbacks.
 * mViewPagerTabs, mTabAdapters and the presenter's tab info share the same index, and tab results
 * are ignored until the pager has been built.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.RecyclerViewPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BaseMultiTabPresenter;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.CommonEmptyView;
import com.torbedor.iReader.ui.view.widget.linkageView.BaseLinkageAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.HeaderAndFooterAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.IHolderBean;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageInnerRecyclerView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageOutRecyclerViewAdapter;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageRecyclerViewPagerTab;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageTabInfo;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageView;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the root view, empty view, linkage view, header adapter and per-tab adapters.
 * The base class listens for the outer adapter's float-state changes, tab clicks from the strip
 * and page changes from the pager.
 */
@Keep
@VersionCode(20410)
public abstract class BaseMultiTabFragment<P extends BaseMultiTabPresenter> extends BaseFragment<P> implements LinkageOutRecyclerViewAdapter.OnFloatViewStateChangeListener, SlidingCenterTabStrip.DelegateTabClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Obtained from getLinkageView in initLinkageView; its outer recycler view hosts mAdapter.
	 */
	public LinkageView                    mLinkageView;
	/**
	 * Outer adapter that wraps the header adapter and creates and binds the pager holder.
	 */
	public LinkageOutRecyclerViewAdapter  mAdapter;
	/**
	 * One tab per entry of the presenter's tab info, rebuilt by initViewPager; null until the
	 * pager holder is first created or bound.
	 */
	public List<LinkageRecyclerViewPagerTab> mViewPagerTabs;
	/**
	 * Pager last bound by the outer adapter; null before the first bind.
	 */
	public ViewPager                         mViewPager;
	/**
	 * Vertical container holding the tab strip and the optional divider, handed as the floating
	 * view to both the linkage view and mAdapter.
	 */
	public LinearLayout                      mLayerFloat;
	public SlidingCenterTabStrip mTab;
	/**
	 * Set by onFixed and cleared by onMove, so onMove acts only on the change from stuck to
	 * moving.
	 */
	public boolean               mIsTabStick        = false;
	/**
	 * Set at the end of initViewPager; once true, a bind no longer rebuilds the tabs and tab load
	 * callbacks stop being ignored.
	 */
	public boolean               mHasInitViewPager;
	public CommonEmptyView       mCommonEmptyView;
	/**
	 * Wrapper adapter of each tab's recycler view, keyed by tab position and filled in getTab.
	 */
	public Map<Integer, HeaderAndFooterAdapter> mTabAdapters;
	public View mViewTabDivider;        // Divider
	/*==========================child should rewrite=====================*/

	@NonNull
	public abstract CommonEmptyView getCommonEmptyView();

	/**
	 * Wrapped by mAdapter as the outer list's header rows; handlePageLoadSuccess casts the inner
	 * adapter back to BaseLinkageAdapter to set its data.
	 */
	public abstract BaseLinkageAdapter getHeaderAdapter();

	/**
	 * Must return a view containing the views that getCommonEmptyView and getLinkageView return,
	 * since initView looks them up right after creation.
	 */
	public abstract View onCreateViewInner(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Not invoked anywhere in this base class.
	 */
	public abstract void onPageLoadSuccess(Object object);

	@NonNull
	public abstract LinkageView getLinkageView();

	/**
	 * Called once per tab while the pager is built; the tab wraps the returned adapter, and that
	 * HeaderAndFooterAdapter wrapper is stored in mTabAdapters.
	 */
	public abstract BaseLinkageAdapter getTabAdapter(int position);

	/**
	 * Passed to each tab's constructor when it is built; the default leaves pull-to-refresh off.
	 */
	public boolean enableTabRefresh(int position) {
		return false;
	}

	/**
	 * Passed to mAdapter.setFloatView as the fix offset.
	 */
	public int getFloatViewFixOffset() {
		return 0;
	}

	public boolean isNightMode() {
		return false;
	}

	public boolean needTabDivider() {
		return false;
	}

	/**
	 * Matches the layout built in initTabView: the strip uses the title bar height, and the
	 * divider adds its own height only when needTabDivider is true.
	 */
	public int getFloatViewHeight() {
		return PluginRely.getDimen(R.dimen.general_titlebar_height) + (needTabDivider() ? PluginRely.getDimen(R.dimen.common_divider_height): 0);
	}

	/**
	 * Consulted by refreshTabDataIfNeeded: when true, a tab with no cached data shows its empty
	 * view.
	 */
	@VersionCode(20500)
	public boolean autoCheckEmpty() {
		return true;
	}

	/**
	 * Both onActivityResult and onFragmentResult route here after calling super.
	 */
	public void handleResult(int requestCode, int resultCode, Intent data) {
		// child class handles onActivityResult/onFragmentResult here
	}

	/*==========================fragment lifecycle=====================*/

	@CallSuper
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Subclasses build their view in onCreateViewInner rather than overriding this method.
		return onCreateViewInner(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView must run first, because onPageRefresh uses mCommonEmptyView.
		initView();
		// A fresh creation loads the page; a recreation hands the saved state to the presenter
		// instead of reloading.
		if(savedInstanceState == null) {
			onPageRefresh();
		} else {
			mPresenter.onRestoreView(savedInstanceState);
		}
	}

	/**
	 * Restores the outer and per-tab scroll positions under the same keys that onSaveInstanceState
	 * writes. The work is posted to the linkage view, so it runs later on the UI thread rather
	 * than inside this call.
	 */
	public void onViewRestored(@Nullable final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null) {
			mLinkageView.post(new Runnable() {
				@Override
				public void run() {
					restorePosition(savedInstanceState, mLinkageView.getOutRecyclerView(), "outerScrollY", "outerPosition");
					final List<LinkageTabInfo<?>> tabsInfo = mPresenter.getTabsInfo();
					if(tabsInfo == null || tabsInfo.size() == 0) {
						return;
					}
					// Tabs are restored only when they exist and cover every tab info entry, which
					// is the same rule the save path uses.
					if(mViewPagerTabs == null || mViewPagerTabs.size() < tabsInfo.size()) {
						return;
					}
					for (int i = 0; i < tabsInfo.size(); i++) {
						restorePosition(savedInstanceState, mViewPagerTabs.get(i).getRecyclerView(), "tabScrollY" + i, "tabPosition" + i);
					}
					// getInt returns 0 for a missing key, so the pager falls back to the first
					// tab.
					int curPosition = savedInstanceState.getInt("curTab");
					mViewPager.setCurrentItem(curPosition, false);
					// Restores the flag that isTabFixed reads.
					mLinkageView.getOutRecyclerView().setCanNestedScroll(savedInstanceState.getBoolean("canNestScroll"));
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null pager means it was never bound, so only the superclass state is saved.
		if(mViewPager == null) {
			return;
		}
		savePosition(outState, mLinkageView.getOutRecyclerView(), "outerScrollY", "outerPosition");
		outState.putBoolean("canNestScroll", mLinkageView.getOutRecyclerView().canNestedScroll());
		outState.putInt("curTab", mViewPager.getCurrentItem());
		final List<LinkageTabInfo<?>> tabsInfo = mPresenter.getTabsInfo();
		if(tabsInfo == null || tabsInfo.size() == 0) {
			return;
		}
		// Tab positions are saved only when mViewPagerTabs holds at least as many entries as
		// tabsInfo; the index comes from tabsInfo, not from mViewPagerTabs.
		if(mViewPagerTabs == null || mViewPagerTabs.size() < tabsInfo.size()) {
			return;
		}
		for (int i = 0; i < tabsInfo.size(); i++) {
			savePosition(outState, mViewPagerTabs.get(i).getRecyclerView(), "tabScrollY" + i, "tabPosition" + i);
		}
	}

	/**
	 * Missing keys read as 0, which scrolls item 0 to offset 0. Nothing is scrolled once the
	 * presenter is detached.
	 */
	public void restorePosition(Bundle savedInstanceState, RecyclerView recyclerView, String scrollY, String itemPosition) {
		int outerScrollY = savedInstanceState.getInt(scrollY);
		int outerPosition = savedInstanceState.getInt(itemPosition);
		if(mPresenter == null || !mPresenter.isViewAttached()) {
			return;
		}
		getLinearLayoutManager(recyclerView).scrollToPositionWithOffset(outerPosition, outerScrollY);
	}

	/**
	 * Records the last visible item and its top in pixels. For example, item 7 with top -30 is
	 * saved as 7 and -30, and restorePosition then scrolls item 7 to offset -30.
	 */
	public void savePosition(Bundle savedInstanceState, RecyclerView recyclerView, String scrollY, String itemPosition) {
		int lastVisibleItem = getLinearLayoutManager(recyclerView).findLastVisibleItemPosition();
		View v = getLinearLayoutManager(recyclerView).findViewByPosition(lastVisibleItem);
		savedInstanceState.putInt(scrollY, v != null ? v.getTop() : 0);
		savedInstanceState.putInt(itemPosition, lastVisibleItem);
	}

	/**
	 * Casts without a check, so the recycler view must use a LinearLayoutManager or a
	 * ClassCastException is thrown.
	 */
	public LinearLayoutManager getLinearLayoutManager(RecyclerView recyclerView) {
		return (LinearLayoutManager) recyclerView.getLayoutManager();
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
	public void onHide() {

	}

	/*==========================initView=====================*/
	private void initView() {
		// Night and day differ only in loading style and in the background color of the empty view
		// and its error, empty and loading parts.
		mCommonEmptyView = getCommonEmptyView();
		if(isNightMode()) {
			mCommonEmptyView.setLoadingStyle(2);
			mCommonEmptyView.mErrorView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
			mCommonEmptyView.mEmptyView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
			mCommonEmptyView.setLoadingBackgroundColor(getResources().getColor(R.color.nightReadLayout));
			mCommonEmptyView.setBackgroundColor(getResources().getColor(R.color.nightReadLayout));
		} else {
			mCommonEmptyView.setLoadingStyle(1);
			mCommonEmptyView.mErrorView.setBackgroundColor(getResources().getColor(R.color.white));
			mCommonEmptyView.mEmptyView.setBackgroundColor(getResources().getColor(R.color.white));
			mCommonEmptyView.setLoadingBackgroundColor(getResources().getColor(R.color.white));
			mCommonEmptyView.setBackgroundColor(getResources().getColor(R.color.white));
		}
		// Tapping the empty view reloads the whole page, for example after an error.
		mCommonEmptyView.setOnViewClickListener(new CommonEmptyView.OnViewClickListener() {
			@Override
			public void onClick(View view) {
				onPageRefresh();
			}
		});

		// The tab layer must exist first, because initLinkageView hands mLayerFloat to the linkage
		// view and the adapter.
		initTabView();
		initLinkageView();
	}

	private void initTabView() {
		mLayerFloat = new LinearLayout(getActivity());
		mLayerFloat.setOrientation(LinearLayout.VERTICAL);
		mTab =  new SlidingCenterTabStrip(getActivity());
		// The strip's height equals the title bar height, which keeps it consistent with
		// getFloatViewHeight.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.general_titlebar_height));
		params.leftMargin = Util.dipToPixel(4);
		mLayerFloat.addView(mTab, params);
		if(needTabDivider()) {
			mViewTabDivider = new View(getActivity());
			mViewTabDivider.setBackgroundColor(PluginRely.getColor(R.color.common_divider));
			mViewTabDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PluginRely.getDimen(R.dimen.common_divider_height)));
			mLayerFloat.addView(mViewTabDivider);
		}

		mTab.useDefaultConfig();

		final boolean isNightMode = isNightMode();
		if(isNightMode) {
			mTab.applyNightTheme();
			mLayerFloat.setBackgroundColor(PluginRely.getColor(R.color.common_bg_night));
		} else {
			mTab.applyDayTheme();
			mLayerFloat.setBackgroundColor(PluginRely.getColor(R.color.common_bg));
		}
		mTab.setDelegateTabClickListener(this);
		mTab.setDelegatePageListener(this);
		// Stays hidden until handlePageLoadSuccess; while hidden, initViewPager does not attach it
		// to the pager, and updateTabTitle attaches it later.
		mTab.setVisibility(View.GONE);
	}

	private void initLinkageView() {

		mLinkageView = getLinkageView();
		mLinkageView.setFloatView(mLayerFloat, getFloatViewHeight() + 1);
		mAdapter = new LinkageOutRecyclerViewAdapter(getActivity(), mLinkageView.getOutRecyclerView(), getHeaderAdapter());
		// Create always rebuilds the tabs. Bind stores mViewPager, rebuilds only when the tabs are
		// not yet built, then runs the overridable hook.
		mAdapter.setViewPagerHolderListener(new LinkageOutRecyclerViewAdapter.IViewPagerHolderListener() {
			@Override
			public void onViewPagerHolderBind(LinkageViewPager linkageViewPager) {
				mViewPager = linkageViewPager;
				if(!mHasInitViewPager) {
					initViewPager(linkageViewPager);
				}
				BaseMultiTabFragment.this.onViewPagerHolderBind(linkageViewPager);
			}

			@Override
			public void onViewPagerHolderUnbind() {

			}

			@Override
			public void onViewPagerHolderCreate(LinkageViewPager linkageViewPager) {
				initViewPager(linkageViewPager);
			}
		});

		mAdapter.setFloatView(mLayerFloat, getFloatViewHeight(), getFloatViewFixOffset());
		mAdapter.setOnFloatViewStateChangeListener(this);
		// The adapter is attached only after its pager listener and float view are configured.
		mLinkageView.getOutRecyclerView().setAdapter(mAdapter);
	}

	@CallSuper
	public void onViewPagerHolderBind(LinkageViewPager linkageViewPager) {
		if(mTabAdapters != null && mTabAdapters.size() > 0) {
			linkageViewPager.post(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < mTabAdapters.size(); i++) {
						notifyTabDataChanged(i);
					}
				}
			});
		}
	}

	// call this when tab adapter data set changed
	public void notifyTabDataChanged(int position) {
		if(mTabAdapters == null) {
			return;
		}
		final HeaderAndFooterAdapter tabHeaderAndFooterAdapter = mTabAdapters.get(position);
		if (tabHeaderAndFooterAdapter != null) {
			tabHeaderAndFooterAdapter.notifyDataSetChanged();
		}
	}

	public List<LinkageRecyclerViewPagerTab> getViewPagerTabs() {
		return mViewPagerTabs;
	}

	/**
	 * True when the outer recycler view reports that it can nest-scroll; this is the same flag
	 * saved as canNestScroll.
	 */
	public boolean isTabFixed() {
		return mLinkageView.getOutRecyclerView().canNestedScroll();
	}

	@VersionCode(20500)
	public void refreshTabDataIfNeeded() {
		final List<LinkageTabInfo<?>> tabsInfo = mPresenter.getTabsInfo();
		if(tabsInfo == null || tabsInfo.size() == 0) {
			return;
		}
		mLinkageView.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < tabsInfo.size(); i++) {
					final LinkageTabInfo<?> tabInfo = tabsInfo.get(i);
					if(tabInfo == null || tabInfo.mPage == null) {
						continue;
					}
					if(tabInfo.mData != null && tabInfo.mData.size() > 0) {
						boolean hasMore = tabInfo.mPage.hasMore();
						handleTabLoadSuccess(i, (List) tabInfo.mData, false, hasMore);
						onLoadingEnd(i, 1, hasMore ? 0 : 1);
					} else {
						if(autoCheckEmpty()) {
							showTabEmptyView(i);
						}
					}
				}
			}
		});
	}

	/**
	 * Refreshes only the current tab's adapter; does nothing before the pager and tabs exist.
	 */
	public void refreshCurTab() {
		if(mViewPager == null || mViewPagerTabs == null) {
			return;
		}
		int curPosition = mViewPager.getCurrentItem();
		mViewPagerTabs.get(curPosition).getRecyclerView().getAdapter().notifyDataSetChanged();
	}

	@VersionCode(20500)
	public void onPageLoadEmpty() {
		mCommonEmptyView.loadSuccess(true);
	}

	/**
	 * Picks the night or day no-network image and tip color before showing the error view.
	 */
	public void onPageLoadFailed() {
		if(isNightMode()) {
			mCommonEmptyView.setErrorImage(R.drawable.empty_nonet_night);
			mCommonEmptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary_night));
		} else {
			mCommonEmptyView.setErrorImage(R.drawable.empty_nonet);
			mCommonEmptyView.mErrorView.setTipTextColor(getResources().getColor(R.color.common_text_tertiary));
		}
		mCommonEmptyView.loadError();
	}

	/**
	 * Shows the loading state, then asks the presenter to load from cache and then the network.
	 * This runs on first creation and when the empty view is tapped.
	 */
	public void onPageRefresh() {
		mCommonEmptyView.loading();
		mPresenter.onPageRefresh(NetProxy.CacheMode.CACHE_THEN_NET);
	}

	/**
	 * Out-of-range positions are ignored. After each title change the strip is re-attached to the
	 * pager and scrolled to the current item, so it picks up the new titles.
	 */
	public void updateTabTitle(int tabPos, String tabTitle, String subTitle) {
		if(mViewPagerTabs == null || mViewPagerTabs.size() <= tabPos) {
			return;
		}
		LinkageRecyclerViewPagerTab tab = mViewPagerTabs.get(tabPos);
		if(tab != null) {
			tab.setPageTitle(tabTitle);
			tab.setPageSubTitle(subTitle);
		}
		mTab.setViewPager(mViewPager);
		mTab.scrollToTab(mViewPager.getCurrentItem(), 0);
	}

	/**
	 * Pushes each tab info entry's title and subtitle to the tab at the same index.
	 */
	public void updateTabTitle() {
		if(mPresenter == null || mViewPagerTabs == null) {
			return;
		}
		List<LinkageTabInfo<?>> tabsInfo = mPresenter.getTabsInfo();
		if(tabsInfo == null) {
			return;
		}
		for (int i = 0; i < tabsInfo.size(); i++) {
			updateTabTitle(i, tabsInfo.get(i).mTabTitle, tabsInfo.get(i).mTabSubtitle);
		}
	}

	/*==========================initViewPager=====================*/
	private void initViewPager(LinkageViewPager linkageViewPager) {
		if(mPresenter == null) {
			return;
		}
		List<LinkageTabInfo<?>> tabsInfo = mPresenter.getTabsInfo();
		if(tabsInfo == null) {
			return;
		}
		mViewPagerTabs = new ArrayList<>();
		for (int i = 0; i < tabsInfo.size(); i++) {
			LinkageRecyclerViewPagerTab tab = getTab(tabsInfo.get(i), i);
			mViewPagerTabs.add(tab);
		}
		linkageViewPager.setAdapter(new RecyclerViewPagerAdapter(mViewPagerTabs));
		linkageViewPager.setOffscreenPageLimit(mViewPagerTabs.size());
		// The strip is bound here only when already visible; otherwise updateTabTitle binds it
		// after the page loads.
		if(mTab != null && mTab.getVisibility() == View.VISIBLE) {
			mTab.setViewPager(linkageViewPager);
		}
		linkageViewPager.setCurrentItem(0);
		mHasInitViewPager = true;
	}

	/**
	 * Load-more and pull-to-refresh go to the presenter using the captured position. The wrapper
	 * adapter is stored under that position, replacing any earlier entry.
	 */
	private LinkageRecyclerViewPagerTab getTab(LinkageTabInfo<?> tabInfo, final int position) {
		LinkageRecyclerViewPagerTab tab = new LinkageRecyclerViewPagerTab(getActivity(), tabInfo.mTabTitle, enableTabRefresh(position));
		tab.setNoMoreTip(tabInfo.mNoMoreTip);
		tab.setEmptyIcon(tabInfo.mEmptyIcon);
		tab.setEmptyTips(tabInfo.mEmptyTips);
		if(isNightMode()) {
			tab.setEmptyTipColor(getResources().getColor(R.color.common_text_tertiary_night));
		} else {
			tab.setEmptyTipColor(getResources().getColor(R.color.common_text_tertiary));
		}
		tab.setRecyclerViewLoadListener(new LinkageInnerRecyclerView.OnLoadListener() {
			@Override
			public void loadMore() {
				onTabLoadMore(position);
			}
		});

		tab.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				onTabRefresh(position);
			}
		});

		tab.setRecyclerViewAdapter(getTabAdapter(position), getActivity(), isNightMode());
		if(mTabAdapters == null) {
			mTabAdapters = new HashMap<>();
		}
		mTabAdapters.put(position, (HeaderAndFooterAdapter) tab.getRecyclerView().getAdapter());
		return tab;
	}

	@CallSuper
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Asks the ancestors not to intercept touch events while the pager scrolls, so the outer
		// list does not take a horizontal swipe.
		if(mViewPager != null && mViewPager.getParent() != null) {
			mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int position) {

	}

	@CallSuper
	@Override
	public void onTabClick(int position) {
		// Stops any outer fling before switching tabs.
		if(mLinkageView != null && mLinkageView.getOutRecyclerView() != null) {
			mLinkageView.getOutRecyclerView().stopScroll();
		}
		// Animates only between neighboring tabs: moving from 0 to 1 (difference 1) scrolls
		// smoothly, while 0 to 3 (difference 3) jumps.
		mViewPager.setCurrentItem(position, Math.abs(mViewPager.getCurrentItem() - position) < 2);
	}

	@VersionCode(20500)
	private void scrollTabToTop(int position) {
		if(mViewPagerTabs == null || mViewPagerTabs.size() <= position || mViewPagerTabs.get(position) == null) {
			return;
		}
		LinkageInnerRecyclerView recyclerView = mViewPagerTabs.get(position).getRecyclerView();
		if(recyclerView != null) {
			recyclerView.stopScroll();
			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(0, 0);
		}
	}

	public LinkageInnerRecyclerView getInnerRecyclerView(int position) {
		if(mViewPagerTabs == null || mViewPagerTabs.get(position) == null) {
			return null;
		}
		return mViewPagerTabs.get(position).getRecyclerView();
	}

	/**
	 * Does nothing before the tabs are built.
	 */
	public void showTabEmptyView(int position) {
		if(mViewPagerTabs == null || mViewPagerTabs.get(position) == null) {
			return;
		}
		mViewPagerTabs.get(position).showEmptyView();
	}

	public void onTabLoadMore(int position) {
		if(mPresenter != null) {
			mPresenter.onTabLoadMore(position);
		}
	}

	public void onTabRefresh(int position) {
		if(mPresenter != null) {
			mPresenter.onTabRefresh(position);
		}
	}

	@CallSuper
	public void onTabLoadSuccess(int position, Object data, boolean isFirstPage, boolean hasMore) {
		if(!mHasInitViewPager) {
			return;
		}
		onLoadingEnd(position, 1, hasMore ? 0 : 1);
	}

	@VersionCode(20500)
	public void postTabLoadSuccess(final int position, final Object data, final boolean isFirstPage, final boolean hasMore) {
		mLinkageView.post(new Runnable() {
			@Override
			public void run() {
				onTabLoadSuccess(position, data, isFirstPage, hasMore);
			}
		});
	}

	@CallSuper
	public void onTabLoadError(int position, String errorMessage, int errorResId) {
		if(!mHasInitViewPager) {
			return;
		}
		onLoadingEnd(position, 1, 3);
	}

	@Override
	@CallSuper
	public void onFixed(int position) {
		mTab.forceLayout();
		mIsTabStick = true;
	}

	@CallSuper
	@Override
	public void onMove(int position) {
		if(mIsTabStick) {
			mLinkageView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollAllTabToTopExceptCur();
				}
			}, 1000);
		}
		mIsTabStick = false;
	}

	@VersionCode(20500)
	public void scrollAllTabToTopExceptCur() {
		if(mViewPagerTabs == null || mViewPagerTabs.size() <= 0) {
			return;
		}
		for (int i = 0; i < mViewPagerTabs.size(); i++) {
			if(i != mViewPager.getCurrentItem()) {
				scrollTabToTop(i);
			}
		}
	}

	/**
	 * Sets the header data, marks the adapter as having data, and shows the content. It then
	 * refreshes the titles, clears the outer scroll listeners, shows the strip and reapplies the
	 * cached tab data.
	 */
	public void handlePageLoadSuccess(List<? extends IHolderBean> list) {
		if(mAdapter != null) {
			((BaseLinkageAdapter) mAdapter.getInnerAdapter()).setData(list);
			mAdapter.setHasSetData(true);
			mAdapter.notifyDataSetChanged();
		}

		mCommonEmptyView.loadSuccess();
		updateTabTitle();

		mLinkageView.getOutRecyclerView().clearOnScrollListeners();
		// 每次页面刷新时，都会显示Tab
		mTab.setVisibility(View.VISIBLE);
		refreshTabDataIfNeeded();
	}

	/**
	 * Appends on load-more and replaces otherwise, then refreshes that tab's wrapper; an adapter
	 * must already be stored at the position.
	 */
	public void handleTabLoadSuccess(int position, List<? extends IHolderBean> data, boolean isLoadMore, boolean hasMore) {
		if(mTabAdapters == null) {
			return;
		}
		final BaseLinkageAdapter innerAdapter = (BaseLinkageAdapter) mTabAdapters.get(position).getInnerAdapter();
		if(isLoadMore) {
			innerAdapter.addData(data);
		} else {
			innerAdapter.setData(data);
		}
		notifyTabDataChanged(position);
	}

	/**
	 * Forwards the start of a load to the tab at the given position; does nothing before the tabs
	 * are built.
	 */
	public void onLoadingStart(int mFragmentPositionInViewPager, int what) {
		if(mViewPagerTabs == null || mViewPagerTabs.get(mFragmentPositionInViewPager) == null) {
			return;
		}
		mViewPagerTabs.get(mFragmentPositionInViewPager).onLoadingStart(what);
	}

	/**
	 * Forwards the end of a load and its state to the tab at the given position; does nothing
	 * before the tabs are built.
	 */
	public void onLoadingEnd(int fragmentPositionInViewPager, int what, int loadState) {
		if(mViewPagerTabs == null || mViewPagerTabs.get(fragmentPositionInViewPager) == null) {
			return;
		}
		mViewPagerTabs.get(fragmentPositionInViewPager).onLoadingEnd(what, loadState);
	}
}
