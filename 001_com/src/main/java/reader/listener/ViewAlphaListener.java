/*
 * Callback reporting a View together with its new float alpha value.
 */
package reader.listener;

import android.view.View;

public interface ViewAlphaListener {

    public void onAlphaChange(View view, float alpha);
}
