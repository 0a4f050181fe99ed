package androidx.recyclerview.widget;

import android.content.Context;
import android.util.Log;

/**
 * GridLayoutManager that survives a layout pass run while the adapter's data changed without
 * being notified: RecyclerView then throws IndexOutOfBoundsException ("Inconsistency detected")
 * from onLayoutChildren; here the pass is dropped instead, and the next notify lays out again.
 */
public class GridLayoutManagerWrapper extends GridLayoutManager {

    private static final String TAG = "GridLayoutManagerWrapper";

    public GridLayoutManagerWrapper(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren", e);
        }
    }
}
