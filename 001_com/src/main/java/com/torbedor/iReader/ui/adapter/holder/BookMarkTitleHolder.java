/*
 * Section header holder for bookmark lists that displays the chapter name stored in the bound
 * BookMark. It shares the title layout with the note header holder and registers no click
 * handling.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;

public class BookMarkTitleHolder extends BaseHolder<View, BasePresenter, BookMark> {
    public TextView titleView;

    public BookMarkTitleHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_mark_title, parent, false));
        titleView = itemView.findViewById(R.id.title_tv);
    }

    @Override
    public void bindData(BookMark data, int postion) {
        // The chapter name goes straight to setText, with none of the language conversion that the
        // bookmark rows apply.
        String chapName = data.mChapterName;
        titleView.setText(chapName);

    }
}
