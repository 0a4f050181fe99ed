package fragmentpager;

import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A pager page's fragment and the state saved from it, which outlives the fragment so the page
 * can be rebuilt.
 */
public class FragmentInfo {

    public BaseFragment fragment;
    public Bundle savedState;

    public FragmentInfo() {
    }

    public FragmentInfo(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    /**
     * Keeps the fragment's current instance state.
     */
    public void saveState(BaseFragment fragment) {
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        savedState = state;
    }
}
