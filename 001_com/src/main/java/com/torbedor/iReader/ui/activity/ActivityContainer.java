/*
 * Hosts a single routed page: onCreate reads presentation flags from the launching Intent, fixes
 * the screen orientation, asks PageRouter for a fragment built from the "url" extra and the extras
 * bundle, and starts it in a fresh ActivityContentView. If no fragment comes back, the activity
 * closes at once. When asked by extra, it also finishes the Activity parked in the static
 * pendingFinishActivity after a delay. Launches flagged "isFromLogin" register a login-finish
 * receiver, which onDestroy removes again. finish() picks its transition from the flags captured
 * in onCreate.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import widget.ActivityContentView;

import app.page.PageRouter;

/**
 * 各界面入口Activity , 根据 传入参数 定位到各fragment
 * EXTRA_OUT_ANIM -> 关闭时的退出动画id
 * EXTRA_NEED_ACTIVITY_DESTROY -> 是否延时关闭待处理的Activity
 * EXTRA_IS_PORTRAIT -> 是否竖屏
 * EXTRA_IS_FULL_SCREEN_CONTENT -> 是否支持夜间模式
 * EXTRA_IS_SHOW_FINISH_ANIM -> finish是否需要动画
 */
public class ActivityContainer extends ActivityBase {

    /**
     * 关闭时的退出动画id
     */
    public static final String EXTRA_OUT_ANIM = "outAnim";
    /**
     * 是否延时关闭待处理的Activity
     */
    public static final String EXTRA_NEED_ACTIVITY_DESTROY = "needActivityDestroy";
    /**
     * 是否竖屏
     */
    public static final String EXTRA_IS_PORTRAIT = "isPortrait";

    /**
     * 是否支持夜间模式
     */
    public static final String EXTRA_IS_FULL_SCREEN_CONTENT = "isFullScreenContent";
    /**
     * finish是否需要动画 默认true
     */
    public static final String EXTRA_IS_SHOW_FINISH_ANIM = "isShowFinishAnim";

    /**
     * 待延时关闭的Activity实例
     */
    public static Activity pendingFinishActivity;
    /**
     * Starts true. onCreate may overwrite it first from the url's "enableGesture" query parameter
     * and then from an "isEnableGuesture" extra, so the extra wins when both are present.
     */
    public boolean enableGesture = true;
    /**
     * True from onStop until the next onStart, so it marks when the activity is not visible.
     */
    public boolean stopped;
    public boolean enableTranslucentBar = true;
    /**
     * -1 means "use push_right_out"; onCreate sets -1 before reading extras, so a caller without
     * EXTRA_OUT_ANIM gets the default exit animation.
     */
    public int outAnimRes;
    public ActionObservable.ActionReceiver loginReceiver;
    public boolean needActivityDestroy;
    public boolean showFinishAnim = true;
    public boolean supportNight = true;
    public boolean portrait = true;
    public Handler handler;

    /**
     * 延时关闭待处理的Activity
     */
    private void finishPendingActivity() {
        // Runs only when the launching Intent asked for it and another screen has parked itself in
        // the static field; otherwise nothing is scheduled.
        if (needActivityDestroy && pendingFinishActivity != null) {
            this.handler = getHandler();
            // After 600 ms this activity is switched out of translucent mode, the parked Activity
            // is finished with no transition and the static reference is cleared so it is not held
            // or finished twice, and then translucency is switched back on.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Util.convertActivityFromTranslucent(ActivityContainer.this);
                    Activity pending = pendingFinishActivity;
                    if (pending != null) {
                        pending.finish();
                        Util.overridePendingTransition(pending, 0, 0);
                        pendingFinishActivity = null;
                    }
                    Util.convertActivityToTranslucent(ActivityContainer.this);
                }
            }, 600);
        }
    }

    /**
     * Created lazily and kept in the field, so onDestroy can unregister the same instance and a
     * launch that never registered leaves the field null.
     */
    private ActionObservable.ActionReceiver getLoginReceiver() {
        if (loginReceiver == null) {
            loginReceiver = new ActionObservable.ActionReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Util.convertActivityFromTranslucent(ActivityContainer.this);
                    // The switch back to translucent is posted rather than run inline, so it
                    // happens only after the current message, after the switch away from
                    // translucent.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Util.convertActivityToTranslucent(ActivityContainer.this);
                        }
                    });
                }
            };
        }
        return loginReceiver;
    }

    private void registerLoginReceiver() {
        IntentFilter filter2 = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        // The very high priority asks for this receiver to run ahead of other receivers registered
        // for the same action through ActionManager.
        filter2.setPriority(Integer.MAX_VALUE - 100);
        ActionManager.registerBroadcastReceiver(getLoginReceiver(), filter2);
    }

    @Override
    public void finish() {
        super.finish();
        // With EXTRA_IS_SHOW_FINISH_ANIM false, both transitions are 0 and the close has no
        // animation.
        if (!showFinishAnim) {
            Util.overridePendingTransition(this, 0, 0);
        } else {
            int outRes = outAnimRes;
            // For example, extras without EXTRA_OUT_ANIM leave -1 here, so the exit uses
            // push_right_out; an extra holding a layout animation id uses that id instead.
            if (outRes == -1) {
                outRes = R.anim.push_right_out;
            }
            Util.overridePendingTransition(this, R.anim.push_right_in, outRes);
        }
    }

    @Override
    public boolean isEnableGuesture() {
        return enableGesture;
    }

    @Override
    public boolean isSupportNight() {
        return supportNight;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each flag falls back to its default when the extra is absent: no finish animation
        // override (true), night support (true), portrait (true), no delayed closing (false).
        boolean isFromLogin = getIntent().getBooleanExtra("isFromLogin", false);
        showFinishAnim = getIntent().getBooleanExtra(EXTRA_IS_SHOW_FINISH_ANIM, true);
        supportNight = getIntent().getBooleanExtra(EXTRA_IS_FULL_SCREEN_CONTENT, true);
        portrait = getIntent().getBooleanExtra(EXTRA_IS_PORTRAIT, true);
        needActivityDestroy = getIntent().getBooleanExtra(EXTRA_NEED_ACTIVITY_DESTROY, false);
        //noinspection ResourceType
        if (!portrait) {
            //设置屏幕横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            //设置屏幕竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActivityContentView rootView = new ActivityContentView(this);
        setContentView(rootView);
        String url = getIntent().getStringExtra("url");
        // getBooleanQueryParameter treats "false" or "0" as false and any other value as true, and
        // keeps the default true when the parameter is missing; for example "...?enableGesture=0"
        // turns gestures off.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            enableGesture = uri.getBooleanQueryParameter("enableGesture", true);
        }
        Bundle extras = getIntent().getExtras();
        outAnimRes = -1;
        if (extras != null) {
            if (extras.containsKey(EXTRA_OUT_ANIM)) {
                // getInt falls back to -1 when the stored value is not an int.
                outAnimRes = extras.getInt(EXTRA_OUT_ANIM, outAnimRes);
            }
            if (extras.containsKey("isEnableGuesture")) {
                enableGesture = extras.getBoolean("isEnableGuesture", true);

            }
        }
        // The same url and extras go to the router, so the page receives every extra passed to
        // this activity.
        BaseFragment fragment = PageRouter.createFragment(url, extras);
        if (fragment == null) {
            // An unknown url finishes the activity, but onCreate still goes on to the login
            // receiver and delayed-finish steps below.
            finish();
        }else{
            getCoverFragmentManager().startFragment(fragment, rootView);
        }

        if (isFromLogin) {
            registerLoginReceiver();
        }
        finishPendingActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Non-null only if registerLoginReceiver ran, which is the "isFromLogin" case.
        if (loginReceiver != null) {
            ActionManager.unregisterBroadcastReceiver(loginReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

}
