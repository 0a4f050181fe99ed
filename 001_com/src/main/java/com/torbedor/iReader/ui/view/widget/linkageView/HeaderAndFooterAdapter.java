/*
 * Wraps another adapter and adds at most one header view at position 0 and one footer view at the
 * last position. When a header exists, every inner position shifts by one. Count, view type and
 * bind calls turn adapter positions into inner positions, and header and footer holders wrap the
 * supplied views directly. Attach, detach and recycle callbacks go straight to the inner adapter
 * for every holder, including header and footer holders. Header and footer can each be added only
 * once, since a second add throws, and only the header can be removed.
 */
package com.torbedor.iReader.ui.view.widget.linkageView;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HeaderAndFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view types are reserved, so the inner adapter's types must avoid 1001 and 1002 or its
     * items would be built as header or footer holders.
     */
    public static final int HEADER_VIEW_TYPE = 1001;
    public static final int FOOTER_VIEW_TYPE = 1002;
    public View headerView;
    public View footerView;
    public RecyclerView.Adapter innerAdapter;

    public HeaderAndFooterAdapter(RecyclerView.Adapter innerAdapter) {
        super();
        this.innerAdapter = innerAdapter;
    }

    private boolean hasFooterView() {
        return footerView != null;
    }

    private boolean isFooterPosition(int position) {
        // Example: a header, a footer and 5 inner items give a count of 7, so position 6 is the
        // footer.
        return hasFooterView() && position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return haveHeaderView() && position == 0;
    }

    public void addFooterView(final View footerView) {
        if (hasFooterView()) throw new IllegalStateException("footerview has already exists");
        this.footerView = footerView;
        // The field is set first so getItemCount already includes the footer, which makes
        // getItemCount() - 1 the new footer's index.
        notifyItemInserted(getItemCount() - 1);

    }

    public void addHeaderView(final View headerView) {
        if (haveHeaderView()) throw new IllegalStateException("headview has already exists");
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public View getFooter() {
        return footerView;
    }

    public View getHeader() {
        return headerView;
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return innerAdapter;
    }

    @Override
    public int getItemCount() {
        // A null inner adapter counts as empty. In that case every position is the header or the
        // footer, so the inner lookup in getItemViewType is never reached.
        int itemCount = innerAdapter == null ? 0 : innerAdapter.getItemCount();
        if (haveHeaderView()) {
            itemCount++;
        }

        if (hasFooterView()) {
            itemCount++;
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return HEADER_VIEW_TYPE;
        } else if (isFooterPosition(position)) {
            return FOOTER_VIEW_TYPE;
        }
        // Example: with a header, adapter position 3 maps to inner position 2.
        return innerAdapter.getItemViewType(position - (haveHeaderView() ? 1 : 0));
    }

    public boolean haveHeaderView() {
        return headerView != null;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        innerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer views are supplied ready-made, so there is nothing to bind for them.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }

        if (innerAdapter != null) {
            int pos = haveHeaderView() ? position - 1 : position;
            innerAdapter.onBindViewHolder(holder, pos);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE) {
            return new ViewHolder(headerView);
        } else if (viewType == FOOTER_VIEW_TYPE) {
            return new ViewHolder(footerView);
        } else if (innerAdapter != null) {
            return innerAdapter.onCreateViewHolder(parent, viewType);
        }
        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        innerAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        innerAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        innerAdapter.onViewRecycled(holder);
    }

    public void removeHeadView() {
        if (haveHeaderView()) {
            headerView = null;
            // The field is cleared before notifying, so the count no longer includes the header
            // when RecyclerView asks for it.
            notifyItemRemoved(0);
        }
    }

    public void setFooterHeight(int height) {
        if (footerView != null) {
            // Returns early when the measured or requested height already matches, which avoids a
            // relayout and a full rebind on every call.
            if (footerView.getHeight() == height || footerView.getLayoutParams().height == height) {
                return;
            }
            footerView.getLayoutParams().height = height;
            footerView.requestLayout();
            notifyDataSetChanged();
        }
    }

    /**
     * Same as setFooterHeight, applied to the header.
     */
    public void setHeaderHeight(int height) {
        if (headerView != null) {
            if (headerView.getHeight() == height || headerView.getLayoutParams().height == height) {
                return;
            }
            headerView.getLayoutParams().height = height;
            headerView.requestLayout();
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position,
                                 @NonNull List<Object> payloads) {
        // Uses the same position mapping as the two-argument bind and passes the payloads through
        // for partial rebinds.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }

        if (innerAdapter != null) {
            int pos = haveHeaderView() ? position - 1 : position;
            innerAdapter.onBindViewHolder(holder, pos, payloads);
        }
    }
}
