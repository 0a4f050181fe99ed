/*
 * Holds a vertical LinkageInnerRecyclerView with a LoadingView stacked above it, optionally with
 * both inside a ZYSwipeRefreshLayout that forwards pull-to-refresh to a listener set later. The
 * layout is chosen once, at construction, from useSwipeLayout. The show methods switch between
 * loading, empty, load-error and list states by toggling the visibility of the list and the
 * loading view. In those methods the list is hidden with INVISIBLE, so it keeps its layout.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.support.extend.swipeRefreshLayout.ZYSwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class LinkageInnerView extends FrameLayout {

    public SwipeRefreshLayout.OnRefreshListener refreshListener;
    public LinkageInnerRecyclerView mRecyclerView;
    public LoadingView mLoadingView;
    public ZYSwipeRefreshLayout mSwipeLayout;

    /**
     * Read only by initViews during construction, so changing it afterwards rebuilds nothing.
     */
    public boolean useSwipeLayout = false;

    public LinkageInnerView(@NonNull Context context) {
        this(context, null);
    }

    public LinkageInnerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkageInnerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * @param useSwipeLayout true 使用 SwipeLayout
     */
    @VersionCode(11400)
    public LinkageInnerView(@NonNull Context context, boolean useSwipeLayout) {
        super(context);
        // Assigned before initViews because that call reads the flag; the other constructors leave
        // it false.
        this.useSwipeLayout = useSwipeLayout;
        initViews(context);
    }

    private void initViews(Context context) {
        if (useSwipeLayout) {
            initSwipeRecyclerView(context);
        } else {
            initRecyclerViewOnly(context);
        }
    }

    private void initRecyclerViewOnly(Context context) {
        mRecyclerView = new LinkageInnerRecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Same scrolling setup as the swipe variant: no overscroll glow, no item animations and no
        // focus.
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setFocusable(false);

        mLoadingView = new LoadingView(context);
        // The loading area is 150dp tall and sits at the top of the frame rather than filling it.
        mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel(PluginRely.getAppContext(),
                        150)));
        // The mTvTips and mLine children stay hidden, and no show method makes them visible again.
        mLoadingView.mTvTips.setVisibility(GONE);
        mLoadingView.mLine.setVisibility(GONE);
        // Starts hidden until showRecyclerView, whereas the swipe variant uses INVISIBLE instead.
        mRecyclerView.setVisibility(GONE);

        addView(mRecyclerView);
        // Added after the list, so the loading view draws on top of it.
        addView(mLoadingView);

        // Sets the default empty icon, which setEmptyIcon can replace later.
        mLoadingView.setEmptyIcon(R.drawable.empty_nonet);
    }

    private void initSwipeRecyclerView(Context context) {
        mSwipeLayout = new ZYSwipeRefreshLayout(getContext());
        mSwipeLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
        // Forwards through the field so setOnRefreshListener can be called after construction.
        // While that field is null, a refresh does nothing.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
        });
        mSwipeLayout.setIsNestedWithLinkageView(true);
        mSwipeLayout.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mSwipeLayout.setEnabled(true);

        // The list and the loading view are stacked in one FrameLayout, which is the swipe
        // layout's only content child.
        FrameLayout container = new FrameLayout(context);
        mRecyclerView = new LinkageInnerRecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setFocusable(false);

        mLoadingView = new LoadingView(context);
        mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel(PluginRely.getAppContext(),
                        150)));
        mLoadingView.mTvTips.setVisibility(GONE);
        mLoadingView.mLine.setVisibility(GONE);
        mRecyclerView.setVisibility(INVISIBLE);

        container.addView(mRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mLoadingView);

        // The list answers canChildScrollUp with !isToTop(), so it reports that it can scroll up
        // unless its first item is at the top.
        mSwipeLayout.setOnChildScrollUpCallback(mRecyclerView);
        mSwipeLayout.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mSwipeLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingView.setEmptyIcon(R.drawable.empty_nonet);
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        super.offsetTopAndBottom(offset);

    }

    /**
     * These setters delegate to the loading view, so they work in either layout.
     */
    public void setEmptyIcon(int resId) {
        mLoadingView.setEmptyIcon(resId);
    }

    @VersionCode(11100)
    public void setEmptyTipColor(@ColorInt int color) {
        mLoadingView.setEmptyTipColor(color);
    }

    public void setEmptyTips(String msg) {
        mLoadingView.setEmptyTips(msg);
    }


    @VersionCode(11400)
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void showEmptyView() {
        // Shows the empty state with no click action, while the list keeps its layout as it is
        // hidden.
        mRecyclerView.setVisibility(INVISIBLE);
        mLoadingView.mLlEmptyView.setVisibility(VISIBLE);
        mLoadingView.setOnClickListener(null);
        mLoadingView.setVisibility(VISIBLE);
    }

    /**
     * The click listener is set on the whole loading view, so a tap anywhere in it runs the given
     * action.
     */
    public void showLoadError(String errTip, OnClickListener listener) {
        mRecyclerView.setVisibility(INVISIBLE);
        mLoadingView.setEmptyTips(errTip);
        mLoadingView.mLlEmptyView.setVisibility(VISIBLE);
        mLoadingView.setOnClickListener(listener);
        mLoadingView.setVisibility(VISIBLE);
    }

    public void showLoadingView() {
        mRecyclerView.setVisibility(INVISIBLE);
        // Hides the empty part so only the loading content shows, and drops any earlier retry
        // click.
        mLoadingView.mLlEmptyView.setVisibility(GONE);
        mLoadingView.setOnClickListener(null);
        mLoadingView.setVisibility(VISIBLE);
    }

    public void showRecyclerView() {
        // Hides the loading view and clears its click action before showing the list.
        mLoadingView.mLlEmptyView.setVisibility(VISIBLE);
        mLoadingView.setVisibility(GONE);
        mLoadingView.setOnClickListener(null);
        mRecyclerView.setVisibility(VISIBLE);
    }

}
