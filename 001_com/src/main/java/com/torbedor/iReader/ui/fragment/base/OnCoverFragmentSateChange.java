package com.torbedor.iReader.ui.fragment.base;

import android.view.View;

/**
 * What a FragmentViewContainer asks of the fragment stack behind it. Indexes count from the top:
 * last index 0 is the top fragment.
 */
public interface OnCoverFragmentSateChange {

    int getFragmentCount();

    BaseFragment getTopFragment();

    BaseFragment getFragmentByLastIndex(int lastIndex);

    View getFragmentView(int lastIndex);

    /**
     * True when the top fragment's page is one of the container's children.
     */
    boolean isContainTopFragment();

    /**
     * True when the root fragment has no container of its own, so its page also lives in the
     * fragment container.
     */
    boolean isContainerNull();

    /**
     * The page view was removed from the container.
     */
    void onDestroy(View view);

    /**
     * The page at this last index is dropped without its view being in the container.
     */
    void onDestroy(int lastIndex);

    void setAnimating(boolean animating);
}
