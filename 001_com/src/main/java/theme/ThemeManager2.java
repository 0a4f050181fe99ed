package theme;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Night-mode listeners of the reading page. Views register in one of two sets: theme listeners
 * stay until the reader releases them; stored listeners belong to a reader window and are dropped
 * when a window closes. Views are held weakly, so an unregistered view can still be collected.
 */
public class ThemeManager2 {

    private static volatile ThemeManager2 instance;

    public final Set<OnThemeChangedListener> themeListeners =
            Collections.newSetFromMap(new WeakHashMap<OnThemeChangedListener, Boolean>());
    public final Set<OnThemeChangedListener> storedListeners =
            Collections.newSetFromMap(new WeakHashMap<OnThemeChangedListener, Boolean>());

    public static ThemeManager2 getInstance() {
        if (instance == null) {
            synchronized (ThemeManager2.class) {
                if (instance == null) {
                    instance = new ThemeManager2();
                }
            }
        }
        return instance;
    }

    public synchronized void addThemeListener(OnThemeChangedListener listener) {
        if (listener != null) {
            themeListeners.add(listener);
        }
    }

    public void register(OnThemeChangedListener listener) {
        addThemeListener(listener);
    }

    public void addListener(OnThemeChangedListener listener) {
        addThemeListener(listener);
    }

    public void addNightThemeListener(OnThemeChangedListener listener) {
        addThemeListener(listener);
    }

    public synchronized void addStoreListener(OnThemeChangedListener listener) {
        if (listener != null) {
            storedListeners.add(listener);
        }
    }

    public void registerStored(OnThemeChangedListener listener) {
        addStoreListener(listener);
    }

    public void addThemeChangeListener(OnThemeChangedListener listener) {
        addStoreListener(listener);
    }

    public synchronized void removeListener(OnThemeChangedListener listener) {
        themeListeners.remove(listener);
        storedListeners.remove(listener);
    }

    /**
     * Calls every registered listener; copies are walked so listeners may unregister meanwhile.
     */
    public void notifyThemeChanged(boolean isNight) {
        ArrayList<OnThemeChangedListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(themeListeners);
            for (OnThemeChangedListener listener : storedListeners) {
                if (!themeListeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
        for (OnThemeChangedListener listener : listeners) {
            if (listener != null) {
                listener.onThemeChanged(isNight);
            }
        }
    }

    /**
     * A reader window closed: the views stored for it are no longer shown.
     */
    public synchronized void onWindowClosed() {
        storedListeners.clear();
    }

    /**
     * The reader is closing: drops every listener.
     */
    public synchronized void release() {
        themeListeners.clear();
        storedListeners.clear();
    }
}
