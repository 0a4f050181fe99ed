package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

/**
 * A RecyclerView with header and footer views around the adapter's rows, and load-more: when
 * the list is scrolled down to its last rows, the LoadMoreListener is asked for the next page.
 * The adapter set here is wrapped in a LoadAdapter; getAdapter returns that wrapper.
 */
public class SuperRecycleView extends RecyclerView {

    /**
     * Load-more starts when the last visible row is this close to the end.
     */
    public static final int PRELOAD_COUNT = 1;
    public static final int TYPE_HEADER_BASE = Integer.MIN_VALUE / 2;
    public static final int TYPE_FOOTER_BASE = Integer.MIN_VALUE / 4;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public ArrayList<View> mHeaderViews = new ArrayList<>();
    public ArrayList<View> mFooterViews = new ArrayList<>();
    public LoadAdapter mLoadAdapter;
    public LoadMoreListener mLoadMoreListener;
    public boolean mLoadMoreEnable = true;
    public boolean mLoadingMore = false;
    public boolean mNoMoreData = false;
    /**
     * Row count when load-more was last asked for; the same count does not ask again.
     */
    public int mLoadPosition = -1;

    public SuperRecycleView(Context context) {
        super(context);
        init();
    }

    public SuperRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuperRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    checkLoadMore();
                }
            }
        });
    }

    private void checkLoadMore() {
        if (mLoadMoreListener == null || !mLoadMoreEnable || mLoadingMore || mNoMoreData || mLoadAdapter == null) {
            return;
        }
        int count = mLoadAdapter.getItemCount();
        if (count == 0 || getLastVisiblePosition() < count - 1 - PRELOAD_COUNT) {
            return;
        }
        if (count == mLoadPosition) {
            return;
        }
        mLoadPosition = count;
        setLoadingMore(true);
        mLoadMoreListener.onLoadMore();
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setAutoLoadMoreEnable(boolean enable) {
        mLoadMoreEnable = enable;
    }

    public boolean isLoadMoreEnable() {
        return mLoadMoreEnable;
    }

    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return mLoadingMore;
    }

    public void setIsNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
    }

    public boolean isNoMoreData() {
        return mNoMoreData;
    }

    /**
     * Forgets where load-more was last asked for, so a reloaded first page can load more again.
     */
    public void setRefreshPosition() {
        mLoadPosition = -1;
    }

    /**
     * A page has been loaded. showFooter false hides the footer views, for example when the
     * list is too short to scroll.
     */
    public void notifyMoreFinish(boolean showFooter) {
        setLoadingMore(false);
        for (View footer : mFooterViews) {
            footer.setVisibility(showFooter ? View.VISIBLE : View.GONE);
        }
        if (mLoadAdapter != null) {
            mLoadAdapter.notifyDataSetChanged();
        }
    }

    public void addHeaderView(View header) {
        if (header == null || mHeaderViews.contains(header)) {
            return;
        }
        mHeaderViews.add(header);
        if (mLoadAdapter != null) {
            mLoadAdapter.notifyDataSetChanged();
        }
    }

    public void addFooterView(View footer) {
        if (footer == null || mFooterViews.contains(footer)) {
            return;
        }
        mFooterViews.add(footer);
        if (mLoadAdapter != null) {
            mLoadAdapter.notifyDataSetChanged();
        }
    }

    public View getHeadView() {
        return mHeaderViews.isEmpty() ? null : mHeaderViews.get(0);
    }

    public int getFooterAndHeadCount() {
        return mHeaderViews.size() + mFooterViews.size();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mLoadAdapter != null) {
            mLoadAdapter.release();
        }
        mLoadAdapter = adapter == null ? null : new LoadAdapter(adapter);
        super.setAdapter(mLoadAdapter);
    }

    public LoadAdapter getLoadAdapter() {
        return mLoadAdapter;
    }

    public int getFirstVisiblePosition() {
        LayoutManager manager = getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) manager).findFirstVisibleItemPositions(null);
            int min = positions.length > 0 ? positions[0] : NO_POSITION;
            for (int p : positions) {
                min = Math.min(min, p);
            }
            return min;
        }
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(0)) : NO_POSITION;
    }

    public int getLastVisiblePosition() {
        LayoutManager manager = getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null);
            int max = NO_POSITION;
            for (int p : positions) {
                max = Math.max(max, p);
            }
            return max;
        }
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(getChildCount() - 1)) : NO_POSITION;
    }

    /**
     * Puts the header views before and the footer views after the inner adapter's rows. Changes
     * the inner adapter reports are passed on, shifted past the headers.
     */
    public class LoadAdapter extends Adapter<ViewHolder> {

        public final Adapter innerAdapter;
        private GridLayoutManager.SpanSizeLookup mSpanLookup;
        private GridLayoutManager.SpanSizeLookup mPreviousLookup;
        public final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        };

        public LoadAdapter(Adapter adapter) {
            innerAdapter = adapter;
            innerAdapter.registerAdapterDataObserver(observer);
        }

        void release() {
            innerAdapter.unregisterAdapterDataObserver(observer);
        }

        public Adapter getInnerAdapter() {
            return innerAdapter;
        }

        /**
         * Tells the inner rows positionStart.. (inner positions) have changed.
         */
        public void notifyItemRange(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount);
        }

        @Override
        public int getItemCount() {
            return mHeaderViews.size() + innerAdapter.getItemCount() + mFooterViews.size();
        }

        @Override
        public int getItemViewType(int position) {
            int headers = mHeaderViews.size();
            if (position < headers) {
                return TYPE_HEADER_BASE + position;
            }
            int inner = innerAdapter.getItemCount();
            if (position >= headers + inner) {
                return TYPE_FOOTER_BASE + (position - headers - inner);
            }
            return innerAdapter.getItemViewType(position - headers);
        }

        @Override
        public long getItemId(int position) {
            int headers = mHeaderViews.size();
            if (position >= headers && position < headers + innerAdapter.getItemCount()) {
                return innerAdapter.getItemId(position - headers);
            }
            return NO_ID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType >= TYPE_HEADER_BASE && viewType < TYPE_HEADER_BASE + mHeaderViews.size()) {
                return new FixedViewHolder(detach(mHeaderViews.get(viewType - TYPE_HEADER_BASE)));
            }
            if (viewType >= TYPE_FOOTER_BASE && viewType < TYPE_FOOTER_BASE + mFooterViews.size()) {
                return new FixedViewHolder(detach(mFooterViews.get(viewType - TYPE_FOOTER_BASE)));
            }
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }

        private View detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            return view;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder instanceof FixedViewHolder) {
                return;
            }
            innerAdapter.onBindViewHolder(holder, position - mHeaderViews.size());
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            if (!(holder instanceof FixedViewHolder)) {
                innerAdapter.onViewRecycled(holder);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                // Header and footer rows span the whole grid width.
                final GridLayoutManager grid = (GridLayoutManager) manager;
                final GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        int type = getItemViewType(position);
                        if (type < TYPE_FOOTER_BASE + mFooterViews.size()) {
                            return grid.getSpanCount();
                        }
                        return lookup != null ? lookup.getSpanSize(position - mHeaderViews.size()) : 1;
                    }
                });
                mPreviousLookup = lookup;
                mSpanLookup = grid.getSpanSizeLookup();
            }
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager && mSpanLookup != null
                    && ((GridLayoutManager) manager).getSpanSizeLookup() == mSpanLookup) {
                ((GridLayoutManager) manager).setSpanSizeLookup(mPreviousLookup);
            }
            mSpanLookup = null;
            mPreviousLookup = null;
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (holder instanceof FixedViewHolder) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }
            }
        }
    }

    public static class FixedViewHolder extends ViewHolder {
        public FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
