/*
 * Callback that binds a TextPosition to a given View.
 */
package reader.listener;

import android.view.View;

import app.bookshelf.TextPosition;

public abstract interface ViewDataListener {

    public abstract void onDataBind(View view, TextPosition tp);
}
