/*
 * Holds weakly referenced company-info callbacks in a plain list and calls each live one
 * synchronously on the calling thread. Unlike the account notifier, no lock guards the list, and
 * each method reads or changes it directly on the caller's thread.
 */
package account;

import android.os.Bundle;

import com.torbedor.iReader.plugin.PluginRely;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 公司信息变更通知器。
 * <p>
 * 管理 {@link PluginRely.CompanyInfoChangeCallback} 回调的注册、
 * 移除以及公司信息变更事件的分发。
 */
public class CompanyInfoNotifier {
    public static CompanyInfoNotifier INSTANCE = new CompanyInfoNotifier();

    /**
     * Entries whose referent was collected remain until removeCallback runs;
     * notifyCompanyInfoChange skips them.
     */
    public List<WeakReference<PluginRely.CompanyInfoChangeCallback>> callbacks;

    public CompanyInfoNotifier() {
        this.callbacks = new ArrayList<>();
    }

    public static CompanyInfoNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Compares by reference, so only the very same callback object counts as registered.
     */
    private boolean containsCallback(PluginRely.CompanyInfoChangeCallback callback) {
        for (WeakReference<PluginRely.CompanyInfoChangeCallback> cb : callbacks) {
            if (cb != null && cb.get() == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * 注册公司信息变更回调（已存在的回调不会重复添加）。
     */
    public void addCallback(PluginRely.CompanyInfoChangeCallback callback) {
        if (callback == null) {
            return;
        }
        if (!containsCallback(callback)) {
            callbacks.add(new WeakReference(callback));
        }
    }

    /**
     * 清空所有已注册的回调。
     */
    public void clearCallbacks() {
        if (callbacks != null) {
            callbacks.clear();
        }
    }

    /**
     * 通知所有已注册的回调公司信息已变更。
     *
     * @param bundle 更新后的公司信息
     */
    public void notifyCompanyInfoChange(Bundle bundle) {
        if (callbacks.size() == 0) {
            return;
        }
        // The for-each iterator throws ConcurrentModificationException if a callback adds or
        // removes a registration while this loop runs.
        for (WeakReference<PluginRely.CompanyInfoChangeCallback> callback : callbacks) {
            PluginRely.CompanyInfoChangeCallback cb = callback != null ? callback.get() : null;
            if (cb != null) {
                cb.onCompanyInfoChange(bundle);
            }
        }
    }

    /**
     * 移除指定的公司信息变更回调，同时清理无效（已被GC）的WeakReference。
     */
    public void removeCallback(PluginRely.CompanyInfoChangeCallback callback) {
        if (callback == null) {
            return;
        }
        // Iterates backwards so index removals skip no entries; collected referents are removed
        // whether or not they match the given callback.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            WeakReference<PluginRely.CompanyInfoChangeCallback> cb = callbacks.get(i);
            if (cb == null || cb.get() == null || cb.get() == callback) {
                callbacks.remove(i);
            }
        }
    }
}
