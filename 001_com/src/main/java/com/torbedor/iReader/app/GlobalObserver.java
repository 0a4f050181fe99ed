package com.torbedor.iReader.app;

import java.util.ArrayList;

/**
 * App-wide observers: activities and fragments follow night-mode changes, the reading screen
 * follows the EPUB "use own font" switch.
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean mIsUseSystemFont);
    }

    public static volatile GlobalObserver instance;

    public final ArrayList<NightChangeObserver> nightObservers = new ArrayList<>();
    public final ArrayList<EpubFontSwitchObserver> epubFontObservers = new ArrayList<>();

    public static GlobalObserver getInstance() {
        if (instance == null) {
            synchronized (GlobalObserver.class) {
                if (instance == null) {
                    instance = new GlobalObserver();
                }
            }
        }
        return instance;
    }

    public synchronized void registerNightChangeObserver(NightChangeObserver observer) {
        if (observer != null && !nightObservers.contains(observer)) {
            nightObservers.add(observer);
        }
    }

    public synchronized void unRegisterNightChangeObserver(NightChangeObserver observer) {
        nightObservers.remove(observer);
    }

    public synchronized void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !epubFontObservers.contains(observer)) {
            epubFontObservers.add(observer);
        }
    }

    public synchronized void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        epubFontObservers.remove(observer);
    }

    /**
     * Observers are called on a copy of the list, so one may unregister itself while notified.
     */
    public void notifyNightChange() {
        ArrayList<NightChangeObserver> observers;
        synchronized (this) {
            observers = new ArrayList<>(nightObservers);
        }
        for (NightChangeObserver observer : observers) {
            observer.onNightChanged();
        }
    }

    public void notifyEpubFontSwitchChange(boolean useSystemFont) {
        ArrayList<EpubFontSwitchObserver> observers;
        synchronized (this) {
            observers = new ArrayList<>(epubFontObservers);
        }
        for (EpubFontSwitchObserver observer : observers) {
            observer.onEpubFontSwitchRefresh(useSystemFont);
        }
    }
}
