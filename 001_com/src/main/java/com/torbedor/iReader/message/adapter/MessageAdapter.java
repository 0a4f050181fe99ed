package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.ui.presenter.MessagePresenter;

import java.util.List;
import java.util.Map;

/**
 * Row adapter of the message tabs with an edit mode. In edit mode a tap on a row flips the row's
 * selection (kept in the row under MessagePresenter.KEY_CHECKED) and reports it to the listener;
 * a selected row is drawn activated. Outside edit mode rows are left to the list's own item
 * clicks.
 */
public class MessageAdapter extends ui.messages.MessageAdapter {

    public interface MessageAdapterListener {
        void onSelectChanged(int position, boolean checked);
    }

    public boolean editMode;
    public MessageAdapterListener adapterListener;

    public MessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout) {
        super(context, data, itemLayout);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setAdapterListener(MessageAdapterListener listener) {
        this.adapterListener = listener;
    }

    @Override
    public void bindView(final int position, View view) {
        super.bindView(position, view);
        final boolean checked = MessagePresenter.isChecked(getData().get(position));
        view.setActivated(editMode && checked);
        if (editMode) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapterListener != null) {
                        adapterListener.onSelectChanged(position, !checked);
                    }
                }
            });
        } else {
            // A clickable row would swallow the ListView's own item click.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }
}
