/*
 * Interface pairing a reset action with a check of whether the object is active.
 */
package account;

public interface Resettable {
    void reset();

    boolean isActive();
}
