package app.message.model;

/**
 * Success and failure both hand back a value of the same type T.
 */
public interface ActionCallback<T> {
    void onActionSuccess(T result);

    void onActionFailed(T result);

    /**
     * The action was given up (e.g. the user left the order page). Callers that only wait for a
     * result need not react.
     */
    default void onActionCancel(T result) {
    }
}
