package callback;

/**
 * Told the json a fee page hands to the reader through ChargeManager (its "url" is the re-order
 * page).
 */
public interface JsBridgeCallback {
    void onJsCall(String info);
}
