package com.torbedor.iReader.ui.view.widget.linkageView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter of the outer list of a LinkageView. After the inner (header) adapter's rows come two
 * rows: a placeholder as tall as the float view (the tab strip), which the float view follows
 * until it is pinned, and a LinkageViewPager that fills the list below the pinned float view.
 * The two rows appear once setHasSetData(true) has been called, unless the pager is hidden.
 */
public class LinkageOutRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_FLOAT_PLACEHOLDER = Integer.MIN_VALUE + 1;
    public static final int TYPE_VIEW_PAGER = Integer.MIN_VALUE + 2;

    /**
     * Where the float view is relative to the list.
     */
    public interface OnFloatViewStateChangeListener {
        /**
         * The float view is pinned at the top.
         */
        void onFixed(int position);

        /**
         * The float view moves with the list; top is its current position.
         */
        void onMove(int top);

        /**
         * The float view is below the visible part of the list.
         */
        void onHide();
    }

    public interface IViewPagerHolderListener {
        void onViewPagerHolderCreate(LinkageViewPager viewPager);

        void onViewPagerHolderBind(LinkageViewPager viewPager);

        void onViewPagerHolderUnbind();
    }

    public static final int STATE_NONE = 0;
    public static final int STATE_FIXED = 1;
    public static final int STATE_MOVE = 2;
    public static final int STATE_HIDE = 3;

    public Context mContext;
    public RecyclerView mOutRecyclerView;
    public RecyclerView.Adapter mInnerAdapter;
    public boolean mHideViewPager;
    public boolean mHasSetData = false;
    public View mFloatView;
    public int mFloatViewHeight;
    public int mFloatViewFixOffset;
    public int mFloatState = STATE_NONE;
    public LinkageFloatPlaceHolderView mPlaceHolderView;
    public OnFloatViewStateChangeListener mFloatStateListener;
    public IViewPagerHolderListener mViewPagerHolderListener;

    public final RecyclerView.AdapterDataObserver mInnerObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    public LinkageOutRecyclerViewAdapter(Context context, RecyclerView outRecyclerView, RecyclerView.Adapter innerAdapter) {
        this(context, outRecyclerView, innerAdapter, false);
    }

    /**
     * @param hideViewPager true shows only the inner adapter's rows, without float view and pager
     */
    public LinkageOutRecyclerViewAdapter(Context context, RecyclerView outRecyclerView, RecyclerView.Adapter innerAdapter,
                                         boolean hideViewPager) {
        mContext = context;
        mOutRecyclerView = outRecyclerView;
        mInnerAdapter = innerAdapter;
        mHideViewPager = hideViewPager;
        if (mInnerAdapter != null) {
            mInnerAdapter.registerAdapterDataObserver(mInnerObserver);
        }
        mOutRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateFloatView();
            }
        });
        mOutRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom - top != oldBottom - oldTop && hasViewPager()) {
                    // The pager row is resized to the new list height after this layout pass.
                    mOutRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hasViewPager()) {
                                notifyItemChanged(getItemCount() - 1);
                            }
                        }
                    });
                }
                updateFloatView();
            }
        });
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return mInnerAdapter;
    }

    public void setHasSetData(boolean hasSetData) {
        mHasSetData = hasSetData;
    }

    public void setFloatView(View floatView, int height) {
        setFloatView(floatView, height, 0);
    }

    /**
     * @param fixOffset distance from the list's top at which the float view is pinned
     */
    public void setFloatView(View floatView, int height, int fixOffset) {
        mFloatView = floatView;
        mFloatViewHeight = height;
        mFloatViewFixOffset = fixOffset;
    }

    public void setOnFloatViewStateChangeListener(OnFloatViewStateChangeListener listener) {
        mFloatStateListener = listener;
    }

    public void setViewPagerHolderListener(IViewPagerHolderListener listener) {
        mViewPagerHolderListener = listener;
    }

    private boolean hasViewPager() {
        return mHasSetData && !mHideViewPager;
    }

    private int getInnerCount() {
        return mInnerAdapter == null ? 0 : mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return getInnerCount() + (hasViewPager() ? 2 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        int innerCount = getInnerCount();
        if (position < innerCount) {
            return mInnerAdapter.getItemViewType(position);
        }
        return position == innerCount ? TYPE_FLOAT_PLACEHOLDER : TYPE_VIEW_PAGER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FLOAT_PLACEHOLDER) {
            LinkageFloatPlaceHolderView placeHolder = new LinkageFloatPlaceHolderView(mContext);
            placeHolder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFloatViewHeight));
            placeHolder.setOnOffsetTopAndBottomListener(new LinkageFloatPlaceHolderView.OnOffsetTopAndBottomListener() {
                @Override
                public void onOffsetTopAndBottom(int offset) {
                    updateFloatView();
                }
            });
            placeHolder.setOnDetachedFromWindowListener(new LinkageFloatPlaceHolderView.OnDetachedFromWindowListener() {
                @Override
                public void onDetached() {
                    updateFloatView();
                }
            });
            return new FixedHolder(placeHolder);
        }
        if (viewType == TYPE_VIEW_PAGER) {
            LinkageViewPager viewPager = new LinkageViewPager(mContext);
            viewPager.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getViewPagerHeight()));
            if (mViewPagerHolderListener != null) {
                mViewPagerHolderListener.onViewPagerHolderCreate(viewPager);
            }
            return new FixedHolder(viewPager);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    /**
     * The pager fills the list below the pinned float view.
     */
    private int getViewPagerHeight() {
        int height = mOutRecyclerView.getHeight() - mFloatViewHeight - mFloatViewFixOffset;
        return height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_FLOAT_PLACEHOLDER) {
            mPlaceHolderView = (LinkageFloatPlaceHolderView) holder.itemView;
            holder.itemView.getLayoutParams().height = mFloatViewHeight;
            return;
        }
        if (type == TYPE_VIEW_PAGER) {
            holder.itemView.getLayoutParams().height = getViewPagerHeight();
            if (mViewPagerHolderListener != null) {
                mViewPagerHolderListener.onViewPagerHolderBind((LinkageViewPager) holder.itemView);
            }
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof FixedHolder) {
            if (holder.itemView instanceof LinkageViewPager && mViewPagerHolderListener != null) {
                mViewPagerHolderListener.onViewPagerHolderUnbind();
            }
            return;
        }
        mInnerAdapter.onViewRecycled(holder);
    }

    /**
     * Places the float view over the placeholder row, pinned at the fix offset once the row
     * scrolls above it, and reports changes of state.
     */
    public void updateFloatView() {
        if (mFloatView == null || !hasViewPager()) {
            return;
        }
        View placeHolder = mPlaceHolderView;
        boolean attached = placeHolder != null && placeHolder.getParent() == mOutRecyclerView;
        int placeHolderPosition = getInnerCount();
        RecyclerView.LayoutManager manager = mOutRecyclerView.getLayoutManager();
        if (attached) {
            int top = placeHolder.getTop();
            if (top <= mFloatViewFixOffset) {
                pin();
            } else if (top >= mOutRecyclerView.getHeight()) {
                hide();
            } else {
                mFloatView.setVisibility(View.VISIBLE);
                mFloatView.setY(top);
                mFloatState = STATE_MOVE;
                if (mFloatStateListener != null) {
                    mFloatStateListener.onMove(top);
                }
            }
        } else if (manager != null && manager.getChildCount() > 0) {
            // The row is off screen: above the first shown row it has scrolled past, else it is
            // still below.
            View first = manager.getChildAt(0);
            if (first != null && mOutRecyclerView.getChildAdapterPosition(first) > placeHolderPosition) {
                pin();
            } else {
                hide();
            }
        }
    }

    private void pin() {
        mFloatView.setVisibility(View.VISIBLE);
        mFloatView.setY(mFloatViewFixOffset);
        if (mFloatState != STATE_FIXED) {
            mFloatState = STATE_FIXED;
            if (mFloatStateListener != null) {
                mFloatStateListener.onFixed(mFloatViewFixOffset);
            }
        }
    }

    private void hide() {
        mFloatView.setVisibility(View.INVISIBLE);
        if (mFloatState != STATE_HIDE) {
            mFloatState = STATE_HIDE;
            if (mFloatStateListener != null) {
                mFloatStateListener.onHide();
            }
        }
    }

    public static class FixedHolder extends RecyclerView.ViewHolder {
        public FixedHolder(View itemView) {
            super(itemView);
        }
    }
}
