/*
 * Base list adapter that keeps its own copy of the row data and answers counts, items and ids from
 * it, leaving getView to subclasses; viewType is only stored, for subclasses to read.
 */
package reader.popup;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends BaseAdapter {
    public List items = new ArrayList();
    public LayoutInflater inflater;
    public int viewType;

    /**
     * Copies the given list into items, so later edits to the caller's list do not reach the
     * adapter; a null list leaves it empty.
     */
    public BaseListAdapter(List list, int type) {
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);
        }
        this.inflater = (LayoutInflater) APP.getAppContext().getSystemService("layout_inflater");
        this.viewType = type;
    }

    public void clearItems() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    public List getItems() {
        return this.items;
    }

    public boolean removeItem(Object obj) {
        return this.items.remove(obj);
    }

    /**
     * A null list is ignored and the current rows stay.
     */
    public void replaceItems(List list) {
        if (list != null) {
            this.items.clear();
            this.items.addAll(list);
        }
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

}
