/*
 * Abstract image view that is also a Runnable, with a listener and two byte state codes;
 * STATE_DONE is the value PageStateStore.removeCompleted drops. Subclasses supply resolveSource
 * and isSupported.
 */
package reader.overlay;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

public abstract class OverlayImageView extends ImageView implements Runnable {

    public final static byte STATE_NONE = 0;
    public final static byte STATE_DONE = 2;
    public OverlayListener listener;

    public static OverlayImageView create(Context context, Point viewCenter) {

        return null;

    }

    public OverlayImageView(Context context) {

        super(context);

    }

    public abstract String resolveSource(String source);

    public abstract boolean isSupported(String source);

    public void setListener(OverlayListener listener) {

        this.listener = listener;

    }

}
