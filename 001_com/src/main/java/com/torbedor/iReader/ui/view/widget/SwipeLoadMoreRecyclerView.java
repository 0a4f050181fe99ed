/*
 * Wraps any RecyclerView adapter so that, when enabled, a load-more row sits at adapter position 0
 * above the real items. Scrolling upward to within five items of the top asks the listener for
 * more data. The boolean fields loadingMore, noMoreData and loadError are shared by the scroll
 * trigger, the retry tap and the two notify methods. A scroll or a retry tap sets loadingMore and
 * shows the loading state. The caller must then report back through notifyMoreFinish or
 * notifyMoreError, which clear the flag and update the load-more layout.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;

public class SwipeLoadMoreRecyclerView extends RecyclerView {

    /**
     * 距顶部自动加载项数目
     */
    public static final int DEFAULT_PRELOAD_COUNT = 5;
    /**
     * loadMoreView type
     */
    public static final int LOAD_MORE_VIEW_TYPE = 1000;
    /**
     * Used as a position threshold: only positions below 1, that is position 0, can be the
     * load-more row.
     */
    public static final int TYPE_DEFAULT = 1;
    /**
     * Read on every adapter call, so toggling it changes getItemCount and the position offset
     * together, and also gates the scroll trigger.
     */
    public boolean loadMoreEnable = true;
    /**
     * Set before the listener is called so that further onScrolled events during a request cannot
     * fire it again; cleared only by notifyMoreFinish, notifyMoreError or setLoadingMore(false).
     */
    public boolean loadingMore; // 正在加载更多。
    /**
     * Changed only through setIsNoMoreData; notifyMoreFinish does not reset it, so once true the
     * scroll trigger stays off until the caller clears it.
     */
    public boolean noMoreData; // 没有更多数据。
    // 加载更多回调接口
    public LoadMoreListener loadMoreListener;
    // 加载更多view
    public AbsLoadMoreLayout loadMoreLayout;
    // 代理adapter
    public AutoLoadAdapter autoLoadAdapter;

    /**
     * Set by notifyMoreError and cleared by notifyMoreFinish; the scroll trigger does not check
     * it.
     */
    public boolean loadError = false;


    public SwipeLoadMoreRecyclerView(Context context) {
        super(context);
        init();//初始化
    }

    public SwipeLoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeLoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Removes the item animator, so adapter changes are applied without add, change or remove
        // animations.
        setItemAnimator(null);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Every scroll state change is forwarded to PluginRely before any load-more logic.
                PluginRely.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy < 0 means the content is moving down, i.e. the user is scrolling toward the
                // top, which is where the load-more row lives.
                if (null != loadMoreListener
                        && isLoadMoreEnable()
                        && !isLoadingMore()
                        && !isNoMoreData()
                        && dy < 0) {
                    // Example: with the first visible position at 4 the request fires, at 6 it
                    // does not; position 0 is the load-more row itself when it is enabled.
                    if (getFirstVisiblePosition() <= DEFAULT_PRELOAD_COUNT) {
                        setLoadingMore(true);//正在loadingMore
                        // The layout exists only once a load-more holder has been created or one
                        // was set, so it may still be null here.
                        if (null != loadMoreLayout) {
                            loadMoreLayout.onLoadMore();
                        }

                        loadMoreListener.onLoadMore();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Requires a LinearLayoutManager (or subclass); any other layout manager makes this cast fail.
     */
    public int getFirstVisiblePosition() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * Lazily creates the default layout with full width and wrapped height; the same instance is
     * handed to every LoadMoreHolder the adapter creates.
     */
    public AbsLoadMoreLayout getLoadMoreLayout() {
        if (loadMoreLayout == null) {
            loadMoreLayout = new DefaultLoadMoreLayout(getContext());
            loadMoreLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return loadMoreLayout;
    }

    public boolean isLoadError() {
        return loadError;
    }

    public boolean isLoadMoreEnable() {
        return loadMoreEnable;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * 通知列表取数据失败
     */
    public void notifyMoreError() {
        // Clearing loadingMore lets the next upward scroll or the retry tap start a new request.
        setLoadingMore(false);//关闭loadingMore
        loadError = true;
        if (loadMoreEnable) {
            if (null != loadMoreLayout) {//适配器的loadMoreLayout
                loadMoreLayout.onLoadMoreError();
            }
        }
    }

    /**
     * 通知列表取数据成功
     */
    public void notifyMoreFinish() {
        // Clears the loading flag before refreshing the whole wrapped list. The layout then
        // receives the current noMoreData value. getAdapter must be non-null here.
        setLoadingMore(false);
        loadError = false;
        this.getAdapter().notifyDataSetChanged();
        if (loadMoreEnable) {
            if (null != loadMoreLayout) {
                loadMoreLayout.onLoadMoreDone(isNoMoreData());
            }
        }
    }

    public boolean isNoMoreData() {
        return noMoreData;
    }

    /**
     * Any exception thrown by the base detach is logged and swallowed instead of propagating.
     */
    @Override
    public void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // getAdapter therefore returns the wrapper, not the adapter passed in; null clears it.
        if (adapter != null) {
            autoLoadAdapter = new AutoLoadAdapter(adapter);
        } else {
            autoLoadAdapter = null;
        }
        // swapAdapter with true removes and recycles the existing views rather than keeping them
        // for reuse.
        super.swapAdapter(autoLoadAdapter, true);
    }

    /**
     * 设置是否开启加载更多
     *
     * @param enable true=开启加载更多
     */
    public void setAutoLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    /**
     * 设置数据全部取完
     *
     * @param isNoMoreData true=取完
     */
    public void setIsNoMoreData(boolean isNoMoreData) {
        noMoreData = isNoMoreData;
    }

    /**
     * 设置自定义加载更多布局
     *
     * @param loadMoreLayout
     */
    public void setLoadMoreLayout(AbsLoadMoreLayout loadMoreLayout) {
        this.loadMoreLayout = loadMoreLayout;
    }

    /**
     * 设置加载更多回调接口
     *
     * @param loadMoreListener
     */
    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 设置是否正在加载更多
     *
     * @param loadingMore
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * init runs from the constructor, before any subclass field initializers, so subclasses must
     * assign their fields inside init and not give them initial values in declarations.
     */
    public abstract static class AbsLoadMoreLayout extends FrameLayout implements ILoadMoreStatusChangeCallback {

        public AbsLoadMoreLayout(@NonNull Context context) {
            this(context, null);
        }

        public AbsLoadMoreLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        public abstract void init(Context context);
    }

    /**
     * Called by the outer view when a load starts, finishes or fails, so the layout can switch
     * between its loading and error states.
     */
    public interface ILoadMoreStatusChangeCallback {
        void onLoadMore();

        void onLoadMoreDone(boolean noMore);

        void onLoadMoreError();
    }

    public class AutoLoadAdapter extends Adapter<ViewHolder> {

        public Adapter innerAdapter;

        public AutoLoadAdapter(Adapter adapter) {
            innerAdapter = adapter;
        }

        /**
         * Unlike getItemCount, this returns 0 instead of failing when there is no inner adapter.
         */
        public int getInternalCount() {
            return innerAdapter != null ? innerAdapter.getItemCount() : 0;
        }

        @Override
        public int getItemCount() {
            // Example: enabled with 10 inner items gives 11, position 0 being the load-more row;
            // disabled gives 10.
            int count = innerAdapter.getItemCount();

            //加载更多项
            if (isLoadMoreEnable()) {
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // When enabled, every other position is shifted down by one before asking the inner
            // adapter, so position 3 maps to inner item 2.
            if (position < TYPE_DEFAULT && isLoadMoreEnable())
                return LOAD_MORE_VIEW_TYPE;

            return innerAdapter.getItemViewType(isLoadMoreEnable() ? position - 1 : position);
        }

        public void notifyItemRange(int positionStart, int itemCount) {
            // The wrapper's range is shifted past the load-more row, while the inner adapter gets
            // the unshifted range.
            notifyItemRangeChanged(positionStart + (isLoadMoreEnable() ? 1 : 0), itemCount);
            innerAdapter.notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The load-more row is never bound; its look is driven only by the status callbacks.
            if (!(holder instanceof LoadMoreHolder)) {
                innerAdapter.onBindViewHolder(holder, isLoadMoreEnable() ? position - 1 : position);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The load-more type is served from this view's single lazily created layout; every
            // other type is created by the inner adapter.
            if (viewType == LOAD_MORE_VIEW_TYPE) {
                return new LoadMoreHolder(getLoadMoreLayout());
            }

            return innerAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            super.onViewRecycled(holder);
            // Load-more holders are never passed to the inner adapter, which did not create them.
            if (!(holder instanceof LoadMoreHolder)) {
                if (innerAdapter != null) {
                    innerAdapter.onViewRecycled(holder);
                }
            }
        }

        /**
         * Marker type that lets bind and recycle tell the load-more row apart from the inner
         * adapter's holders.
         */
        public class LoadMoreHolder extends ViewHolder {

            public LoadMoreHolder(View itemView) {
                super(itemView);
            }
        }
    }

    //加载更多回调接口
    public interface LoadMoreListener {
        /**
         * Called on the same thread as scrolling or the retry tap. Implementations must eventually
         * call notifyMoreFinish or notifyMoreError; otherwise loadingMore stays true and nothing
         * triggers again.
         */
        void onLoadMore();
    }

    /**
     * Inner, not static, so the retry click can reach the outer view's loading flag and listener.
     */
    public class DefaultLoadMoreLayout extends AbsLoadMoreLayout {

        public NightTextView mErrorTxt;
        public NightTextView mLoadingView;

        public DefaultLoadMoreLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        public void init(Context context) {
            setBackgroundDrawable(null);
            mErrorTxt = new NightTextView(getContext());
            mErrorTxt.setTextSize(Dimension.SP, 12);
            mErrorTxt.setTextColor(ThemeManager.getInstance().getColor(R.color.common_text_white));
            mErrorTxt.setNightTextColor(ThemeManager.getInstance().getColor(R.color.common_text_primary_night));
            mErrorTxt.setGravity(Gravity.CENTER);
            mErrorTxt.setText(R.string.tip_swipe_load_more_error);//加载失败
            // A tap on the error text retries the same way as the scroll trigger: it marks
            // loading, shows the loading text, then calls the listener if one is set.
            mErrorTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLoadingMore(true);
                    onLoadMore();
                    if (null != loadMoreListener) {
                        loadMoreListener.onLoadMore();
                    }
                }
            });
            // Both texts fill the whole frame and overlap, so only visibility decides which one
            // shows.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            addView(mErrorTxt, params);

            mLoadingView = new NightTextView(getContext());
            mLoadingView.setText(getResources().getString(R.string.being_paged));
            mLoadingView.setTextColor(ThemeManager.getInstance().getColor(R.color.common_text_white));
            mLoadingView.setNightTextColor(ThemeManager.getInstance().getColor(R.color.common_text_primary_night));
            mLoadingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            mLoadingView.setGravity(Gravity.CENTER);
            LayoutParams loadingParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
            addView(mLoadingView, loadingParams);

            // Both texts start hidden until one of the status callbacks runs.
            mErrorTxt.setVisibility(INVISIBLE);
            mLoadingView.setVisibility(INVISIBLE);
        }

        @Override
        public void onLoadMore() {
            setVisibility(VISIBLE);
            mErrorTxt.setVisibility(INVISIBLE);
            mLoadingView.setVisibility(VISIBLE);//show loading(显示正在加载数据)
        }

        @Override
        public void onLoadMoreDone(boolean noMore) {
            // The noMore argument is not used here; both texts are hidden but the row itself stays
            // visible and keeps its space.
            setVisibility(VISIBLE);
            if (mErrorTxt != null) {
                mErrorTxt.setVisibility(INVISIBLE);
            }
            if (mLoadingView != null) {
                mLoadingView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onLoadMoreError() {
            setVisibility(VISIBLE);
            mErrorTxt.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.INVISIBLE);
        }
    }

}
