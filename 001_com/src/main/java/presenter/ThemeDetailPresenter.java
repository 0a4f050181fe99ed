package presenter;

import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * Presenter of the skin detail page; the page keeps its own download and apply logic.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    public ThemeDetailPresenter(ThemeDetailFragment fragment) {
        super(fragment);
    }
}
