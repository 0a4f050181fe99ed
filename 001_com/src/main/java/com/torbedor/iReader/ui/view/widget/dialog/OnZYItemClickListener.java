package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click in the list of a ZYDialog. dialog is null when the list sits in a system dialog.
 */
public interface OnZYItemClickListener {

    void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id);
}
