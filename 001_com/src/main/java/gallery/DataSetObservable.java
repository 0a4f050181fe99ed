package gallery;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Observer registry with the same contract as Android's: no nulls, no duplicates (by equals), and
 * every access locked on the list.
 */
public class DataSetObservable {

    public List<DataSetObserver> mObservers;

    public DataSetObservable() {
        mObservers = new ArrayList<DataSetObserver>();
    }

    /**
     * Invokes {@link DataSetObserver#onChanged} on each observer.
     * Called when the contents of the data set have changed. The recipient
     * will obtain the new contents the next time it queries the data set.
     */
    public void notifyChanged() {
        synchronized (mObservers) {
            // Walks backwards so that an observer removing itself inside its callback does not
            // make the next observer be skipped. The lock is reentrant, so that removal does not
            // deadlock.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Invokes {@link DataSetObserver#onInvalidated} on each observer.
     * Called when the data set is no longer valid and cannot be queried again,
     * such as when the data set has been closed.
     */
    public void notifyInvalidated() {
        synchronized (mObservers) {
            // Walks backwards for the same reason as notifyChanged.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onInvalidated();
            }
        }
    }

    /**
     * Adds an observer to the list. The observer cannot be null and it must not already
     * be registered.
     *
     * @param observer the observer to register
     * @throws IllegalArgumentException the observer is null
     * @throws IllegalStateException    the observer is already registered
     */
    public void registerObserver(DataSetObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // Registering the same observer twice fails instead of being ignored, so each observer
            // is called at most once per notify.
            if (mObservers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.add(observer);
        }
    }

    /**
     * Removes a previously registered observer. The observer must not be null;
     * an observer that is not registered is ignored.
     *
     * @param observer the observer to unregister
     * @throws IllegalArgumentException the observer is null
     */
    public void unregisterObserver(DataSetObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            int index = mObservers.indexOf(observer);
            // Removing an observer that is not registered is a no-op, so calling this twice is
            // harmless.
            if (index == -1) {
                return;
            }
            mObservers.remove(index);
        }
    }

    /**
     * Remove all registered observers
     */
    public void clearObservers() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }
}
