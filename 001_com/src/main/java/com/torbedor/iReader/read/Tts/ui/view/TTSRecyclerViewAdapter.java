/*
 * Adapts a RecyclerView list by delegating view creation, binding, view types and item count to a
 * wrapped inner adapter. Callers reach the wrapped adapter through getInnerAdapter. This wrapper
 * registers no observer on the inner adapter, so data changes have to be announced on the wrapper
 * itself.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 听书列表Adapter
 */

public class TTSRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Can be null; getItemCount then reports 0, so the RecyclerView asks for no views or bindings.
     */
    private RecyclerView.Adapter innerAdapter;

    public TTSRecyclerViewAdapter(RecyclerView.Adapter inner) {
        innerAdapter = inner;
    }

    public RecyclerView.Adapter getInnerAdapter(){
        return innerAdapter;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (innerAdapter != null) {
            return innerAdapter.onCreateViewHolder(parent,viewType);
        }
        // Only reached with a null inner adapter, which the zero item count prevents.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (innerAdapter != null)
        innerAdapter.onBindViewHolder(holder,position);
    }

    @Override
    public int getItemViewType(int position) {
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // A null inner adapter counts as an empty list.
        return  innerAdapter ==null?0:innerAdapter.getItemCount();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (innerAdapter != null) {
            innerAdapter.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Plain holder wrapping an item view; the delegating methods return whatever holders the inner
     * adapter creates.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
