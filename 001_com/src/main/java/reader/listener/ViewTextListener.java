/*
 * Callback passing a View, its text, an int start position and an associated item object.
 */
package reader.listener;

import android.view.View;

public interface ViewTextListener {

    public void onTextChange(View view, CharSequence text, int start, Object item);
}
