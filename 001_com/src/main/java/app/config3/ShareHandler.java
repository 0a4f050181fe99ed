/*
 * Base class for one share target. Subclasses implement prepare, isSupported and doShare, then
 * report the outcome through notifyFailure or notifySuccess. Each of those shows a toast, calls
 * the listener if it is still reachable, and then drops it. The listener is held only by a
 * SoftReference, so a caller must keep its own strong reference to be sure callbacks arrive.
 */
package app.config3;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.IShareListener;
import com.torbedor.iReader.Platform.Share.ShareBean;
import com.torbedor.iReader.app.APP;

import java.lang.ref.SoftReference;

import app.util.StringUtil;

public abstract class ShareHandler {

    public ShareBean shareBean;
    public SoftReference<IShareListener> listenerRef;

    public ShareHandler(ShareBean bean) {
        shareBean = bean;
    }

    public abstract void prepare();

    public abstract boolean isSupported();

    public abstract void doShare();

    /**
     * An empty message skips the toast but is still passed to onFail. Because both notify methods
     * clear the listener, only the first report after setListener reaches it.
     */
    public void notifyFailure(String message) {
        if (!StringUtil.isEmpty(message)) {
            APP.showToast(message);
        }
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFail(message);
        }
        clearListener();
    }

    public void notifySuccess() {
        APP.showToast(R.string.share_success);
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onSuccess();
        }
        clearListener();
    }

    public void clearListener() {
        listenerRef = null;
    }

    public void setListener(IShareListener listener) {
        // A null listener clears any earlier registration instead of wrapping null.
        listenerRef = listener == null ? null : new SoftReference<IShareListener>(listener);
    }
}
