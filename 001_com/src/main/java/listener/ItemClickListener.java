package listener;

import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;

/**
 * A row click listener that also handles the row's "more" button. x and y locate where the
 * button's menu should open.
 */
public interface ItemClickListener<T> extends OnItemClickListener<T> {

    void onMoreClick(T item, int position, int x, int y);
}
