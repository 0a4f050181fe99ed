/*
 * In-process broadcast registry that maps weakly held receivers to the IntentFilter they
 * registered with. Every public method locks mObservers, so registration, removal and delivery run
 * one at a time, and receivers are called while that lock is held. Plain broadcasts reach every
 * live matching receiver. Ordered broadcasts sort the matches by filter priority and stop at the
 * first receiver that aborts. Receivers that were garbage collected are skipped during delivery
 * and removed only by unregisterBroadcastReceiver or unregisterAll.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.collection.ArrayMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 行为观察者管理器，实现类似广播的功能(利用IntentFilter判断是哪个广播),可传递参数
 */
public class ActionObservable {

    /**
     * Keys are WeakReference objects, which compare by identity. Lookups must therefore use the
     * exact key instance taken from keySet; a new WeakReference to the same receiver would not
     * match.
     */
    public final ArrayMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ArrayMap<>();

    /**
     * Linear scan that compares referents by identity; callers hold the lock.
     */
    private boolean isRegistered(ActionReceiver observer) {
        for (WeakReference<ActionReceiver> objectRef : mObservers.keySet()) {
            if (objectRef != null && objectRef.get() == observer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Register a observer to get the callbacks.
     */
    public void registerBroadcastReceiver(ActionReceiver observer, IntentFilter intentFilter) {
        if (observer == null || intentFilter == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        synchronized (mObservers) {
            if (isRegistered(observer)) {
                // 已经注册过了
                throw new IllegalStateException("Observer " + observer + " is already registered.");
            }
            mObservers.put(new WeakReference<>(observer), intentFilter);
        }
    }

    /**
     * Delivers the intent to every receiver whose filter matches its action.
     */
    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            // Iterates a copy of the keys so that a receiver registering or unregistering from
            // inside onReceive on this thread does not disturb the loop. If an entry was removed
            // in the meantime, get returns null and the filter check skips it.
            for (WeakReference<ActionReceiver> objectRef : new ArrayList<>(mObservers.keySet())) {
                ActionReceiver receiver = objectRef != null ? objectRef.get() : null;
                IntentFilter filter = mObservers.get(objectRef);
                if (receiver != null && filter != null && filter.hasAction(intent.getAction())) {
                    receiver.onReceive(null, intent);
                }
            }
        }
    }

    /**
     * Delivers the intent in priority order; returns true once a receiver aborts it.
     */
    public boolean sendOrderedBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iterator = this.mObservers.keySet().iterator();
            List<ActionReceiver> actions = new ArrayList<>();
            while (iterator.hasNext()) {
                WeakReference<ActionReceiver> objectRef = iterator.next();
                ActionReceiver receiver = objectRef != null ? objectRef.get() : null;
                if (receiver != null) {
                    IntentFilter intentFilter = mObservers.get(objectRef);
                    if (intentFilter != null && intentFilter.hasAction(intent.getAction())) {
                        // Copies the filter's priority onto the receiver for this broadcast,
                        // because compareTo reads that field.
                        ActionReceiver.setPriority(receiver, intentFilter.getPriority());
                        actions.add(receiver);
                    }
                }
            }
            // 按优先级从高到低排序，同优先级的接收者都保留
            Collections.sort(actions);

            // The sort is stable, so receivers with equal priority keep their map iteration order.
            // For example, priorities 10, 0 and 5 are called in the order 10, 5, 0.
            Iterator<ActionReceiver> obs = actions.iterator();
            while (obs.hasNext()) {
                ActionReceiver obser = obs.next();
                // Reset before each call so that an abort left over from an earlier broadcast does
                // not end this one.
                obser.abortFlag = false;
                obser.onReceive(null, intent);
                // In the example above, if the priority-5 receiver aborts, the priority-0 receiver
                // is never called and true is returned.
                if (obser.getAbortBroadcastImp()) return true;
            }
        }
        return false;
    }

    /**
     * Unregister all the observers.
     */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * Unregister a previously registered observer; cleared references are removed as well.
     */
    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }

        synchronized (mObservers) {
            for (Iterator<WeakReference<ActionReceiver>> it = mObservers.keySet().iterator(); it.hasNext(); ) {
                WeakReference<ActionReceiver> objectRef = (WeakReference<ActionReceiver>) it.next();
                // Also drops entries whose receiver was collected; an unknown observer is ignored
                // without error.
                if (objectRef == null || objectRef.get() == null || objectRef.get() == observer) {
                    it.remove();
                }
            }
        }
    }


    /**
     * Receiver base used by ordered delivery. priority decides the call order, and ordered
     * delivery checks only abortFlag, which abortBroadcastImp sets.
     */
    public static abstract class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver> {
        public int priority;
        public boolean abortFlag;
        public static int setPriority(ActionReceiver r,int priority){
            r.priority = priority;
            return priority;
        }

        public void abortBroadcastImp() {
            abortFlag = true;
        }
        public boolean getAbortBroadcastImp() {
            return abortFlag;
        }

        @Override
        public int compareTo(ActionReceiver o) {
             // The comparison is reversed so that higher priority sorts first; 10 compared with 5
             // gives -1.
             return this.priority > o.priority ? -1 : (this.priority == o.priority? 0 : 1);
        }
    }
}
