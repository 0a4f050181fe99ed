package proxy;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A Context standing in for another one, passing every call on to it.
 */
public class ContextProxy extends ContextWrapper {

    public ContextProxy(Context base) {
        super(base);
    }
}
