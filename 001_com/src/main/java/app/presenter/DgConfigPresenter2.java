/*
 * Connects a DgConfigFragment to the shared fragment presenter base; the constructor only hands
 * the view to the superclass and keeps no state of its own.
 */
package app.presenter;

import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import org.jetbrains.annotations.NotNull;

/**
 * Presenter for DgConfigFragment; adds nothing beyond FragmentPresenter.
 */
public final class DgConfigPresenter2 extends FragmentPresenter<DgConfigFragment> {

    public DgConfigPresenter2(@NotNull DgConfigFragment view) {
        super(view);
    }
}
