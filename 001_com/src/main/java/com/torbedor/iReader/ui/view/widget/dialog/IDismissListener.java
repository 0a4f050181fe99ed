package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.DialogInterface;

/**
 * Told when a dialog is dismissed, together with the model object the dialog was shown with.
 */
public interface IDismissListener {

    void onDismiss(DialogInterface dialog, Object model);
}
