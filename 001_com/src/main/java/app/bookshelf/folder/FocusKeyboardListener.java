/*
 * Requests the soft keyboard for an EditText 400 ms after it gains focus, by posting a
 * KeyboardRunnable on the view; losing focus does nothing.
 */
package app.bookshelf.folder;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

public class FocusKeyboardListener implements View.OnFocusChangeListener {

  public final EditText editText;
  public final Context context;

  public FocusKeyboardListener(EditText editText, Context context) {
    this.editText = editText;
    this.context = context;
  }

  @Override public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      editText.postDelayed(new KeyboardRunnable(this), 400);
    }
  }
}
