package reader;

import android.view.MotionEvent;
import android.view.View;

/**
 * Takes over the reader's multi-finger gestures (zooming and moving the page) once one has
 * started.
 */
public interface TouchHelper {

    boolean isScaling();

    boolean isScrolling();

    /** Handles the event of the gesture on view v; true when it was used. */
    boolean onTouch(View v, MotionEvent event);

    /** false once the fingers are up and the gesture is over. */
    void setTouching(boolean touching);
}
