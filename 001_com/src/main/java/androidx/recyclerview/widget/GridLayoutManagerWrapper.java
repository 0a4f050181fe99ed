package androidx.recyclerview.widget;

import android.content.Context;

/**
 * The grid layout manager the bookshelf lays its books out with.
 */
public class GridLayoutManagerWrapper extends GridLayoutManager {

    public GridLayoutManagerWrapper(Context context, int spanCount) {
        super(context, spanCount);
    }
}
