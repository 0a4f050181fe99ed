package listener;

/**
 * Told when a broadcast was meant for another process than the one receiving it.
 */
public interface ProcessListener {
    void onProcessMismatch();
}
