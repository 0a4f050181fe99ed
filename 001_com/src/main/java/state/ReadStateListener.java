package state;

/**
 * Told when the reader's auto reading starts and stops. setAutoReading(false) tells a listener
 * that auto reading has been quit.
 */
public interface ReadStateListener {

    void onAutoReadStart();

    void onAutoReadStop();

    void setAutoReading(boolean autoReading);
}
