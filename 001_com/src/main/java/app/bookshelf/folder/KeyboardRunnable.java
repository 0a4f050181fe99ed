/*
 * Asks UiUtil to show the soft keyboard for the listener's EditText, using its context;
 * FocusKeyboardListener posts it.
 */
package app.bookshelf.folder;

import com.torbedor.iReader.tools.UiUtil;

public class KeyboardRunnable implements Runnable {

    public final FocusKeyboardListener listener;

    public KeyboardRunnable(FocusKeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        UiUtil.requestVirtualKeyboard(listener.context, listener.editText);

    }
}
