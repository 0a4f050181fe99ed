package filter;

import android.view.View;

/**
 * Callbacks of the shelf filter bar (ShelfHeaderFilterLayout): leaving the filter, its expand or
 * collapse animation starting and ending, and a filter option being chosen.
 */
public interface FilterListener {

    void onResetShelf();

    void onAnimatingChanged(boolean animating);

    void onSortSelected(View view, int position);
}
