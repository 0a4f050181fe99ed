/*
 * Single callback receiving a result object and an error code.
 */
package callback;

public interface ResultCallback {
    void onResult(Object result, int errorCode);
}
