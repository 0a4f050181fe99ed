package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Presenter of a BaseFragment. The fragment forwards its lifecycle callbacks here, in the order
 * the framework calls them, and offers each handler message to handleMessage first.
 */
public class FragmentPresenter<V extends BaseFragment> extends BasePresenter<V> {

    public FragmentPresenter(V fragment) {
        super(fragment);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    /**
     * Returns true when the message was handled, so the fragment does not pass it on.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * The view counts as attached only while the fragment is set and still added to its host.
     */
    @Override
    public boolean isViewAttached() {
        return mView != null && mView.getActivity() != null;
    }
}
