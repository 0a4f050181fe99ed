package com.torbedor.iReader.message.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Reminder tab rows (list_item_reminder). Binding and edit mode come from MessageAdapter.
 */
public class ReminderMessageAdapter extends MessageAdapter {

    public ReminderMessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout) {
        super(context, data, itemLayout);
    }
}
