package com.torbedor.iReader.ui.view;

/**
 * A view in the MVP pair: it receives the presenter that drives it.
 */
public interface BaseView<P> {

    void setPresenter(P presenter);
}
