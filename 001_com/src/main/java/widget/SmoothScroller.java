package widget;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A Scroller that eases out, for programmatic scrolls such as "back to top".
 */
public class SmoothScroller extends Scroller {

    public SmoothScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }
}
