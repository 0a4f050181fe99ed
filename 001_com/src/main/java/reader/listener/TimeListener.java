/*
 * Timer-style callback pair: a start notice and a tick carrying a long time value.
 */
package reader.listener;

public abstract interface TimeListener {

    public abstract void onTick(long time);

    public abstract void onStart();
}
