package com.torbedor.iReader.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.vellelor.iReaderFree.R;

/**
 * Answer of the long-press dialog of a message row. The dialog's entry ids are 0 (delete) and
 * 1 (cancel); delete asks the presenter to delete the pressed row, whose result arrives through
 * removeItem or onDeleteFailed.
 */
public class DeleteDialogListener implements OnZYItemClickListener {

    public final MessageBaseFragment fragment;
    public final int position;

    public DeleteDialogListener(MessageBaseFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int which, long id) {
        if (id != 0) {
            return;
        }
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        fragment.mPresenter.deleteItem(position, fragment.getType());
    }
}
