package com.torbedor.iReader.ui.presenter;

/**
 * Holds the view a presenter works for. The view is set in the constructor and dropped by
 * destroyUI, so callbacks that arrive later can check isViewAttached first.
 */
public class BasePresenter<V> {

    public V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    /**
     * Releases the view. After this, getView returns null and isViewAttached returns false.
     */
    public void destroyUI() {
        mView = null;
    }
}
