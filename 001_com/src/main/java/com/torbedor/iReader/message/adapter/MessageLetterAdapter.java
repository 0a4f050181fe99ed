/*
 * Shows message items as RecyclerView rows built from item_msg_letter, each with an unread dot, a
 * title and a publish time. onCreateViewHolder inflates a row, and LetterViewHolder finds its
 * three views once per row. onBindViewHolder then fills them from the BookSummary at that position
 * and forwards clicks to the listener held by BaseRecyclerAdapter.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;

import app.message.model.BookSummary;

public class MessageLetterAdapter extends BaseRecyclerAdapter<BookSummary, MessageLetterAdapter.LetterViewHolder> {

    public MessageLetterAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(@NonNull LetterViewHolder holder, final int position) {
        final BookSummary item = getItem(position);
        holder.bind(item);

        // The click captures item and position as they were at bind time and always passes type 1;
        // the listener is checked when the click happens, so with none set the click does nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(item,position,1);
                }

            }
        });
    }

    @NonNull
    @Override
    public LetterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets the layout's root parameters apply.
        View view = inflater.inflate(R.layout.item_msg_letter, parent, false);
        return new LetterViewHolder(view);
    }


    public class LetterViewHolder extends RecyclerView.ViewHolder {

        public View redPointView;
        public TextView titleView;
        public TextView timeView;

        public LetterViewHolder(View itemView) {
            super(itemView);
            redPointView = itemView.findViewById(R.id.redpoint_view);
            titleView = (TextView) itemView.findViewById(R.id.title_tv);
            timeView = (TextView) itemView.findViewById(R.id.time_tv);
        }

        public void bind(BookSummary item) {
            // A read item hides the dot with INVISIBLE rather than GONE, so the dot keeps its
            // space in the row.
            redPointView.setVisibility(item.isRead ? View.INVISIBLE : View.VISIBLE);
            titleView.setText(item.title);
            timeView.setText(item.publishTime);
        }
    }
}
