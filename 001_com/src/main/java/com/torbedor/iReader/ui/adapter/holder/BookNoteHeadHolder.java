/*
 * Header holder for a book's note list that shows the book cover, title and author from a
 * CRestoreRsp. Taps anywhere on the header go to the listener stored in BaseHolder. The cover
 * style is set on every bind, but a cover image is requested only when the book id parses to a
 * positive number.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.widget.BookCoverView;

public class BookNoteHeadHolder extends BaseHolder<View, BasePresenter, CRestoreRsp> {
    public BookCoverView coverView;
    public TextView nameView;
    public TextView authorView;

    public BookNoteHeadHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_book_note_head, parent, false));
        coverView = itemView.findViewById(R.id.book_view);
        nameView = itemView.findViewById(R.id.book_name);
        authorView = itemView.findViewById(R.id.author);
    }

    @Override
    public void bindData(CRestoreRsp data, int postion) {
        coverView.setStyle(4);
        int bookid = Util.convertStr2Int(data.mBookUnique);
        // A zero or negative result from convertStr2Int skips setCover entirely, so no cover load
        // is attempted for that value.
        if (bookid > 0)
            coverView.setCover(24, bookid);
        String authorString = data.mAuthor;
        authorView.setText(authorString);
        String name = data.mBookName;
        nameView.setText(name);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both static getters return the same itemClickListener field, so the null check
                // protects the onItemClick call with the bound response and position.
                if (getRowClickListener(BookNoteHeadHolder.this) != null) {
                    getItemClickListener(BookNoteHeadHolder.this).onItemClick(data, postion, 0);
                }
            }
        });
    }

    public static OnItemClickListener getRowClickListener(BookNoteHeadHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getItemClickListener(BookNoteHeadHolder holder) {
        return holder.itemClickListener;
    }
}
