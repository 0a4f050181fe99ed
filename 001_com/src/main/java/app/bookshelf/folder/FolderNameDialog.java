/*
 * Shows a dialog that either renames an existing bookshelf folder or creates a new one, chosen by
 * folderId. The save button is enabled only while the trimmed name is non-empty. Focusing the
 * field brings up the keyboard after a short delay.
 */
package app.bookshelf.folder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.bookshelf2.BookShelfFolderHelper;

public class FolderNameDialog {

  public static void show(final Context context, final int folderId, final String folderName) {

    View customView = LayoutInflater.from(context).inflate(R.layout.bookshelf_folder_name_dialog, null);

    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    customView.setLayoutParams(params);

    TextView title = customView.findViewById(R.id.folder_name_dialog_title);
    final EditText editText = customView.findViewById(R.id.folder_name_dialog_edit);
    TextView btnCancel = customView.findViewById(R.id.folder_name_dialog_btn_cancel);
    final TextView btnSave = customView.findViewById(R.id.folder_name_dialog_btn_save);

    // Added before the setText below, so in edit mode the prefilled name runs this watcher and
    // sets the button's initial state.
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        btnSave.setEnabled(s.toString().trim().length() > 0);
      }
    });


    // Ids above 1 edit an existing folder; 1 or less create a new one.
    final boolean isEdit = folderId > 1;
    if (isEdit) {
      title.setText(R.string.bookshelf_foldername_dialog_title_edit);
      editText.setText(folderName);
      // Puts the cursor after the name; the catch covers a null folderName, whose length call
      // throws.
      try {
        editText.setSelection(folderName.length());
      } catch (Exception e) {}

    } else {
      title.setText(R.string.bookshelf_foldername_dialog_title_create);
      // The field starts empty and the watcher has not run yet, so the button is disabled here.
      btnSave.setEnabled(false);
    }

    editText.setOnFocusChangeListener(new FocusKeyboardListener(editText, context));

    // Touching outside does not close the dialog, so only cancel or a successful save dismisses
    // it.
    final ZYDialog dialog = ZYDialog.newDialog(context).setCanceledOnTouchOutside(false).setRootView(customView).setGravity(Gravity.CENTER).setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT).create();
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    btnSave.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = editText.getText().toString().trim();
        if (isEdit) {
          // An unchanged name only shows a toast and keeps the dialog open.
          if (name.equals(folderName)) {
            APP.showToast(R.string.bookshelf_foldername_dialog_same);
          } else {
            BookShelfFolderHelper.renameFolder(folderId, name);
            dialog.dismiss();
          }
        } else {
          BookShelfFolderHelper.createFolder(-1, name);
          dialog.dismiss();
        }
      }
    });

    dialog.show();
  }
}
