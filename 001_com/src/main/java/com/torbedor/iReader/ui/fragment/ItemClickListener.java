package com.torbedor.iReader.ui.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

import app.page.PageRouter;

/**
 * Row click in a message list: the message is marked read and its link, if any, is opened.
 * Clicks are ignored in edit mode, where rows are selected through their check boxes, and on
 * the paging footer.
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {

    public final MessageBaseFragment fragment;

    public ItemClickListener(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (fragment.isEditMode()) {
            return;
        }
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof Map)) {
            return;
        }
        fragment.markAsRead(position - fragment.listView.getHeaderViewsCount(), 1);
        Object url = ((Map<?, ?>) item).get("url");
        if (url instanceof String && !TextUtils.isEmpty((String) url) && fragment.getActivity() != null) {
            PageRouter.openUrl(fragment.getActivity(), (String) url, null);
        }
    }
}
