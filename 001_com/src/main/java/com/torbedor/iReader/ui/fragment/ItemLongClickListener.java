package com.torbedor.iReader.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

/**
 * Long press on a message row opens the delete dialog. Ignored in edit mode and on the paging
 * footer; positions are counted without the list's header views.
 */
public class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MessageBaseFragment fragment;

    public ItemLongClickListener(MessageBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (fragment.isEditMode()) {
            return false;
        }
        int index = position - fragment.listView.getHeaderViewsCount();
        if (index < 0 || index >= fragment.getCount()) {
            return false;
        }
        fragment.onItemLongClick(parent, view, index, id);
        return true;
    }
}
