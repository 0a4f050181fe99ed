package android.support.extend.swipeRefreshLayout.callback;

import android.view.animation.Animation;

/**
 * A pull-to-refresh indicator view (see RefreshViewFactory): its size, how far it is pulled and
 * the callbacks for each phase of a pull.
 */
public interface IRefreshProgressView extends IRefreshProgress {

    /**
     * Height of the indicator.
     */
    int getRefreshContainerHeight();

    /**
     * Width of the indicator; -1 fills the width.
     */
    int getRefreshContainerWidth();

    /**
     * True when the content moves down with the indicator.
     */
    boolean isContentCanMove();

    /**
     * Offset the indicator rests at while refreshing.
     */
    int getRefreshOffsetEnd();

    /**
     * Distance that must be pulled to trigger a refresh.
     */
    int getTotalDragDistance();

    /**
     * Delay before the refresh listener is told.
     */
    int getNotifyRefreshDelayMillis();

    /**
     * A refresh started from code, without a pull.
     */
    void onAutoPreRefreshing();

    void setAnimationListener(Animation.AnimationListener listener);
}
