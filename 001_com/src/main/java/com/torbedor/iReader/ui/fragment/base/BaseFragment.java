/*
 * Base fragment that fans each lifecycle callback out to an optional presenter, an optional
 * ILifeCycle hook and a HandlerMessageHelper, and also sets up a shared toolbar, night-mode
 * observation, page-show event reporting, exposure tracking and the play float window. It can be
 * hosted by a CoverFragmentManager, which then handles finishing, result passing and
 * startActivityForResult, or directly by an activity, which the casts here expect to be an
 * ActivityBase. Handler messages go to the presenter first, then to a weakly held parent callback.
 * onAttach creates mHelper, and onResume, onPause, onStop, onDestroy and onActivityResult call it
 * without a null check, so attach must come first.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainer;
import androidx.fragment.app.FragmentHostCallback;

import account.AccountTaskBase;

import com.torbedor.iReader.Platform.Collection.EventInfo;
import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

import java.lang.ref.WeakReference;

import app.observable.PlayFloatManager;

import app.playback2.AudioPlayEntryUtils;

import app.toolbar.ToolbarHelper;

import app.expose.FragmentExposeTracker;

import app.promo.PopupDispatcher;

import app.promo.PhoneTimeTip;

import event.EventTracker;

/**
 * P is the presenter type supplied through setPresenter. Most public methods here are hooks that
 * return a neutral default (false, null, 0 or an empty string) for subclasses to override.
 */
public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment implements Handler.Callback, BaseView<P>, GlobalObserver.NightChangeObserver, IToolbar {

    /**
     * Starting value for both mResultCode and mRequestCode.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * Held weakly so the fragment does not keep its activity or parent alive. It is set in
     * onAttach when the activity implements Handler.Callback, or through setParentCallbak.
     */
    public WeakReference<Handler.Callback> mParentCallbak;
    /**
     * When null, finish and finishWithoutAnimation do nothing and startActivityForResult falls
     * back to the plain fragment call.
     */
    public CoverFragmentManager mFragmentManager;
    public int mResultCode = RESULT_CANCELED;
    public int mRequestCode = RESULT_CANCELED;
    public Intent mResultData = null;
    /**
     * Built in onAttach through onCreateHandlerMessager; getHandler returns null until then.
     */
    public HandlerMessageHelper mHelper = null;
    public ListDialogHelper mListDialogHelper;
    public P mPresenter;
    public ZYToolbar mToolbar;//统一Toolbar
    /**
     * onAttach replaces this with the activity's isTransparentStatusBarAble value before
     * initToolbar reads it.
     */
    public boolean mIsImmersive = true;//统一Toolbar的沉浸式特性
    /**
     * isFinishing returns this flag only when the activity is neither finishing nor destroyed.
     */
    public boolean mIsFinishing = false;
    public boolean mIsAnimating = false;
    /**
     * Created on the first onResume. Keys reach it only while its menu is showing.
     */
    public WindowControl mControl;
    public ZyEditorView mEditorView;
    /**
     * Gets onCreate from onViewCreated, so the hook can already see the view, then onStart,
     * onResume, onPause, onStop and onDestory.
     */
    public ILifeCycle mLifeCycle;//统一生命周期管理

    /**
     * Created lazily by bindExposeView, and only when getExposeView returns a view.
     */
    @VersionCode(20000)
    public FragmentExposeTracker mExposeHelper;
    /**
     * Collapsed on every onPause.
     */
    public FloatViewGroup mFloatView;

    @VersionCode(730)
    public int mFloatOffset = 0;

    @Override
    public void assembleToolbar() {

    }

    /**
     * Always returns false, even after forwarding, so the host still handles the key.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mControl != null && mControl.hasShowMenu()) {
            mControl.dispathKey(event);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * When the menu key is released and no window menu is showing, the subclass can open its own
     * menu through onMenuOpened. Returning true consumes the key.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (mControl != null && !mControl.hasShowMenu()) {
                if (onMenuOpened()) return true;
            }
        }
        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    /**
     * Called with false from onViewCreated and with true from onExposeViewReady. Both calls reuse
     * one tracker, and a fragment without an expose view never gets one.
     */
    private void bindExposeView(boolean isLoadLazyView) {
        if (getExposeView() == null) {
            return;
        }
        if (mExposeHelper == null) {
            mExposeHelper = new FragmentExposeTracker(this);
        }
        mExposeHelper.startTracking(isLoadLazyView);
    }

    @VersionCode(20000)
    public void onExposeViewReady() {
        bindExposeView(true);
    }

    public void setWindowControl() {
        if (mControl == null) {
            mControl = new WindowControl(this);
        }
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    public String getTitle() {
        return null;
    }

    public void onAnimation(boolean isOpen) {

    }

    /**
     * 进出都没有动画时才允许手势
     */
    public boolean enableGesture() {
        // With the default onCreateAnimation returning 0 both ways, gestures stay enabled until a
        // subclass supplies an enter or exit animation.
        return onCreateAnimation(true) == 0 && onCreateAnimation(false) == 0;
    }

    public boolean onBackPress() {
        return false;
    }

    public int onCreateAnimation(boolean isOpen) {
        return 0;
    }

    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    public boolean isFullScreen() {
        return true;
    }

    /**
     * Returns null before the view exists and after it is destroyed, instead of throwing.
     */
    public View findViewById(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }
        return null;
    }

    public String getKey() {
        return null;
    }

    /**
     * Needs both a cover manager and a handler. A fragment that is not yet attached (no mHelper)
     * or not hosted by a manager does not finish. The manager is read again when the Runnable runs
     * on the main thread.
     */
    public void finish() {
        if (getCoverFragmentManager() != null && getHandler() != null) {
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragmentWithAnimation(BaseFragment.this);
                }
            });
        }
    }

    /**
     * Unlike finish, this needs no handler, only a cover manager.
     */
    public void finishWithoutAnimation() {
        if (getCoverFragmentManager() != null) {
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragment(BaseFragment.this);
                }
            });
        }
    }

    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {

    }

    /**
     * Clears the data so an Intent from an earlier two-argument call is not returned with the new
     * code.
     */
    public final void setResult(final int resultCode) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = null;
        }
    }

    public final void setResult(final int resultCode, final Intent data) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    public String getEventPageName() {
        return "";
    }

    public String getEventPageKey() {
        return "";
    }

    /**
     * 页面展示事件的url
     *
     * @return 格式为 /类名/?name=页面名&key
     */
    public String getEventPageUrl() {
        // Built from the runtime subclass's full class name. With class a.B, name "Home" and key
        // "k=1" the result is "/a.B/?name=Home&k=1". With only the key it is "/a.B/?k=1", and with
        // both empty it is "/a.B/".
        String result = "";
        result = result + "/" + getClass().getName() + "/";
        String name = getEventPageName();
        if (!"".equals(name)) {
            result = result + "?name=" + name;
        }
        String key = getEventPageKey();
        // The key is appended as given, so it must carry its own parameter name. Whether it is
        // joined with '&' or '?' depends on whether a name was already added.
        if (!"".equals(key)) {
            result = (!"".equals(name) ? result + "&" : result + "?") + key;
        }
        return result;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    public void setCoverFragmentManager(CoverFragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Null before onAttach.
     */
    public Handler getHandler() {
        return mHelper != null ? mHelper.getHandler() : null;
    }

    public void setParentCallbak(Handler.Callback callback) {
        mParentCallbak = new WeakReference<Handler.Callback>(callback);
    }

    /**
     * The presenter gets the first chance, then the parent callback if it has not been collected.
     * False means nobody consumed the message.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (mPresenter != null && mPresenter.handleMessage(msg)) {
            return true;
        }
        if (mParentCallbak != null && mParentCallbak.get() != null) {
            if (mParentCallbak.get().handleMessage(msg)) {
                return true;
            }
        }
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, Intent data) {

    }

    public HandlerMessageHelper onCreateHandlerMessager() {
        // When hosted by a cover manager, the helper uses that manager's context, which is cast to
        // Activity. Otherwise it uses getActivity().
        return new HandlerMessageHelper(mFragmentManager == null ? getActivity() : (Activity) mFragmentManager.getContext(), this, this);
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getResultData() {
        return mResultData;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * Also notifies the onAnimation hook with the same value.
     */
    public final void setIsAnimating(boolean isAnimating) {
        this.mIsAnimating = isAnimating;
        onAnimation(isAnimating);
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    public void setIsFinishing(boolean isFinishing) {
        this.mIsFinishing = isFinishing;
    }

    public void onSmoothScrollToTop() {

    }

    /**
     * This method and the dialog helpers below cast the host to ActivityBase and assume an
     * attached fragment.
     */
    public boolean isStoped() {
        return ((ActivityBase) getActivity()).isStoped();
    }

    public boolean isShowDialog() {
        return ((ActivityBase) getActivity()).isShowDialog();
    }

    public void showProgressDialog(String info) {
        ((ActivityBase) getActivity()).showProgressDialog(info);
    }

    public void showProgressDialog(String info, APP.ProgressDialogListener listener, Object obj) {
        ((ActivityBase) getActivity()).showProgressDialog(info, listener, obj);
    }

    public void hideProgressDialog() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    /**
     * An activity that is finishing, or destroyed on API 17 and later where isDestroyed exists,
     * takes priority. Any Throwable is swallowed so the result falls back to mIsFinishing.
     */
    public boolean isFinishing() {
        try {
            if (getActivity() != null) {
                if (getActivity().isFinishing()) {
                    return true;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        return mIsFinishing;
    }

    public boolean isShowing() {
        try {
            // isShown also requires every ancestor to be visible and the view to be attached to a
            // window.
            return getView() != null && getView().isShown();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Going through the cover manager lets it route the result back to this fragment. Exceptions,
     * such as no activity matching the intent, are printed and swallowed.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (mFragmentManager != null) {
                mFragmentManager.startActivityForResult(this, intent, requestCode);
            } else {
                super.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    public boolean getIsImmersive() {
        return mIsImmersive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    /**
     * The toolbar is set up first so the presenter and lifecycle hook below already see mToolbar.
     * The night observer is registered only when the root is a NightShadowFrameLayout, but
     * onDestroy unregisters it every time.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isUseToolbar()) {
            initToolbar(getView());
        }

        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
        if (mLifeCycle != null) {
            mLifeCycle.onCreate(this);
        }

        // Called with true here; onResume repeats the check with false.
        GlobalDialogMgr.getInstance().checkToShowFloat(this,getClass().getSimpleName(),getKey(), true);
        bindExposeView(false);
        SystemBarUtil.adjustNavigationBarColorForNightModeIfNeed(this);
    }

    public void tryDismissDialog() {
        if (mListDialogHelper != null) {
            mListDialogHelper.tryDimissAlertDialog();
        }
    }

    /**
     * 初始化统一Toolbar
     *
     * @param view 页面根布局，从中查找 Toolbar 控件
     */
    public void initToolbar(View view) {
        // Returns early when the layout has no toolbar, leaving mToolbar null. A title is set only
        // when getTitle is non-empty, so the layout's own title is kept otherwise. The toolbar is
        // then registered with the inherited addThemeView.
        ToolbarHelper helper = new ToolbarHelper();
        mToolbar = helper.findToolbarInView(this, view);
        if (mToolbar == null) {
            return;
        }
        helper.initImmersive(getIsImmersive());
        String title = getTitle();
        if (!TextUtils.isEmpty(title)) {
            mToolbar.setTitle(title);
        }

        addThemeView(mToolbar);

    }

    public boolean hasWebView() {
        return false;
    }

    public boolean needsetFitsSystemWindows() {
        return false;
    }

    public boolean isUseToolbar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The toolbar's navigation button finishes with animation.
     */
    @Override
    public void onNavigationClick(View v) {
        finish();
    }

    public P getPresenter() {
        return mPresenter;
    }

    @Override
    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    @Override
    public void onNightChanged() {
        if (getView() != null) {
            boolean isNightShadowView = getView() instanceof NightShadowFrameLayout;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In multi-window mode the configuration change also dismisses any list dialog.
        if (APP.isInMultiWindowMode) {
            // 多窗口模式
            tryDismissDialog();
        }
        if (mEditorView != null) {
            mEditorView.onConfigurationChanged(newConfig);
        }
    }

    @VersionCode(20100)
    public boolean interceptEventPageShow() {
        return false;
    }

    private void eventPageShow() {
        if (interceptEventPageShow()) {
            return;
        }

        EventInfo info = new EventInfo();
        info.report_type = "show";
        info.page = getEventPageUrl();
        // The referrer comes from the "eventPrePageUrl" argument. It is an empty string when there
        // are no arguments, and null when the arguments lack that key.
        info.refer = getArguments() != null ? getArguments().getString("eventPrePageUrl") : "";
        EventTracker.report(info);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }

        // Reported only on a fresh creation, so a fragment restored from saved state does not log
        // a second page show.
        if (savedInstanceState == null) {
            eventPageShow();//页面展示事件
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
        if (mLifeCycle != null) {
            mLifeCycle.onStart(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered unconditionally, matching the conditional registration in onViewCreated.
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        mHelper.onDestroy();
        if (mPresenter != null) {
            // The presenter's onDestroy runs before destroyUI.
            mPresenter.onDestroy();
            mPresenter.destroyUI();
        }
        if (mLifeCycle != null) {
            mLifeCycle.onDestory(this);
        }

        APP.watch(this);
    }

    /**
     * Fragments hosted by hand (MainTabFragment, MessageFragment, FragmentPagerAdapter) get mHost
     * set directly and onAttach called, with no FragmentManager to attach their child manager to
     * that host; Fragment.onCreate dispatches to the child manager, so it is attached here. It gets
     * no parent fragment: a parent must sit in a FragmentManager, which these fragments lack.
     */
    private void attachChildManager() {
        // Reads private androidx fields by reflection. It stops when either field is missing, or
        // when the child manager already has a host because a normal FragmentManager attached it
        // or this already ran.
        Object childManager = Util.getField(this, "mChildFragmentManager");
        Object host = Util.getField(this, "mHost");
        if (childManager == null || host == null || Util.getField(childManager, "mHost") != null) {
            return;
        }
        try {
            // Calls attachController(host, container, parent) with a null parent. The container
            // resolves view lookups through this fragment's own root view.
            Util.getMethod(childManager.getClass(), "attachController", FragmentHostCallback.class,
                    FragmentContainer.class, Fragment.class).invoke(childManager, host, new FragmentContainer() {
                @Override
                public View onFindViewById(int id) {
                    return getView() == null ? null : getView().findViewById(id);
                }

                @Override
                public boolean onHasView() {
                    return getView() != null;
                }
            }, null);
        } catch (Exception e) {
            // On failure the trace is printed and attach continues without a child manager host.
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before super.onAttach, so the child manager has its host before Fragment.onCreate
        // dispatches to it.
        attachChildManager();
        super.onAttach(activity);
        // An activity that implements Handler.Callback replaces any parent callback set before
        // attach.
        if (activity instanceof Handler.Callback) {
            mParentCallbak = new WeakReference<>((Handler.Callback) activity);
        }
        if (mPresenter != null) {
            mPresenter.onAttach(activity);
        }
        // Created after the presenter's onAttach. Subclasses may override onCreateHandlerMessager.
        mHelper = onCreateHandlerMessager();
        // Assumes the host activity is an ActivityBase.
        mIsImmersive = ((ActivityBase) activity).isTransparentStatusBarAble();

    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }

        if (mLifeCycle != null) {

            mLifeCycle.onStop(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mHelper.onResume();
        PhoneTimeTip.showIfNeeded(this);
        if (mPresenter != null) {
            mPresenter.onResume();
        }
        // Ensures the window control exists before any key event reaches dispatchKeyEvent.
        setWindowControl();
        AccountTaskBase.onLoginSucceeded();
        AudioPlayEntryUtils.onFragmentChanged(this);
        GlobalDialogMgr.getInstance().checkToShowFloat(this,getClass().getSimpleName(),getKey(), false);

        if (mEditorView != null) {
            mEditorView.onResume();
        }
        if (mLifeCycle != null) {

            mLifeCycle.onResume(this);
        }

        // Pending popups are tried after the presenter and lifecycle hook have resumed.
        PopupDispatcher.tryShowNextPopup();

        if (mExposeHelper != null) {
            mExposeHelper.resumeTracking();
        }

        // Tags the float manager with this fragment's simple class name before deciding whether
        // the float is shown.
        PlayFloatManager.getInstance().setTag(getClass().getSimpleName());
        checkIsToHideOrShowFloat();
    }

    /**
     * 检测是否在此页面显示或隐藏播放悬浮窗
     */
    private void checkIsToHideOrShowFloat() {
        // An excluded activity name stops the check first. Within a cover manager only the top
        // fragment decides. With no manager, or an empty stack, this fragment decides. An excluded
        // fragment name removes the float view; any other name adds it.
        if (!(getActivity() instanceof ActivityBase)) return;
        ActivityBase activity = (ActivityBase) getActivity();
        if (PlayFloatManager.getInstance().isNameExcluded(activity.getClass().getSimpleName()))
            return;

        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null
                && this != getCoverFragmentManager().getTopFragment()) {
            // 只由最顶层的fragment决定
            return;
        }
        if (PlayFloatManager.getInstance().isNameExcluded(getClass().getSimpleName())) {
            if (getActivity() instanceof ActivityBase) {
                ((ActivityBase) getActivity()).removeFloatView();
            }
        } else {
            if (getActivity() instanceof ActivityBase) {
                ((ActivityBase) getActivity()).addFloatView(true);
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (mEditorView != null) {
            mEditorView.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The float view is collapsed before the helper and presenter pause.
        if (mFloatView != null) {
            mFloatView.setExpanded(false);
        }
        mHelper.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        if (mEditorView != null) {
            mEditorView.onPause();
        }

        if (mLifeCycle != null) {
            mLifeCycle.onPause(this);
        }

        // Exposure tracking pauses here and resumes in onResume, so time spent in the background
        // is not counted.
        if (mExposeHelper != null) {
            mExposeHelper.pauseTracking();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            // The status bar mode is re-applied on the cover manager after every theme switch,
            // using ThemeUtil.needAddStatusCover.
            manager.setStatusBarMode(ThemeUtil.needAddStatusCover());
        }
    }

    @VersionCode(770)
    public boolean enableScrollRight() {
        return true;
    }

    public boolean canRecyle() {
        return true;
    }

    /**
     * False means the touch was not consumed, so the host keeps dispatching it.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    @VersionCode(20000)
    public View getExposeView() {
        return null;
    }

    /**
     * 获取fragment key
     */
    @VersionCode(720)
    public String getFragmentKey() {
        // Delegates to getKey, so a subclass that overrides getKey changes both values.
        return getKey();
    }

    /**
     * 跳转页面时是否启动新的Activity
     */
    @VersionCode(20400)
    public boolean startNewActivityWhenJumpPage() {
        return false;
    }
}
