/*
 * Reuses the whole message list flow of MessageCommonFragment but builds its rows with
 * MessageLetterAdapter and reports clicks as private-message clicks. The base onCreateView takes
 * its adapter from getAdapter, so overriding that method is enough to change both the rows and the
 * click reporting.
 */
package com.torbedor.iReader.message.fragment;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.message.adapter.MessageLetterAdapter;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;

import message.MessageReporter;

import app.message.model.BookSummary;
import app.message.model.NavItem;

public class MessageLetterFragment extends MessageCommonFragment {

    /**
     * Uses the same KEY_DATA key that the base onCreate reads, so the group and message source are
     * set up the same way.
     */
    public static MessageLetterFragment newLetterInstance(NavItem item) {
        MessageLetterFragment fragment = new MessageLetterFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_DATA", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {

        MessageLetterAdapter adapter = new MessageLetterAdapter(getActivity());
        adapter.setOnItemClickListener(new OnItemClickListener<BookSummary>() {
            @Override
            public void onItemClick(BookSummary item, int position, int type) {
                handleItemClick(item);
                // Unlike the base list, only the bookId is reported, not the position.
                if(item != null){
                    MessageReporter.reportPrivateMessageClick(item.bookId);
                }
            }
        });

        return adapter;
    }

    @Override
    public String getEventPageName() {
        return "私信列表页";
    }
}
