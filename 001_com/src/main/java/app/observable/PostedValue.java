/*
 * Keeps one value that can be set directly or posted from any thread, with a single observer
 * notified of changes. Posting stages the value in pendingValue under lock and schedules
 * postRunnable on the main handler. Posts arriving before it runs replace the staged value and
 * reschedule the runnable, so only the latest one is delivered. setValue and setValueQuietly write
 * value at once and cancel a scheduled delivery when one is staged.
 */
package app.observable;

import androidx.annotation.Nullable;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * 持有一个值，可在任意线程投递，并在主线程通知观察者.
 */
public final class PostedValue<T> {
    //用来接收传递过来的数据的观察者
    public Observer2<T> observer;
    /**
     * Guards pendingValue and hasPending together, so staging and taking a value are each atomic.
     */
    public final Object lock = new Object();
    //是否有尚未被postRunnable取走的值，受lock保护
    private boolean hasPending = false;
    public volatile T value = null;
    //传过来的数据会先缓存在这
    public volatile T pendingValue = null;
    //用来主动获取数据
    @Nullable
    public T getValue() {
        return value;
    }
    /**
     * 这方法支持在多个线程中执行
     */
    public void postValue(T newValue) {
        boolean postTask;
        synchronized (lock) {
            // Example: postValue(A) then postValue(B) before the run. The second call sees A
            // staged, so postTask is false; it removes the queued runnable and queues it again,
            // and the run delivers only B.
            postTask = pendingValue == null;
            pendingValue = newValue;
            hasPending = true;
        }
        if (!postTask) {//判断是否post一个任务
            // Removing the earlier scheduled run keeps postRunnable queued once per staged value.
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(postRunnable);
        }
        if(IreaderApplication.getInstance().getMainHandler()!=null) {
            IreaderApplication.getInstance().getMainHandler().post(postRunnable);
        }
    }
    public void postValueDelayed(T newValue,long ms) {
        boolean postTask;
        synchronized (lock) {
            postTask = pendingValue == null;
            pendingValue = newValue;
            hasPending = true;
        }
        if (!postTask) {//判断是否post一个任务
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(postRunnable);
        }

        if(IreaderApplication.getInstance().getMainHandler()!=null) {
            // Rescheduling restarts the delay, so posts arriving less than ms apart keep pushing
            // delivery back.
            IreaderApplication.getInstance().getMainHandler().postDelayed(postRunnable,ms);
        }
    }
    //发送信息的任务
    public final Runnable postRunnable = new Runnable() {
        @SuppressWarnings("unchecked")
         @Override
        public void run() {
            T newValue;
            synchronized (lock) {
                if (!hasPending) {
                    return;
                }
                hasPending = false;
                // Taking and clearing under the lock means a concurrent post either lands before
                // this point and is delivered now, or finds pendingValue null and schedules a new
                // run.
                newValue = (T) pendingValue;
                pendingValue = null;
            }
             // The value is stored and the observer called outside the lock, on the main handler's
             // thread.
             value = newValue;
            if(observer!=null){
                observer.onChanged(value);
            }
        }
    };


    public void setObserver(Observer2<T> observer){
        this.observer=observer;
    }
    public void observeAndNotify(Observer2<T> observer){
        this.observer=observer;
        // Replays the current value at once on the calling thread; a null value is not replayed.
        if(value!=null){
            this.observer.onChanged(value);
        }
    }
    //设值
    public void setValue(T newValue) {
        if (pendingValue != null) {
            //如果这个Post未被执行，把之前postValue的调用无效化
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(postRunnable);
        }
        // The observer is called synchronously on the caller's thread, not through the handler.
        value = newValue;
        if(observer!=null){
            observer.onChanged(value);
        }
    }

    public void setValueQuietly( T newValue){
        if (pendingValue != null) {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(postRunnable);
        }
        // Same as setValue except that the observer is not notified.
        value = newValue;
    }

    //观察者回调接口
    public interface Observer2<T> {
        /**
         * Called when the data is changed.
         * @param t  The new data
         */
        void onChanged(@Nullable T t);//当数据改变的时候调用这个方法
    }





}
