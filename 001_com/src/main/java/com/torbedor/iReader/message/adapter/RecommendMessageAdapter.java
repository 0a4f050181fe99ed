package com.torbedor.iReader.message.adapter;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Recommendation tab rows (list_item_activity, a banner on top of each entry). Binding and edit mode come from MessageAdapter.
 */
public class RecommendMessageAdapter extends MessageAdapter {

    public RecommendMessageAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayout) {
        super(context, data, itemLayout);
    }
}
