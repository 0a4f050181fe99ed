/*
 * Process-wide singleton that maps a page position to a state code; removeCompleted drops the
 * entries equal to OverlayImageView.STATE_DONE.
 */
package reader.overlay;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.reject.VersionCode;

import java.util.Iterator;

public class PageStateStore {

    public static volatile PageStateStore instance;

    public ArrayMap<Integer, Integer> states = new ArrayMap<Integer, Integer>();

    // 单例创建该对象
    public static PageStateStore getInstance() {

        // Double-checked locking; instance is volatile so other threads see a fully built object.
        if (instance == null) {

            synchronized (PageStateStore.class) {

                if (instance == null) {

                    instance = new PageStateStore();

                    return instance;

                }

            }

        }

        return instance;

    }

    public void putState(int position, int type) {

        if (states.containsKey(position)) {

            states.remove(position);

        }

        states.put(position, type);

    }

    public void clearStates() {

        states.clear();

    }
    
    /**
     * Expects a stored position: check contains first, since an absent position has no value to
     * unbox.
     */
    public int getState(int position) {

        return states.get(position);

    }

    public boolean contains(int position) {

        return states.containsKey(position);

    }

    @VersionCode(11300)
    public void removeCompleted() {

        // Removes entries through the key-set iterator, so the map shrinks as it is walked.
        Iterator<Integer> iterator = states.keySet().iterator();

        while (iterator.hasNext()) {

            Integer key = iterator.next();

            if (states.get(key) == OverlayImageView.STATE_DONE) {

                iterator.remove();

            }

        }

    }

}
