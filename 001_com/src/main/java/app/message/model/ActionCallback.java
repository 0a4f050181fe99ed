package app.message.model;

/**
 * Success and failure both hand back a value of the same type T.
 */
public interface ActionCallback<T> {
    void onActionSuccess(T result);

    void onActionFailed(T result);
}
