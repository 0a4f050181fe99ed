/*
 * Holds one long value, taken from the constructor's packageSize.
 */
package instance;

public class Timestamp2 {
    public long timestamp;

    public Timestamp2(boolean networkValid, boolean bookIdVerified, boolean tokenVerified, long packageSize){
        timestamp = packageSize;
    }
}
