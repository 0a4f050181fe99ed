/*
 * Callback that delivers a ready Context together with a ContextProxy.
 */
package app.callback;

import android.content.Context;

import proxy.ContextProxy;

public interface ContextListener {
    void onContextReady(Context context, ContextProxy contextProxy);
}
