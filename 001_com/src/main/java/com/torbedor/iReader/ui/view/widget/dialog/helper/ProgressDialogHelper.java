package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torbedor.iReader.app.APP;

/**
 * One reusable progress dialog with a message. When the user cancels it (back key, or cancel()),
 * the listener set through setDialogListener gets onCancel with its parameter; hide() closes it
 * without telling the listener.
 */
public class ProgressDialogHelper {

    public Context mContext;
    public ProgressDialog mDialog;
    public APP.ProgressDialogListener mListener;
    public Object mListenerParam;
    public boolean mCancelable = true;

    public ProgressDialogHelper(Context context) {
        mContext = context;
    }

    public ProgressDialog buildDialog(String message, boolean cancelable, APP.ProgressDialogListener listener) {
        mCancelable = cancelable;
        if (listener != null) {
            mListener = listener;
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setIndeterminate(true);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    notifyCancel();
                }
            });
        }
        mDialog.setCancelable(cancelable);
        mDialog.setMessage(message);
        return mDialog;
    }

    private void notifyCancel() {
        APP.ProgressDialogListener listener = mListener;
        Object param = mListenerParam;
        mListener = null;
        mListenerParam = null;
        if (listener != null) {
            listener.onCancel(param);
        }
    }

    public void setDialogListener(APP.ProgressDialogListener listener, Object param) {
        mListener = listener;
        mListenerParam = param;
    }

    public APP.ProgressDialogListener getDialogListener() {
        return mListener;
    }

    public void show(String message) {
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        buildDialog(message, mCancelable, null);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void showDialog(String message, APP.ProgressDialogListener listener) {
        if (listener != null) {
            setDialogListener(listener, null);
        }
        show(message);
    }

    public boolean isDialogProgressShown() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Closes the dialog as a user cancel: the listener is told.
     */
    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.cancel();
        }
    }

    /**
     * Closes the dialog without telling the listener, which is dropped.
     */
    public void hide() {
        mListener = null;
        mListenerParam = null;
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void dismissDialog() {
        hide();
    }

    public void release() {
        hide();
        mDialog = null;
    }
}
