/*
 * Callbacks for a View scrolling by a float delta and for the end of that scroll.
 */
package reader.listener;

import android.view.View;

public interface ViewScrollListener {

    public void onScroll(View view, float dt);

    public void onScrollEnd(View view);
}
