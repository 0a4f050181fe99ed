package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.torbedor.iReader.tools.Util;

import statusbar.StatusBarHelper;

import java.util.ArrayList;

/**
 * The page stack of one activity. The first fragment is the root page: it lives in the view the
 * activity gives it, or in the fragment container when it has none. Every later fragment is a
 * cover page stacked in a FragmentViewContainer that wraps the activity's content, and can be
 * swiped or animated away.
 * <p>
 * The fragments run in a fragment host of their own. The activity forwards its lifecycle here,
 * and only the top fragment is resumed.
 */
public class CoverFragmentManager implements OnCoverFragmentSateChange {

    /**
     * Implemented by activities that own a CoverFragmentManager.
     */
    public interface CoverFragmentManagerDelegate {
        CoverFragmentManager getCoverFragmentManager();

        /**
         * The view root pages are placed in when they are started for the activity; null means
         * the window's content view.
         */
        default ViewGroup getContentView() {
            return null;
        }

        /**
         * Back was pressed and neither the top page nor a cover page took it; the activity's own
         * back handling follows.
         */
        default void handleBackPressed() {
        }
    }

    public Activity mActivity;
    public FragmentController mController;
    /**
     * Bottom to top: index 0 is the root page.
     */
    public ArrayList<BaseFragment> mFragments = new ArrayList<>();
    /**
     * Views fragment pages are placed into, by view id.
     */
    public SparseArray<ViewGroup> mContainers = new SparseArray<>();
    /**
     * Pages given a view of the activity to live in, by fragment. Their view is made here, in
     * onCreateView with that view as container, and added to it only when it has no parent yet:
     * a page may return the container itself as its view (MainTabFragment does).
     */
    public ArrayMap<Fragment, ViewGroup> mPlacedIn = new ArrayMap<>();
    /**
     * Fragments whose open animation is played once their view exists.
     */
    public ArrayList<BaseFragment> mAnimateIn = new ArrayList<>();
    public FragmentViewContainer mViewContainer;
    public boolean mRootInViewContainer;
    public View mNightView;
    public boolean mGuestureEnable = true;
    public boolean mCreated = false;
    public Fragment mResultFragment;
    public int mResultRequestCode = -1;

    public CoverFragmentManager(Activity activity) {
        mActivity = activity;
        mController = FragmentController.createController(new CoverHostCallback());
        mController.attachHost(null);
        mController.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                ViewGroup container = mPlacedIn.get(f);
                if (container != null) {
                    createViewIn(f, container, savedInstanceState);
                }
            }

            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // The open animation starts as soon as the page is in its container.
                if (f instanceof BaseFragment && mAnimateIn.remove(f)) {
                    startOpenAnimation((BaseFragment) f, v);
                }
            }
        }, false);
    }

    public Context getContext() {
        return mActivity;
    }

    // ---------------------------------------------------------------- starting pages

    public void startFragment(BaseFragment fragment) {
        addFragment(fragment, null, BaseFragment.RESULT_CANCELED, true);
    }

    public void startFragment(BaseFragment fragment, Bundle args) {
        if (fragment != null && args != null) {
            fragment.setArguments(args);
        }
        startFragment(fragment);
    }

    /**
     * Starts the root page inside the given view.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        addFragment(fragment, container, BaseFragment.RESULT_CANCELED, false);
    }

    /**
     * Starts the root page inside the activity's content view.
     */
    public void startFragment(BaseFragment fragment, Activity activity) {
        ViewGroup container = null;
        if (activity instanceof CoverFragmentManagerDelegate) {
            container = ((CoverFragmentManagerDelegate) activity).getContentView();
        }
        if (container == null) {
            container = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        startFragment(fragment, container);
    }

    /**
     * When the page finishes, the page below it gets onFragmentResult with this request code.
     */
    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        addFragment(fragment, null, requestCode, true);
    }

    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(true, fragment, requestCode);
    }

    /**
     * Starts a page created by the page router. With anim false the page appears without its
     * open animation.
     */
    public void startDyncFragmentForResult(boolean anim, BaseFragment fragment, int requestCode) {
        addFragment(fragment, null, requestCode, anim);
    }

    /**
     * The new fragment takes the old one's place: it opens where the old page was, without
     * animation, and the old page is then dropped.
     */
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        int index = mFragments.indexOf(oldFragment);
        if (newFragment == null || index < 0) {
            return;
        }
        ViewGroup container = null;
        if (index == 0 && !mRootInViewContainer && oldFragment.getView() != null) {
            container = mPlacedIn.get(oldFragment);
            if (container == null) {
                container = (ViewGroup) oldFragment.getView().getParent();
            }
        }
        if (index == mFragments.size() - 1) {
            addFragment(newFragment, container, oldFragment.getRequestCode(), false);
        } else {
            // A page under the top is swapped in place. Without a container of its own its view
            // is loaded by the fragment container once the pages above it close.
            newFragment.setCoverFragmentManager(this);
            newFragment.setRequestCode(oldFragment.getRequestCode());
            mFragments.add(index, newFragment);
            FragmentTransaction transaction = mController.getSupportFragmentManager().beginTransaction();
            if (container != null) {
                addTo(transaction, newFragment, container);
            } else {
                transaction.add(newFragment, null);
            }
            transaction.setMaxLifecycle(newFragment, Lifecycle.State.STARTED);
            commit(transaction);
        }
        destroyFragment(oldFragment, false);
    }

    public void addFragment(BaseFragment fragment, ViewGroup container, int requestCode, boolean anim) {
        if (fragment == null) {
            return;
        }
        fragment.setCoverFragmentManager(this);
        fragment.setRequestCode(requestCode);
        BaseFragment lastTop = getTopFragment();
        if (mFragments.isEmpty()) {
            mRootInViewContainer = container == null;
        }
        mFragments.add(fragment);
        if (container == null) {
            ensureViewContainer();
            if (anim && lastTop != null) {
                mAnimateIn.add(fragment);
            }
        }
        FragmentTransaction transaction = mController.getSupportFragmentManager().beginTransaction();
        addTo(transaction, fragment, container);
        if (lastTop != null) {
            // The page below stays started but is paused while covered.
            transaction.setMaxLifecycle(lastTop, Lifecycle.State.STARTED);
        }
        commit(transaction);
        onTopChanged();
    }

    /**
     * A page with a container of its own is added without a container id, so the fragment
     * manager leaves its view alone: createViewIn makes and places it once the page is created.
     * Other pages go into the fragment container.
     */
    private void addTo(FragmentTransaction transaction, BaseFragment fragment, ViewGroup container) {
        if (container != null) {
            mPlacedIn.put(fragment, container);
            transaction.add(fragment, null);
        } else {
            transaction.add(containerIdFor(null), fragment);
        }
    }

    /**
     * Runs the fragment's own view creation with the container and marks the view as made, the
     * way the fragment manager treats a fragment inflated from a layout, so it neither makes the
     * view again nor adds it to a container.
     */
    private void createViewIn(Fragment fragment, ViewGroup container, Bundle savedInstanceState) {
        try {
            Util.getMethod(Fragment.class, "performCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class)
                    .invoke(fragment, fragment.getLayoutInflater(), container, savedInstanceState);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Util.setField(fragment, "mFromLayout", true);
        Util.setField(fragment, "mInLayout", true);
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        if (view.getParent() == null) {
            container.addView(view);
        }
        Util.setField(fragment, "mInnerView", view);
        fragment.onViewCreated(view, savedInstanceState);
    }

    private int containerIdFor(ViewGroup container) {
        if (container == null) {
            container = mViewContainer;
        }
        if (container.getId() == View.NO_ID) {
            container.setId(View.generateViewId());
        }
        mContainers.put(container.getId(), container);
        return container.getId();
    }

    private void commit(FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        try {
            mController.execPendingActions();
        } catch (IllegalStateException e) {
            // Called from inside a fragment transaction: the host handler runs it right after.
        }
    }

    private void startOpenAnimation(final BaseFragment fragment, View view) {
        int resId = fragment.onCreateAnimation(true);
        if (resId == 0) {
            return;
        }
        // A page may name a window animation style (RefundFragment does): its enter animation plays.
        if ("style".equals(mActivity.getResources().getResourceTypeName(resId))) {
            android.content.res.TypedArray style = mActivity.obtainStyledAttributes(resId, new int[]{android.R.attr.windowEnterAnimation});
            resId = style.getResourceId(0, 0);
            style.recycle();
        }
        Animation animation = AnimationUtils.loadAnimation(mActivity, resId);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                fragment.setIsAnimating(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fragment.setIsAnimating(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Wraps the activity's content in the fragment container. The content becomes the container's
     * first page, and cover pages are stacked above it.
     */
    public void ensureViewContainer() {
        if (mViewContainer != null) {
            return;
        }
        mViewContainer = new FragmentViewContainer(mActivity);
        mViewContainer.setStateListener(this);
        mViewContainer.attachToActivity(mActivity);
        updateGesture();
    }

    // ---------------------------------------------------------------- finishing pages

    /**
     * Drops the page at once. Finishing the only page finishes the activity.
     */
    public void finishFragment(BaseFragment fragment) {
        finishFragment(fragment, true);
    }

    /**
     * Drops the page at once. With finishActivity false the only page is dropped without closing
     * the activity, for example to install a fresh root page in its place.
     */
    public void finishFragment(BaseFragment fragment, boolean finishActivity) {
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        if (index == 0 && mFragments.size() == 1 && finishActivity) {
            mActivity.finish();
            return;
        }
        View view = fragment.getView();
        if (view != null && view.getParent() == mViewContainer) {
            // The container reports the removal back through onDestroy(View).
            mViewContainer.removeViewInLayout(view);
            if (mFragments.contains(fragment)) {
                destroyFragment(fragment, true);
            }
        } else {
            destroyFragment(fragment, true);
        }
    }

    /**
     * Closes the top page with its close animation, or by sliding it out; any other page is
     * dropped at once.
     */
    public void finishFragmentWithAnimation(BaseFragment fragment) {
        if (fragment == getTopFragment() && mViewContainer != null && fragment.getView() != null
                && fragment.getView().getParent() == mViewContainer && mFragments.size() > 1) {
            mViewContainer.finishTopFragment();
        } else {
            finishFragment(fragment);
        }
    }

    /**
     * Closes every page above the root page; the top one slides out.
     */
    public void clearTop() {
        if (mViewContainer != null) {
            mViewContainer.resetToRoot();
        }
    }

    /**
     * With switchMode the pages above the root are dropped at once, otherwise the top one slides
     * out.
     */
    public void clearTop(boolean switchMode) {
        if (mViewContainer != null) {
            mViewContainer.resetStack(switchMode);
        }
    }

    private void destroyFragment(BaseFragment fragment, boolean deliverResult) {
        int index = mFragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == mFragments.size() - 1;
        mFragments.remove(index);
        mAnimateIn.remove(fragment);
        fragment.setIsFinishing(true);
        if (fragment == mResultFragment) {
            mResultFragment = null;
        }
        View view = fragment.getView();
        ViewGroup placedIn = mPlacedIn.remove(fragment);
        if (view != null && view.getParent() != null && view != placedIn) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        FragmentTransaction transaction = mController.getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        BaseFragment top = getTopFragment();
        if (wasTop && top != null) {
            transaction.setMaxLifecycle(top, Lifecycle.State.RESUMED);
        }
        commit(transaction);
        if (wasTop && top != null && deliverResult) {
            top.onFragmentResult(fragment.getRequestCode(), fragment.getResultCode(), fragment.getResultData());
        }
        onTopChanged();
    }

    private void onTopChanged() {
        updateGesture();
        if (mNightView != null) {
            mNightView.invalidate();
        }
    }

    /**
     * Cover pages can always be swiped away (each page may still refuse through
     * enableScrollRight). The root page can only be swiped away, closing the activity, when the
     * gesture is on and another activity of the task lies beneath.
     */
    private void updateGesture() {
        if (mViewContainer == null) {
            return;
        }
        boolean hasCover = mFragments.size() > (mRootInViewContainer ? 0 : 1);
        mViewContainer.setScrollRightEnabled(hasCover || (mGuestureEnable && !mActivity.isTaskRoot()));
    }

    // ---------------------------------------------------------------- state

    public BaseFragment getTopFragment() {
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }

    @Override
    public BaseFragment getFragmentByLastIndex(int lastIndex) {
        int index = mFragments.size() - 1 - lastIndex;
        if (index < 0 || index >= mFragments.size()) {
            return null;
        }
        return mFragments.get(index);
    }

    @Override
    public int getFragmentCount() {
        return mFragments.size();
    }

    public int indexOfFragment(BaseFragment fragment) {
        return mFragments.indexOf(fragment);
    }

    @Override
    public View getFragmentView(int lastIndex) {
        BaseFragment fragment = getFragmentByLastIndex(lastIndex);
        return fragment == null ? null : fragment.getView();
    }

    @Override
    public boolean isContainTopFragment() {
        BaseFragment top = getTopFragment();
        return top != null && mViewContainer != null && top.getView() != null && top.getView().getParent() == mViewContainer;
    }

    @Override
    public boolean isContainerNull() {
        return mRootInViewContainer;
    }

    /**
     * True while a cover page is shown above the root page.
     */
    public boolean isCoverViewShow() {
        return mFragments.size() > (mRootInViewContainer ? 0 : 1) && isContainTopFragment();
    }

    /**
     * Another page can be stacked while no page is sliding and the activity is not finishing.
     */
    public boolean isEnableAddLayer() {
        return !mActivity.isFinishing() && (mViewContainer == null || mViewContainer.isAnimatorFinished());
    }

    @Override
    public void onDestroy(View view) {
        for (int i = mFragments.size() - 1; i >= 0; i--) {
            BaseFragment fragment = mFragments.get(i);
            if (fragment.getView() == view) {
                destroyFragment(fragment, true);
                if (mFragments.isEmpty()) {
                    // The only page was swiped away: the activity closes.
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, 0);
                }
                return;
            }
        }
        // The root page itself was swiped away: the activity closes.
        if (mViewContainer != null && mViewContainer.getChildCount() == 0 && !mActivity.isFinishing()) {
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDestroy(int lastIndex) {
        BaseFragment fragment = getFragmentByLastIndex(lastIndex);
        if (fragment != null) {
            destroyFragment(fragment, false);
        }
    }

    @Override
    public void setAnimating(boolean animating) {
        BaseFragment top = getTopFragment();
        if (top != null && top.isAnimating() != animating) {
            top.setIsAnimating(animating);
        }
    }

    public void setGuestureEnable(boolean enable) {
        mGuestureEnable = enable;
        updateGesture();
    }

    /**
     * The night shadow drawn over the window; it is redrawn whenever the top page changes.
     */
    public void setNightView(View nightView) {
        mNightView = nightView;
    }

    public void setStatusBarMode(boolean needLightStatusBar) {
        StatusBarHelper.updateStatusBarMode(mActivity, needLightStatusBar);
    }

    /**
     * Only the top page decides the status bar mode.
     */
    public void setStatusBarMode(BaseFragment fragment, boolean needLightStatusBar) {
        if (fragment == getTopFragment()) {
            setStatusBarMode(needLightStatusBar);
        }
    }

    // ---------------------------------------------------------------- activity forwarding

    public void startActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        mResultFragment = fragment;
        mResultRequestCode = requestCode;
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the fragment that asked for it, or to the top page otherwise.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment target = mResultFragment;
        if (target == null || requestCode != mResultRequestCode) {
            target = getTopFragment();
        }
        mResultFragment = null;
        mResultRequestCode = -1;
        if (target != null && target.isAdded()) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPostCreate() {
        ensureViewContainer();
        mController.execPendingActions();
    }

    private void ensureCreated() {
        if (!mCreated) {
            mCreated = true;
            mController.dispatchCreate();
            mController.dispatchActivityCreated();
        }
    }

    public void onStart() {
        ensureCreated();
        mController.dispatchStart();
    }

    public void onResume() {
        ensureCreated();
        mController.dispatchResume();
        mController.execPendingActions();
    }

    public void onPause() {
        mController.dispatchPause();
    }

    public void onStop() {
        mController.dispatchStop();
    }

    public void onDestroy() {
        mController.dispatchDestroy();
        mFragments.clear();
        mPlacedIn.clear();
        mAnimateIn.clear();
        mContainers.clear();
        mResultFragment = null;
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        mController.dispatchMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * The top page goes first; a cover page left alone is closed.
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        if (isCoverViewShow()) {
            finishFragmentWithAnimation(top);
            return true;
        }
        if (mActivity instanceof CoverFragmentManagerDelegate) {
            ((CoverFragmentManagerDelegate) mActivity).handleBackPressed();
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyUp(keyCode, event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        BaseFragment top = getTopFragment();
        return top != null && top.dispatchTouchEvent(ev);
    }

    /**
     * Hosts the page fragments in the activity: pages are placed into the registered container
     * views, and activity starts are routed back through this manager.
     */
    public class CoverHostCallback extends FragmentHostCallback<Activity> {

        public CoverHostCallback() {
            super(mActivity, new Handler(Looper.getMainLooper()), 0);
        }

        @Override
        public Activity onGetHost() {
            return mActivity;
        }

        @Override
        public LayoutInflater onGetLayoutInflater() {
            // A clone, so each fragment can set its own inflater factory.
            return mActivity.getLayoutInflater().cloneInContext(mActivity);
        }

        @Override
        public View onFindViewById(int id) {
            return mContainers.get(id);
        }

        @Override
        public boolean onHasView() {
            return true;
        }

        @Override
        public boolean onShouldSaveFragmentState(Fragment fragment) {
            return false;
        }

        @Override
        public void onStartActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
            if (requestCode == -1) {
                mActivity.startActivity(intent, options);
            } else {
                startActivityForResult(fragment, intent, requestCode);
            }
        }

        @Override
        public void onRequestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
            ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
        }
    }
}
