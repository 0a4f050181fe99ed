package com.torbedor.iReader.message.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * System notice tab rows (list_item_common). Binding and edit mode come from MessageAdapter.
 */
public class CommonMessageAdapter extends MessageAdapter {

    public CommonMessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout) {
        super(context, data, itemLayout);
    }
}
