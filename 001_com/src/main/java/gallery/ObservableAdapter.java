/*
 * Adapter base separate from Android's adapter classes. Subclasses supply count, items and views,
 * and the shared DataSetObservable relays change and invalidation notices to registered observers.
 */
package gallery;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带数据观察者的Adapter基类
 * 定义了common methods
 */
public abstract class ObservableAdapter {
    public DataSetObservable observable;

    public ObservableAdapter() {
        observable = new DataSetObservable();
    }

    public  abstract  int getCount();
    public abstract Object getItem(int position);
    public abstract View getView(ViewGroup parent, ViewGroup convertView,int type);

    /**
     * Does nothing here; subclasses override it when they have state to clear.
     */
    public void reset(){};

    public void notifyDataSetInvalidated() {
        observable.notifyInvalidated();
    }

    /**
     * Notifies observers that the data set has changed.
     */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    /**
     * Throws for a null observer or one already registered, as DataSetObservable enforces.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Clean all adapter info
     */
    public void unregisterAll() {
        observable.clearObservers();
    }

}
