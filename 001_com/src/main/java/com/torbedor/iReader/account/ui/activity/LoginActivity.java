/*
 * A login screen that fills itself with an ActivityContentView and starts a LoginFragment in it.
 * From the launch extras it keeps the launch source, the data string and the fee key. It also
 * saves the current user name so a later change of account can be detected. A LoginBroadReceiver
 * registered for "MSG_NOTIFIY_LOGIN_FINISH" calls back into onLoginSuccess or
 * onLoginSuccessAnimated, which set the activity result, close the screen and send a local
 * "action_login" broadcast. The receiver is unregistered in onDestroy.
 */
package com.torbedor.iReader.account.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import account.LaunchSource;
import account.LoginHelper;

import app.bookshelf2.BookshelfSync;
import app.voice2.DownloadController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;

import widget.ActivityContentView;

import java.io.Serializable;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginResultListener {
    public String userName = null;
    public boolean loggedIn;
    public FrameLayout mContentView;
    public LaunchSource launcher;
    public String launchData;
    public String feeKey;
    public static final String LAUNCHER_BY_KEY = "LauncherBy";
    public static final String LAUNCHER_FOR_KEY = "LauncherFor";
    /**
     * Result code given to ORDER launches that end without login, so their callers can tell it
     * apart from RESULT_CANCELED.
     */
    public static final int RESULT_ORDER_CANCEL = 2;
    public static final String DATA_KEY = "data";
    public LoginBroadReceiver loginReceiver;

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    /**
     * If abortBroadcastImp throws, the exception is only logged and the result is still delivered.
     */
    private void finishWithResult(boolean success, boolean withAnim) {
        try {
            loginReceiver.abortBroadcastImp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (success) {
            Intent intent = new Intent();
            intent.putExtra(LAUNCHER_BY_KEY, launcher);
            intent.putExtra(DATA_KEY, launchData);
            setResult(Activity.RESULT_OK, intent);
            // A bookshelf sync runs only when the signed-in account differs from the one saved in
            // onCreate. For example, a saved null (no one signed in) or a saved "a" that is now
            // "b" triggers a sync; "a" that is still "a" does not.
            if (userName == null || !userName.equals(Account.getInstance().getUserName())) {
                BookshelfSync.finishSync(launcher);
            }
        } else {
            if (launcher == LaunchSource.ORDER) {
                setResult(RESULT_ORDER_CANCEL);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
        loggedIn = success;
        // Calling super.finish() skips this class's finish override. On this path the
        // "action_login" broadcast is sent once, below, and DownloadController.onLogin is not
        // called.
        super.finish();
        // withAnim picks push_bottom_out as the exit animation; otherwise no animation is used.
        Util.overridePendingTransition(this, 0, withAnim ? R.anim.push_bottom_out : 0);
        Intent feeLoginIntent = new Intent("action_login");
        feeLoginIntent.putExtra("isLogin", loggedIn);
        feeLoginIntent.putExtra("feeKey", feeKey);
        LocalBroadcastManager.sendBroadcast(feeLoginIntent);
    }


    /**
     * Covers every other way of closing the screen. It reports loggedIn, which is still false
     * unless a login result arrived, together with the fee key.
     */
    @Override
    public void finish() {
        super.finish();
        if (loggedIn) {
            DownloadController.getInstance().onLogin();
        }
        Intent feeLoginIntent = new Intent("action_login");
        feeLoginIntent.putExtra("isLogin", loggedIn);
        feeLoginIntent.putExtra("feeKey", feeKey);
        LocalBroadcastManager.sendBroadcast(feeLoginIntent);
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentView = new ActivityContentView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mContentView.setLayoutParams(layoutParams);
        setContentView(mContentView);
        Bundle bundle = getIntent().getExtras();
        // Without extras, launchData, feeKey and launcher all stay null.
        if (bundle != null) {
            launchData = bundle.getString(DATA_KEY);
            Serializable l = bundle.getSerializable(LAUNCHER_BY_KEY);
            Serializable target = bundle.getSerializable(LAUNCHER_FOR_KEY);
            // When the source key is absent, the launcher falls back to LaunchSource.Unknow.
            this.launcher = l == null ? LaunchSource.Unknow : (LaunchSource) l;

            feeKey = bundle.getString("feeKey");
        }
        // Read before any login happens, so finishWithResult can compare it with the account
        // afterwards.
        userName = Account.getInstance().getUserName();
        LoginFragment loginFragment = LoginFragment.newInstance(getIntent().getExtras());
        getCoverFragmentManager().startFragment(loginFragment, mContentView);

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        // A priority of -1000 ranks this filter below receivers of the same action that have a
        // higher priority, when the broadcast is delivered in priority order.
        intentFilter.setPriority(-1000);
        ActionManager.registerBroadcastReceiver(this.loginReceiver, intentFilter);

    }

    @Override
    public void onLoginSuccessAnimated(boolean loginState) {
        // The boolean reports whether login succeeded; the animated variant adds the slide-out
        // animation.
        finishWithResult(loginState, true);
    }

    @Override
    public void onLoginSuccess(boolean loginState) {
        finishWithResult(loginState, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        ActionManager.unregisterBroadcastReceiver(this.loginReceiver);
    }

    @Override
    public void onNavigationClick(View v) {
        super.onNavigationClick(v);
        // Leaving through the navigation button reports a failed login through LoginHelper.
        LoginHelper.finishLoginResult(false);
    }
}
