package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import app.permission.PermissionUtils;

/**
 * A window-less screen that asks the system for runtime permissions on behalf of code without an
 * activity of its own. The result goes to PermissionUtils.onPermissionsResult under the request
 * code, then the screen closes.
 */
public class PermissionActivity extends Activity {
    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_PERMISSIONS = "permissions";

    /** True from the screen's creation until it is destroyed. */
    public static boolean isShowing;

    public int requestCode;

    public static void startRequest(int requestCode, int flags, String[] permissions) {
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_FLAGS, flags);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
        Intent intent = getIntent();
        requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
        int flags = intent.getIntExtra(KEY_FLAGS, 0);
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        // A recreated screen has already asked; it waits for the pending result.
        if (savedInstanceState == null
                && !PermissionUtils.requestPermissionsFromActivity(this, permissions, requestCode, flags)) {
            PermissionUtils.onPermissionsResult(requestCode, null);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.dismissPermissionTip();
        PermissionUtils.onPermissionsResult(requestCode, grantResults);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isShowing = false;
    }
}
