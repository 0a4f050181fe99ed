/*
 * Guide fragment with no creation animation and gestures disabled, which answers every back press
 * with true.
 */
package com.torbedor.iReader.guide.userNew.ui.fragment;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * 用户新手引导界面
 */

public class UserNewGuideFragment extends BaseFragment {
    @Override
    public int onCreateAnimation(boolean enter) {
        return 0;
    }

    @Override
    public boolean onBackPress() {
        return true;
    }

    @Override
    public boolean enableGesture() {
        return false;
    }
}
