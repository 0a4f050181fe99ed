/*
 * Shows message items as RecyclerView rows built from item_msg_notify, each with an unread dot, a
 * title, a description and a publish time. NotifyViewHolder finds its four views once per row.
 * onBindViewHolder fills them from the BookSummary at that position and sends clicks to the
 * listener held by BaseRecyclerAdapter, always with type 1.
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

public class MessageNotifyAdapter extends BaseRecyclerAdapter<BookSummary, MessageNotifyAdapter.NotifyViewHolder> {


    public MessageNotifyAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(@NonNull NotifyViewHolder holder, final int position) {
        final BookSummary item = getItem(position);
        holder.bind(item);

        // The listener is read when the click happens, not at bind time, so a listener set after
        // binding still gets clicks; item and position are the values captured when the row was
        // bound.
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
    public NotifyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, since RecyclerView adds
        // the row itself.
        View view = inflater.inflate(R.layout.item_msg_notify, parent, false);
        return new NotifyViewHolder(view);
    }

    public class NotifyViewHolder extends RecyclerView.ViewHolder {


        public View redPointView;
        public TextView titleView;
        public TextView timeView;
        public TextView descView;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            redPointView = itemView.findViewById(R.id.redpoint_view);
            titleView = (TextView) itemView.findViewById(R.id.title_tv);
            descView = (TextView) itemView.findViewById(R.id.desc_tv);
            timeView = (TextView) itemView.findViewById(R.id.time_tv);
        }

        public void bind(BookSummary item) {
            // INVISIBLE keeps the dot's space once the item is read, and descView shows the item's
            // content, which the letter rows leave out.
            redPointView.setVisibility(item.isRead ? View.INVISIBLE : View.VISIBLE);
            titleView.setText(item.title);
            descView.setText(item.content);
            timeView.setText(item.publishTime);
        }
    }
}
