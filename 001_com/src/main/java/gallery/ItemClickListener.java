package gallery;

import android.view.View;

public interface ItemClickListener {
    /**
     * when click a view item
     * @param position clicked view position
     * @param data view tag data
     * @param view clicked view
     * @param adapter view 's adapter
     */
    public void onItemClick(int position, Object data, View view, ObservableAdapter adapter);

    /**
     * Takes the same arguments as onItemClick, for a long press.
     */
    public void onItemLongClick(int position, Object data, View view, ObservableAdapter adapter);
}
