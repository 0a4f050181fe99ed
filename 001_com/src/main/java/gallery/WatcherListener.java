/*
 * Callback that WatcherHub calls with whatever object notifyWatchers receives.
 */
package gallery;

/**
 * 消息观察者
 * <li>通过WatcherHub的addWatcher()注册，不再需要时调用removeWatcher()移除
 */
public interface WatcherListener {
	void notifyWatcher(Object changedData);
}
