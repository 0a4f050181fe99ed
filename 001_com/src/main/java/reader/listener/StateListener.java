/*
 * Pair of argument-free callbacks that bracket the start and end of some activity.
 */
package reader.listener;

public interface StateListener {
    //触发开始
    public void onStart();

    //触发结束
    public void onStop();
}
