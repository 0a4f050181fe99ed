package android.support.extend.swipeRefreshLayout.callback;

/**
 * The animated part of a pull-to-refresh indicator, driven through the phases of a pull.
 */
public interface IRefreshProgress {

    void onDragStart();

    /**
     * @param rate     drag progress, 1 at the refresh threshold
     * @param rawRate  the raw drag progress, which may pass 1
     */
    void onDragDown(float rate, float rawRate);

    /**
     * The indicator moves back to its refreshing position; rate runs from the release point to 1.
     */
    void onAnimateToCorrectPostion(float rate);

    void onRefreshing();

    void reset();
}
