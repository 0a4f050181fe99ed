/*
 * Shows a gesture-pattern lock screen in fullscreen and checks the drawn pattern against the
 * stored one through LocusPassWordView. A correct pattern clears APP.appIsLock and closes the
 * screen. Depending on the launch extras, it can also switch the lock off and clear the password,
 * or move on to the password-setting screen. While the app is locked, Back or the navigation
 * button must be pressed twice within 3 seconds to exit the whole app; errorCount counts those
 * presses, and a delayed task or onPause resets it.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.LocusPassWordView;

public class AppLockActivity extends AppLockActivityBase implements View.OnClickListener {
    public LocusPassWordView passwordView;
    public View forgetPasswordView;
    public TextView remindText;
    public int errorCount;
    public Animation shakeAnimation;

    // 区分入口：设置 和 手势显示
    public boolean fromSetting, closeAppLock;

    /**
     * Posted 3000 ms after the first press, so a second press later than that counts as a new
     * first press.
     */
    public Runnable resetErrorCountTask = new Runnable() {
        @Override
        public void run() {
            errorCount = 0;
        }
    };

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isAppLockPage() {
        return true;
    }

	@Override
	public void onNavigationClick(View v) {
		// When the app is not locked, navigation simply closes the screen with the normal
		// transition.
		if (APP.appIsLock) {
			errorCount++;
			if (errorCount == 1) {
				APP.showToast(R.string.app_exist);
				// Example: a press at 0 s shows the toast and sets errorCount to 1; a press at 2 s
				// makes it 2, cancels the reset and exits the app, while a press at 4 s would
				// start counting again from 1.
				getHandler().postDelayed(resetErrorCountTask, 3000);
			} else {
				getHandler().removeCallbacks(resetErrorCountTask);
				// super.finish skips this class's finish override, so the push-right transition is
				// not applied on app exit.
				super.finish();
				APP.onAppExit();
			}
		} else {
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		APP.isWeixinOpen = false;
		fromSetting = getIntent().getBooleanExtra("setting_in", false);
		closeAppLock = getIntent().getBooleanExtra(
				"close_app_lock", false);
		// 全屏显示
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// FLAG_FORCE_NOT_FULLSCREEN is cleared first so that it cannot cancel the fullscreen flag
		// set here.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.app_lock_main);
		initPasswordView();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen drops any half-counted exit press, so returning starts fresh.
		errorCount = 0;
	}

	@Override
	public void finish() {
		super.finish();
		Util.overridePendingTransition(this, R.anim.push_right_in,
				R.anim.push_right_out);
	}

	/**
	 * 单击back键返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press is consumed. The second press exits the app and then still passes the
		// key on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && APP.appIsLock) {
			errorCount++;
			if (errorCount == 1) {
				APP.showToast(R.string.app_exist);
				getHandler().postDelayed(resetErrorCountTask, 3000);
				return true;
			} else {
				getHandler().removeCallbacks(resetErrorCountTask);
				super.finish();
				APP.onAppExit();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Both extras are checked independently: "is_exit2" only closes this screen, while
		// "is_exit" opens the password-setting screen and then closes this one, without animation.
		boolean exit = intent.getBooleanExtra("is_exit2", false);
		if (exit) {
			super.finish();
			Util.overridePendingTransition(this, 0, 0);
		}
		exit = intent.getBooleanExtra("is_exit", false);
		if (exit) {
			startActivity(new Intent(this, AppLockSetPasswordActivity.class));
			super.finish();
			Util.overridePendingTransition(this, 0, 0);
		}
	}

	/**
	 * 初始化密码显示界面
	 */
	private void initPasswordView() {
		// 加载动画
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

		// 忘记密码按钮
		forgetPasswordView = findViewById(R.id.forgetPassword);
		forgetPasswordView.setVisibility(View.VISIBLE);
		forgetPasswordView.setOnClickListener(this);

		// 密码控制控件
		passwordView = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);

		remindText = (TextView) findViewById(R.id.tv_locus_remind);
		// With no stored pattern, the setting screen is started on top; this screen keeps running
		// underneath.
		if (passwordView.isPasswordEmpty()) {
			// 如果未设置密码，则跳转到密码设置界面
			startActivity(new Intent(this, AppLockSetPasswordActivity.class));
			Util.overridePendingTransition(this, R.anim.push_left_in,
					R.anim.push_left_out);
		}
		// 设置回调
		passwordView.setOnPasswordListener(new LocusPassWordView.OnPasswordListener() {

			@Override
			public void onPasswordInput(String password) {
				// The view reports "-1" for a pattern it rejects before verification, and the code
				// shows the "too short" message for it.
				if ("-1".equals(password)) {
					remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					remindText.setText(R.string.app_lock_password_short);
					remindText.startAnimation(shakeAnimation);
				} else if (passwordView.verifyPassword(password)) {
					// 密码正确
					APP.appIsLock = false;
					// Unlocking from the "close lock" entry also turns the lock switch off, clears
					// the saved password and unregisters the app-wide receivers; exceptions are
					// ignored, since unregisterReceiver throws for a receiver that is not
					// registered.
					if (closeAppLock) {
						ConfigMgr.getInstance().getGeneralConfig()
								.changeAppLockSwitch(false);
						ConfigMgr.getInstance().getGeneralConfig()
								.changeAppLockPassword(null);
						try {
                            if (APP.receiver != null) {
								getApplicationContext().unregisterReceiver(
										APP.receiver);
							}
                            if(APP.screenFitlerReceiver!=null){
                                getApplicationContext().unregisterReceiver(APP.screenFitlerReceiver);
                            }
                        } catch (Exception e) {
						}
					}

					finish();
					// The setting entry moves on to the password-setting screen after this one
					// closes.
					if (fromSetting) {
						Intent intent = new Intent(AppLockActivity.this,
								AppLockSetPasswordActivity.class);
						startActivity(intent);

						Util.overridePendingTransition(AppLockActivity.this,
								R.anim.push_left_in, R.anim.push_left_out);
					}
				} else {
					// 密码错误
					remindText.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					// A wrong pattern clears both the current selection and the stored last
					// points, so the next attempt starts from an empty grid.
					remindText.setText(R.string.app_lock_password_error);
					remindText.startAnimation(shakeAnimation);
					// 清空选择
					passwordView.clearSelection();
					// 删除上次选中点存储的值
					passwordView.clearLastPoints();
				}
			}
		});
	}

	/**
	 * 单击忘记密码按钮，跳转到忘记密码忘记提示界面
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.forgetPassword) {
			Intent forgetIntent = new Intent(this,
					AppLockForgetPasswordActivity.class);
			// The flag is forwarded so the forgot-password screen knows whether this visit was
			// meant to switch the lock off.
			forgetIntent.putExtra("close_app_lock", closeAppLock);
			startActivity(forgetIntent);
			Util.overridePendingTransition(this, R.anim.push_left_in,
					R.anim.push_left_out);

		}
	}
}
