/*
 * Keeps a process-wide list of weakly held account-change callbacks and delivers before and after
 * events to them on the handler returned by APP.getCurrHandler(). Registration, removal, clearing
 * and each posted delivery loop all synchronize on the same lock, so a delivery loop and a list
 * change made through these methods do not overlap. Delivery is asynchronous: the notify methods
 * return right after posting, and callbacks run later on the handler's thread in list order.
 * Entries whose referent was collected stay in the list, skipped by deliveries, until
 * removeCallback sweeps them.
 */
package account;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 账号切换事件分发器。
 * <p>
 * 负责管理 {@link IAccountChangeCallback} 的注册与注销，并在账号发生切换时
 * 通过 {@code APP.getCurrHandler()} 通知所有回调。通过弱引用持有回调。
 * </p>
 */
public class AccountChangeNotifier {

    public static AccountChangeNotifier INSTANCE = new AccountChangeNotifier();

    public static AccountChangeNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Monitor for every list change and for each posted delivery loop; the size checks in the
     * notify methods run outside it.
     */
    public Object lock = new Object();
    /**
     * 回调列表，使用 {@link WeakReference} 持有回调。
     */
    public CopyOnWriteArrayList<WeakReference<IAccountChangeCallback>> callbacks;

    public AccountChangeNotifier() {
        this.callbacks = new CopyOnWriteArrayList();
    }

    /**
     * 注册账号切换回调，已存在的相同回调不会重复注册。
     */
    public void addCallback(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (lock) {
            // Duplicates are found by reference identity, so two equal but distinct objects both
            // register.
            if (!containsCallback(callback)) {
                callbacks.add(new WeakReference(callback));
            }
        }
    }

    private boolean containsCallback(IAccountChangeCallback callback) {
        for (WeakReference<IAccountChangeCallback> cb : callbacks) {
            if (cb != null && cb.get() == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清除所有已注册的回调。
     */
    public void clearCallbacks() {
        synchronized (lock) {
            if (callbacks != null) {
                callbacks.clear();
            }
        }
    }

    /**
     * 通知所有已注册的回调：账号切换完成。
     * <p>
     * 在 {@code APP.getCurrHandler()} 上依次通知每个回调的 {@link IAccountChangeCallback#onAfterAccountChange}。
     * </p>
     */
    public void notifyAfterAccountChange(final String userName, final String uin) {
        // Checked on the caller's thread without the lock; an entry whose referent was collected
        // still counts, so a post can happen when no live callback remains.
        if (callbacks.size() == 0) {
            return;
        }

        // Set before posting, and only when the list is non-empty; an empty list returns before
        // this.
        APP.setSwitchUser(true);

        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                // Held for the whole loop, so addCallback or removeCallback from another thread
                // waits until every callback in this round has run.
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callback : callbacks) {
                        IAccountChangeCallback cb = callback != null ? callback.get() : null;
                        if (cb != null) {
                            cb.onAfterAccountChange(userName, uin);
                        }
                    }
                }
            }
        });
    }

    /**
     * 通知所有已注册的回调：即将发生账号切换。
     * <p>
     * 在 {@code APP.getCurrHandler()} 上依次通知每个回调的 {@link IAccountChangeCallback#onBeforeAccountChange}。
     * </p>
     */
    public void notifyBeforeAccountChange(final String userName, final String uin) {
        if (callbacks.size() == 0) {
            return;
        }
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callback : callbacks) {
                        IAccountChangeCallback cb = callback != null ? callback.get() : null;
                        if (cb != null) {
                            cb.onBeforeAccountChange(userName, uin);
                        }
                    }
                }
            }
        });
    }

    /**
     * 移除指定的账号切换回调。
     * <p>
     * 同时会清理引用已被 GC 的无效弱引用。
     * </p>
     */
    public void removeCallback(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (lock) {
            // Walks from the end so removing index i never shifts entries not yet visited; with
            // entries [a, dead, b] and callback b, index 2 and then index 1 are removed, leaving
            // [a].
            for (int i = callbacks.size() - 1; i >= 0; i--) {
                WeakReference<IAccountChangeCallback> cb = callbacks.get(i);
                if (cb == null || cb.get() == null || cb.get() == callback) {
                    callbacks.remove(i);
                }
            }
        }
    }
}
