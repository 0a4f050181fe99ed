/*
 * Shows one page as a bottom-anchored, non-fullscreen panel with its own title bar and close
 * button. createFragment turns the Intent into a fragment, trying PageRouter's plugin lookup first
 * and falling back to a WebFragment. It stores both the fragment and the title in fields, which
 * onCreate and the other helpers then read. applyFragmentArguments adjusts a WebFragment's
 * arguments before it is started, and initWebEventListener copies web page titles into the title
 * bar. A new Intent replaces the shown page through the same two steps.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.page.PageRouter;

/**
 * 非全屏展示Fragment的Activity
 */
public class ActivityNotFullScreen extends ActivityBase {

    public View titleBar;
    /**
     * Set as a side effect of createFragment, so the helpers below always see the most recently
     * created fragment.
     */
    public BaseFragment fragment;
    public ViewGroup viewContainer;
    public String title;
    public TextView titleName;

    @Override
    public void beforeOnCreate() {
        // Runs before the onCreate shown below, which reads the fragment and title set here. If
        // there is no fragment, the activity is finished.
        fragment = createFragment(getIntent());
        applyFragmentArguments();
        if (fragment == null) {
            this.finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go to mControl first, and the normal dispatch runs only when mControl is
        // absent or does not consume the event.
        return (mControl != null && mControl.dispathKey(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        try {
            // No enter animation; the panel leaves with slide_out_bottom_500. Exceptions from
            // finishing are printed and swallowed.
            super.finish();
            Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        switch (msg.what) {
            // Only this message code is handled here, and it closes the panel; every other
            // message, and an unhandled one, is passed to the base class.
            case 920009:
                finish();
                ret = true;
                break;
            default:
                break;
        }
        return ret || super.handleMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_fullscreen);
        // The root is made transparent so the area above the title bar shows what lies underneath.
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.transparent));
        titleBar = findViewById(R.id.rl_title);
        titleName = (TextView) findViewById(R.id.rl_title_name);
        titleName.setText(title);
        viewContainer = (ViewGroup) findViewById(R.id.view_container);
        try {
            // Failures while starting the fragment are routed to CrashHandler rather than
            // propagated out of onCreate.
            getCoverFragmentManager().startFragment(fragment, viewContainer);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
        findViewById(R.id.rl_title_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // false: the title bar params object is edited in place before the first layout pass, so
        // no extra layout request is needed yet.
        updateTitleMargin(false);
        initWebEventListener();
        // The window fills the screen with bottom gravity, and because outside touches do not
        // finish the activity, the transparent upper area does not act as a dismiss target.
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wlp);
        setFinishOnTouchOutside(false);//不需要支持点击外部finish
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // The window size changed while the activity is on screen, so the margin is reapplied with
        // a layout request.
        updateTitleMargin(true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // createFragment also replaces the fragment field, so applyFragmentArguments configures
        // this same new fragment. It is started without a container argument.
        BaseFragment fragment = createFragment(intent);
        applyFragmentArguments();
        if (fragment == null) return;

        try {
            getCoverFragmentManager().startFragment(fragment);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
	public boolean isEnableGuesture() {
		return false;
	}
	
	@Override
	public boolean isSupportNight() {
	    return false;
	}

    private void updateTitleMargin(boolean isRequestLayout) {
        LinearLayout.LayoutParams titleBarLP = (LinearLayout.LayoutParams) titleBar.getLayoutParams();

        if (APP.isInMultiWindowMode) {
            // In multi-window mode the title sits a fixed 100 dp from the top.
            titleBarLP.topMargin = Util.dipToPixel2(this, 100);
        } else {
            DisplayMetrics d = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(d);
            // W is the shorter side and H the longer one, so the margin does not depend on
            // rotation. For example, 1080x1920 and 1920x1080 both give H = 1920 and a top margin
            // of 480 px.
            int W = d.widthPixels < d.heightPixels ? d.widthPixels : d.heightPixels;
            int H = d.widthPixels != W ? d.widthPixels : d.heightPixels;
            titleBarLP.topMargin = H / 4;
        }

        if (isRequestLayout) {
            titleBar.setLayoutParams(titleBarLP);
        }
    }

    private BaseFragment createFragment(Intent intent) {
        if (intent == null) {
            return null;
        }
        // Extras are reused when present, otherwise an empty Bundle is used, so the puts below
        // always have a target.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        title = intent.getStringExtra("BUNDLE_KEY_NOT_FULLSCREEN_TITLE");
        String url = intent.getStringExtra("url");
        bundle.putString("url", url);
        bundle.putString("rightStr", intent.getStringExtra("rightStr"));
        // The right-hand icon is always hidden, whatever the caller passed.
        bundle.putBoolean("hideRightIcon", true);
        fragment = PageRouter.createPluginFragment(url, bundle);
        if (fragment == null) {
            // Any url the router does not resolve to a plugin fragment is shown in a WebFragment
            // built from the same bundle.
            fragment = WebFragment.newInstance(bundle);
        }
        return fragment;
    }

    private void applyFragmentArguments() {
        if (fragment == null) {
            return;
        }
        if (fragment instanceof WebFragment) {
            Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                // The title and pull-to-refresh default to off only when the caller did not set
                // them, while needHandleImmersive is always forced off.
                if (!bundle.containsKey("isShowTitle")) {
                    bundle.putBoolean("isShowTitle", false);
                }
                if (!bundle.containsKey("isEnablePull")) {
                    bundle.putBoolean("isEnablePull", false);
                }
                bundle.putBoolean("needHandleImmersive", false);
            }
        }
    }

    private void initWebEventListener() {
        // Only WebFragment exposes a web view, so other fragment types never get title updates.
        if (fragment != null && (fragment instanceof WebFragment)) {
            ((WebFragment) fragment).getProgressWebView().initWebViewEventListener(new OnWebViewEventListener() {

                @Override
                public void onWebViewEvent(CustomWebView view, int what, Object obj) {
                    String titleObj;
                    switch (what) {
                        // 收到网页标题
                        case 4:
                            titleObj = (String) obj;
                            // Empty titles, and titles containing the fixed substring checked
                            // here, are ignored, so the title bar keeps its last text.
                            if (!TextUtils.isEmpty(titleObj) && !titleObj.contains("torbedor.com")) {
                                if (getTitleView(ActivityNotFullScreen.this) != null) {
                                    getTitleView(ActivityNotFullScreen.this).setText(titleObj);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }

    }

    public static TextView getTitleView(ActivityNotFullScreen activity) {
        return activity.titleName;
    }

}
