package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import account.LaunchSource;

/**
 * The forgotten unlock pattern: the user proves who he is by signing in to his account. After
 * that the lock screen closes; opened to switch the lock off ("close_app_lock"), the lock is
 * switched off, otherwise the user sets a new pattern. Without signing in nothing changes and
 * the lock screen stays.
 */
public class AppLockForgetPasswordActivity extends AppLockActivityBase {
    public static final int REQUEST_LOGIN = 28673;

    public boolean closeAppLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeAppLock = getIntent().getBooleanExtra("close_app_lock", false);
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.LAUNCHER_BY_KEY, LaunchSource.AppLock);
            startActivityForResult(intent, REQUEST_LOGIN);
            Util.overridePendingTransition(this, R.anim.push_bottom_in, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            APP.appIsLock = false;
            Intent lockIntent = new Intent(this, AppLockActivity.class);
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (closeAppLock) {
                ConfigMgr.getInstance().getGeneralConfig().changeAppLockSwitch(false);
                ConfigMgr.getInstance().getGeneralConfig().changeAppLockPassword(null);
                try {
                    if (APP.receiver != null) {
                        getApplicationContext().unregisterReceiver(APP.receiver);
                    }
                    if (APP.screenFitlerReceiver != null) {
                        getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                    }
                } catch (Exception e) {
                }
                lockIntent.putExtra("is_exit2", true);
            } else {
                // The lock screen opens the set-pattern screen and closes.
                lockIntent.putExtra("is_exit", true);
            }
            startActivity(lockIntent);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
