/*
 * RecyclerView view holder base that keeps its item view typed as T plus an optional presenter,
 * and offers empty hooks for setup, full and partial binding, visibility and recycling that
 * subclasses override as needed.
 */
package com.torbedor.iReader.read.Tts.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.read.Tts.bean.HolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

public class BaseHolder<T extends View> extends RecyclerView.ViewHolder {


    public BasePresenter    presenter;

    public T                view;

    public  BaseHolder(T view)
    {
        this(view,null);
    }

    public BaseHolder(T view,BasePresenter presenter) {
        super(view);
        this.view =view;
        this.presenter = presenter;
        // initView runs from the constructor, so an override runs before any subclass field
        // initializers and can rely only on view and presenter.
        initView(view);
    }

    public  void initView(T view)
    {


    }

    public void bindPartial(HolderBean holderBean, int position, List<Object> payloads) {


    }

    public void bindData(HolderBean data, int position) {

    }

    public void onShow(){

    }

    public void onHide()
    {

    }

    public void onRecycle() {
    }
}
