package gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心，采用观察者模式
 */
public class WatcherHub {

    /**
     * Created lazily by getInstance under the class lock; there is one shared hub per process.
     */
    public static WatcherHub instance;

    public List<WatcherListener> watchers;

    public WatcherHub() {
        watchers = new ArrayList<WatcherListener>();
    }

    public static WatcherHub getInstance() {
        synchronized (WatcherHub.class) {
            if (instance == null) {
                instance = new WatcherHub();
            }
            return instance;
        }
    }

    /**
     * Invokes {@link WatcherListener#notifyWatcher(Object)} on each observer.
     */
    public void notifyWatchers(Object changedData) {
        synchronized (watchers) {
            // Walks backwards so a watcher can remove itself during its callback without the next
            // one being skipped. Null entries are passed over.
            for (int i = watchers.size() - 1; i >= 0; i--) {
                if (watchers.get(i) != null)
                    watchers.get(i).notifyWatcher(changedData);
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
    public void addWatcher(WatcherListener observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (watchers) {
            // A second add of the same watcher (by equals) throws rather than being ignored, so
            // each watcher is notified once.
            if (watchers.contains(observer)) {
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            watchers.add(observer);
        }
    }

    /**
     * Removes a previously registered observer. The observer must not be null;
     * an observer that is not registered is ignored.
     *
     * @param observer the observer to unregister
     * @throws IllegalArgumentException the observer is null
     */
    public void removeWatcher(WatcherListener observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (watchers) {
            int index = watchers.indexOf(observer);
            // Removing an unknown watcher is a no-op.
            if (index == -1) {
                return;
            }
            watchers.remove(index);
        }
    }
}
