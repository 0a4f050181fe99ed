package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Full-size root view of a page: activities set it as their content and hand it to the cover
 * fragment manager as the root page's container. wrap puts a bare fragment view into one.
 */
public class ActivityContentView extends FrameLayout {

    public ActivityContentView(Context context) {
        super(context);
    }

    public ActivityContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns a new ActivityContentView holding view at full size. view must have no parent.
     */
    public static ActivityContentView wrap(View view) {
        ActivityContentView contentView = new ActivityContentView(view.getContext());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return contentView;
    }
}
