/*
 * Pager adapter that shows BaseFragment views without a FragmentManager and calls each fragment's
 * lifecycle methods itself. fragmentInfos is keyed by page position and holds either a live
 * fragment or the Bundle saved from one. instantiateItem reuses a live fragment, or builds a new
 * one with createFragment and runs the create callbacks with the saved Bundle. destroyItem saves
 * state, runs the teardown callbacks and drops the fragment, but keeps its entry so the next build
 * gets that state. saveState and restoreState carry these bundles under the key "infoList".
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentHostCallback;
import androidx.viewpager.widget.PagerAdapter;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import fragmentpager.FragmentInfo;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    public SparseArray<FragmentInfo> fragmentInfos = new SparseArray<FragmentInfo>();

    /**
     * A live fragment writes its state into a new Bundle. A dropped fragment supplies the Bundle
     * kept in its info, and a null info stores null at that position.
     */
    public void saveState(Bundle out) {
        SparseArray<Bundle> infoList = new SparseArray<Bundle>();
        for(int i = 0; i < fragmentInfos.size(); i++){
            int index = fragmentInfos.keyAt(i);
            FragmentInfo info = fragmentInfos.get(index);
            Bundle saveBundle = null;
            if(info != null && info.getFragment() != null){
                saveBundle = new Bundle();
                info.getFragment().onSaveInstanceState(saveBundle);
            }else if (info != null) {
                saveBundle = info.getSavedState();
            }
            infoList.put(index, saveBundle);
        }
        out.putSparseParcelableArray("infoList", infoList);
    }


    /**
     * Only saved bundles are restored; fragments are rebuilt later in instantiateItem, which
     * passes each bundle to onCreate and the view callbacks.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        SparseArray<Bundle> infoList = savedInstanceState.getSparseParcelableArray("infoList");
        if (infoList == null) {
            return;
        }
        for(int i = 0; i < infoList.size(); i++){
            FragmentInfo info = new FragmentInfo();
            info.setSavedState(infoList.valueAt(i));
            fragmentInfos.put(infoList.keyAt(i), info);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentInfo info = fragmentInfos.get(position);
        if (info != null && info.getFragment() != null) {
            BaseFragment fragment = info.getFragment();
            // State is saved before teardown, while the fragment still has its view, so the next
            // instantiateItem for this position can restore it.
            info.saveState(fragment);
            fragment.onDetach();
            fragment.onPause();
            fragment.onStop();
            fragment.onDestroyView();
            fragment.onDestroy();
            // The info stays in the map with its saved state, and only the fragment reference is
            // cleared.
            info.setFragment(null);
        }
        container.clearChildFocus((View) object);
        // The pager passes back the view returned by instantiateItem, so that view is the child
        // removed here.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = null;
        Bundle out = null;
        FragmentInfo info = fragmentInfos.get(position);
        if (info != null) {
            fragment = info.getFragment();
            out = info.getSavedState();
        }

        // A new info replaces any old one, but out has already been read from it, so the earlier
        // saved state is still passed to the callbacks below.
        if (fragment == null) {
            fragment = createFragment(position);
            info = new FragmentInfo(fragment);
            fragmentInfos.put(position, info);

            // Attach a detached host so the fragment can run its lifecycle outside a FragmentManager
            Util.setField(fragment, "mHost", new FragmentHostCallback<Object>(container.getContext(), fragment.getActivity() instanceof ActivityBase ? ((ActivityBase) fragment.getActivity()).getHandler() : new Handler(Looper.getMainLooper()), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            });
            fragment.onAttach(fragment.getActivity());
            fragment.onCreate(out);
            View view = fragment.onCreateView(LayoutInflater.from(fragment.getActivity()), container, null);
            view.setBackgroundDrawable(null);
            // A child that already has a parent cannot be added to another ViewGroup, so it is
            // detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Set by reflection so that fragment.getView() returns this view, as it would under a
            // FragmentManager.
            Util.setField(fragment, "mView", view);
            fragment.onViewCreated(view, out);
            fragment.onActivityCreated(out);
        }


        if (fragment.getView().getParent() != null) {
            ((ViewGroup) fragment.getView().getParent()).removeView(fragment.getView());
        }
        container.addView(fragment.getView());



        // Runs on every instantiate, including when a live fragment is reused, with the state
        // saved for this position or null.
        fragment.onViewStateRestored(out);

        return fragment == null ? null : fragment.getView();
    }

    public abstract BaseFragment createFragment(int position);

    /**
     * Pages are identified by their root view, which is the object instantiateItem returns.
     */
    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
