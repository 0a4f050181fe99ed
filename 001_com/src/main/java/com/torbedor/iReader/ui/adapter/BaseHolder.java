/*
 * Base RecyclerView holder that keeps its item view typed as V, an optional presenter and a click
 * listener. Subclasses override no-op hooks: initView once at construction, bindData for a full
 * bind, bindPartial for payload updates and release for cleanup.
 */
package com.torbedor.iReader.ui.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.report.Styled;

import java.util.List;

public class BaseHolder<V extends View, P extends BasePresenter, T extends Styled> extends RecyclerView.ViewHolder {
    public V holderView;
    public P presenter;
    public OnItemClickListener<T> itemClickListener;

    public BaseHolder(V itemView) {
        this(itemView, null);
    }

    public BaseHolder(V itemView, P presenter) {
        super(itemView);
        this.holderView = itemView;
        this.presenter = presenter;
        // Runs inside the base constructor, so an override executes before the subclass's own
        // field initializers and constructor body.
        initView(itemView);
    }


    public void initView(V itemView) {

    }

    public void bindData(T data, int postion) {

    }

    public void bindPartial(T data, int postion, List<Object> payloads) {

    }

    public void setOnItemClickListener(OnItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void release() {

    }
}
