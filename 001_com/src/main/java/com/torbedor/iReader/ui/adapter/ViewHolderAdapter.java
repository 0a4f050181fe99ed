/*
 * RecyclerView adapter that hands item storage, view types, holder creation, binding and recycling
 * to a HolderAdapter built from the context and presenter. It keeps only the click listener, a
 * mode flag and the grid span rules itself. Callers load items through setData or addData, and
 * RecyclerView then calls getItemViewType, onCreateViewHolder and onBindViewHolder, each routed to
 * the HolderAdapter. When attached under a GridLayoutManager, it also installs a span lookup.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.report.Styled;

import java.util.List;

import app.adapter.HolderAdapter;

public class ViewHolderAdapter<E extends Styled> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public HolderAdapter<E> dataManager;
    public Context context;
    /**
     * When true, onCreateViewHolder asks for a presenter-built holder by view type only, without
     * the parent ViewGroup.
     */
    public boolean simpleMode = false;

    public void setSimpleMode(boolean simpleMode) {
        this.simpleMode = simpleMode;
    }

    public OnItemClickListener<E> itemClickListener;

    public ViewHolderAdapter(Context context, BasePresenter presenter) {
        this.context = context;
        this.dataManager = new HolderAdapter<>(context, presenter);
    }

    @Override
    public int getItemCount() {
        return dataManager.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return dataManager.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // 布局管理器
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Only grid layouts get a span lookup; linear and other managers are left untouched.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            // The first and the last item take the full row
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With a span count of 3 and 10 items, positions 0 and 9 get span 3 and
                    // positions 1 to 8 get span 1 each. The item count is read from the adapter at
                    // lookup time, so it follows data changes.
                    return (isFullSpan(ViewHolderAdapter.this, position) || position == recyclerView.getAdapter().getItemCount() - 1) ? gridManager.getSpanCount() : 1;
                }

            });
        }
    }

    public void addData(List<E> data) {
        dataManager.addItems(data);
    }

    public void setData(List<E> newdata) {
        dataManager.setItems(newdata);
    }

    public List<E> getData() {
        return dataManager.getItems();
    }

    public void setOnItemClickListener(OnItemClickListener<E> listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The current listener is passed on every bind, so a listener set later reaches each
        // holder the next time it is bound.
        dataManager.bindHolderWithListener(holder, position, itemClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty or null payload list means a full rebind; otherwise only the payload-driven
        // partial bind runs.
        if (payloads == null || payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            dataManager.bindHolderWithPayloads(holder, position, payloads);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (simpleMode) {
            holder = dataManager.createPresenterHolder(viewType);
        } else {
            holder = dataManager.createHolder(parent, viewType);
        }
        // Falls back to a holder around a blank View so RecyclerView never receives a null holder
        // for an unknown view type.
        if (holder == null) {
            holder = new BaseHolder<>(new View(context));
        }
        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        dataManager.recycleHolder(holder);
    }

    public static boolean isFullSpan(ViewHolderAdapter adapter, int position) {
        return adapter.isFirstPosition(position);
    }

    private boolean isFirstPosition(int position) {
        return position == 0;
    }
}
