package citywindow;

/**
 * Told the re-order data a fee page hands over: a json whose "url" is the page to open when the
 * order has to be made again (empty: no re-order).
 */
public interface ReOrderUrlListener {
    void onReOrderUrl(String json);
}
