package order;

/**
 * Told when a chapter fee request has opened the fee page (and, for preloads, when the request
 * is done).
 */
public interface FeeSuccessCallback {
    void onSuccess();
}
