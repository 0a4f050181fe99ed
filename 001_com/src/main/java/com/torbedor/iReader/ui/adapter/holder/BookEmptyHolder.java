/*
 * Row holder that shows the fixed empty-state layout. It binds no data, so everything displayed
 * comes from the inflated layout and the item passed to bindData is ignored.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import app.report.Styled;

public class BookEmptyHolder extends BaseHolder<View, BasePresenter, Styled> {
    public BookEmptyHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_empty, parent, false));
    }

    @Override
    public void bindData(Styled data, int postion) {

    }
}
