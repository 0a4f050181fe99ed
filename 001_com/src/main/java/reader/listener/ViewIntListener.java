/*
 * Callback reporting an int value change for a given View.
 */
package reader.listener;

import android.view.View;

public interface ViewIntListener {

    public void onValueChange(View view, int value);
}
