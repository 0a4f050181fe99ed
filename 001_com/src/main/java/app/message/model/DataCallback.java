package app.message.model;

/**
 * <p>
 * Description: (加载数据的一个回调)
 * 当前泛型为要加载的数据对象
 */
public interface DataCallback<T> {
    void onSuccess(T result);

    /**
     * Failure passes the exception itself rather than a code or message.
     */
    void onError(Exception e);
}
