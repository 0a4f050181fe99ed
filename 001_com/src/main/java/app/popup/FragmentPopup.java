/*
 * Base for popups tied to a fragment: it holds the fragment weakly so the popup does not keep it
 * alive. close and enqueue go through the shared PopupQueue; showing, dismissing, priority and
 * readiness are left to subclasses.
 */
package app.popup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.ref.WeakReference;

import popup.Popup;

public abstract class FragmentPopup<T extends BaseFragment> implements Popup {

    public WeakReference<BaseFragment> fragmentRef;

    public FragmentPopup(T fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public abstract void show();

    @Override
    public abstract void dismiss();

    @Override
    public abstract boolean isShowing();

    @Override
    public void close() {
        PopupQueue.getInstance().dismissPopup(this);
    }

    @Override
    public void enqueue() {
        PopupQueue.getInstance().enqueue(this);
    }

    @Override
    public abstract int getPriority();

    @Override
    public abstract boolean canShowNow();

    @Override
    public T getFragment() {
        if (fragmentRef == null) {
            return null;
        }
        // Returns null once the fragment has been collected; PopupQueue then drops the popup from
        // its pending list.
        return (T) fragmentRef.get();
    }

}
