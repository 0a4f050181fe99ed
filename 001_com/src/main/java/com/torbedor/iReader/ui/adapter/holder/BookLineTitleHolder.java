/*
 * Section header holder for note lists that shows the chapter name of the bound IdeaNote. It uses
 * the same title layout as the bookmark header holder and sets no click listener.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;

public class BookLineTitleHolder extends BaseHolder<View, BasePresenter, IdeaNote> {
    public TextView titleView;

    public BookLineTitleHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_mark_title, parent, false));
        titleView = itemView.findViewById(R.id.title_tv);
    }

    @Override
    public void bindData(IdeaNote data, int postion) {
        String chapName = data.chapterName;
        titleView.setText(chapName);

    }
}
