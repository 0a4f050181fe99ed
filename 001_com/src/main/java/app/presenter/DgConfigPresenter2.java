package app.presenter;

import com.torbedor.iReader.ui.fragment.DgConfigFragmentKt;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import org.jetbrains.annotations.NotNull;

/**
 * Presenter for DgConfigFragmentKt; adds nothing beyond FragmentPresenter.
 */
public final class DgConfigPresenter2 extends FragmentPresenter<DgConfigFragmentKt> {

    public DgConfigPresenter2(@NotNull DgConfigFragmentKt view) {
        super(view);
    }
}
