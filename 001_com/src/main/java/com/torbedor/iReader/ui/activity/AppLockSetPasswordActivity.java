/*
 * Lets the user set an app-lock pattern by drawing it twice. The first valid pattern is held in
 * the password field. A matching second pattern is saved through the pattern view, clears
 * APP.appIsLock and closes the screen. When the "open_app_lock" extra is true, that success also
 * turns on the app lock switch and registers a screen receiver on the application context. While
 * the app is locked, back presses and navigation clicks share errorCount and clearErrorRunnable:
 * the first shows a toast and arms a three-second reset, and a second within that window exits the
 * app.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockSetPasswordActivity extends AppLockActivityBase implements View.OnClickListener {

    /**
     * Holds the first pattern drawn. When it is null or empty, the next valid input counts as the
     * first entry; otherwise the next input is the confirmation.
     */
    public String password;
    public LocusPassWordView passwordView;
    public TextView remindView;
    public View resetButton;
    public Animation shakeAnimation;
    /**
     * Counts exit attempts (back or navigation) while the app is locked. clearErrorRunnable sets
     * it back to zero three seconds after the first attempt.
     */
    public int errorCount;
    public Runnable clearErrorRunnable = new Runnable() {

        @Override
        public void run() {
            errorCount = 0;
        }
    };
    /**
     * Set from the "open_app_lock" extra in onCreate. A successful confirmation enables the lock
     * switch and the screen receiver only when this is true.
     */
    public boolean openAppLock;

    private void initViews() {
        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        remindView = (TextView) findViewById(R.id.tv_locus_remind);
        resetButton = findViewById(R.id.tv_reset_password);
        resetButton.setOnClickListener(this);
        // Stays hidden until a first pattern has been accepted, because there is nothing to reset
        // before then.
        resetButton.setVisibility(View.INVISIBLE);
        passwordView.setOnPasswordListener(new LocusPassWordView.OnPasswordListener() {

            @Override
            public void onPasswordInput(String password) {
                // This event fires on every input once a first pattern is held, including
                // too-short and mismatched confirmations.
                if (openAppLock && !TextUtils.isEmpty(AppLockSetPasswordActivity.this.password)) {
                    BEvent.event("affirm_password");
                }
                // "-1" means the drawn pattern was too short
                if ("-1".equals(password)) {
                    remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_password_short);
                    remindView.startAnimation(shakeAnimation);
                } else if (TextUtils.isEmpty(AppLockSetPasswordActivity.this.password)) {
                    // First entry: the pattern is stored and the drawing is cleared so it can be
                    // drawn again, and the reset button appears so the user can start over.
                    AppLockSetPasswordActivity.this.password = password;
                    passwordView.clearPassword();
                    remindView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
                    remindView.setText(R.string.app_lock_resetpassword);
                    resetButton.setVisibility(View.VISIBLE);
                } else if (AppLockSetPasswordActivity.this.password.equals(password)) {
                    APP.appIsLock = false;
                    passwordView.savePassword(password);
                    passwordView.clearPassword();
                    APP.showToast(R.string.app_lock_setpassword_ok);
                    finish();
                    if (openAppLock) {
                        ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(true);

                        // The receiver is kept in APP.receiver and registered on the application
                        // context, so its registration outlives this activity, which has already
                        // been told to finish.
                        APP.receiver = new ScreenFitlerReceiver();
                        IntentFilter filterScreen = new IntentFilter();
                        filterScreen.addAction(Intent.ACTION_USER_PRESENT);
                        filterScreen.addAction(Intent.ACTION_SCREEN_OFF);

                        AppLockSetPasswordActivity.this.getApplicationContext().registerReceiver(APP.receiver, filterScreen);
                    }
                } else {
                    // Mismatch: the stored first pattern is kept and only the drawing is cleared,
                    // so the user retries the confirmation. Choosing a different first pattern
                    // needs the reset button.
                    remindView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
                    remindView.setText(R.string.app_lock_resetpassword_error);
                    remindView.startAnimation(shakeAnimation);
                    passwordView.clearPassword();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is applied after super.finish. Paths that call super.finish
        // directly skip it.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_reset_password) {
            // Clearing the stored pattern makes the next input count as a first entry again.
            password = null;
            remindView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.white));
            remindView.setText(R.string.app_lock_def_remind);
            resetButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openAppLock = getIntent().getBooleanExtra("open_app_lock", false);
        // Drops the force-not-fullscreen flag before requesting fullscreen, so the lock screen
        // covers the status bar.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_lock_set_password);
        initViews();
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        // In multi-window mode the screen shows a toast and closes instead of staying open.
        if (isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // a second back press within 3 seconds exits the app
        if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock) {
            // Trace: the first press sets errorCount to 1, shows a toast, posts the reset and
            // consumes the key by returning true. A second press within 3 seconds sees 2, cancels
            // the reset, finishes without animation and exits the app. When the app is not locked,
            // the key goes straight to super.
            errorCount++;
            if (errorCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(clearErrorRunnable, 3 * 1000);
                return true;
            } else {
                getHandler().removeCallbacks(clearErrorRunnable);
                super.finish();
                APP.onAppExit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNavigationClick(View v) {
        // Uses the same two-step exit as onKeyDown. When the app is not locked, navigation just
        // closes the screen with its slide animation.
        if (APP.appIsLock) {
            errorCount++;
            if (errorCount == 1) {
                APP.showToast(R.string.app_exist);
                getHandler().postDelayed(clearErrorRunnable, 3 * 1000);
            } else {
                getHandler().removeCallbacks(clearErrorRunnable);
                super.finish();
                APP.onAppExit();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isEnableGuesture() {
        // Swipe gestures are disabled here.
        return false;
    }

    @Override
    public boolean isAppLockPage() {
        // Marks this activity as an app-lock page for AppLockActivityBase.
        return true;
    }
}
