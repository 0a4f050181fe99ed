/*
 * Runs a login screen whose two-page pager holds a code-login view on page 0 and a password-login
 * view on page 1, next to three third-party login buttons and an agreement check box. The views
 * send their results back through the callback fields, and these pass them on to the
 * LoginPresenter created in onAttach. Both account-view logins and all third-party buttons first
 * need the agreement box to be checked; otherwise a hint bubble appears. onCreateView loads the
 * tab titles and inflates rootView, and setupViews must run after it to build the pager, wire the
 * listeners and pick the starting page and phone. currentLoginType follows the selected page and
 * decides which view's phone is read or copied.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import account.LoginEventReporter;

import app.account.AccountController;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginViewPassword;
import com.torbedor.iReader.account.Login.ui.LoginViewPcode;
import com.torbedor.iReader.app.APP;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbedor.iReader.cache.glide.request.target.GlideDrawableImageViewTarget;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import login.CompleteCallback;
import login.ErrorCallback;
import login.ShareCallback;

import account.login.LoginPresenter;

import java.util.ArrayList;

import app.util.ResourceHelper;

public class LoginFragment extends BaseFragment<LoginPresenter> {
	/**
	 * Both values are read as the loginType argument in setupViews and compared with resultCode in
	 * onFragmentResult; in setupViews 1001 opens the password page, while 1000 or any other value
	 * opens the code page.
	 */
	public static final int REQUEST_PCODE_LOGIN = 1000;
	public static final int REQUEST_PASSWORD_LOGIN = 1001;

	public View rootView;
	public TextView titleView;
	public TextView switchLoginTypeText;
	public CheckBox agreementCheck;
	/**
	 * Hint bubble next to the agreement box, shown when a login is tried while it is unchecked and
	 * hidden again once it is checked.
	 */
	public View guideBobbleLayout;
	public ZYViewPager contentPager;
	public LoginViewPassword passwordView;
	public LoginViewPcode pcodeView;

	/**
	 * Index of the selected pager page, 0 for pcodeView and 1 for passwordView, written only by
	 * PageChangeListener.
	 */
	public int currentLoginType;
	public String passwordTitle;
	public String pcodeTitle;

	// Until the agreement box is checked, show the hint bubble instead of logging in
	public ShareCallback loginResultListener = new ShareCallback() {
		@Override
		public void onShareResult(boolean result, String account, String info) {
			if (!agreementCheck.isChecked()) {
				Util.hideSoftKeyboard(getView());
				// The bubble is shown 300 ms after the keyboard-hide request, through a Runnable
				// posted on the fragment's handler.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						guideBobbleLayout.setVisibility(View.VISIBLE);
					}
				}, 300);
			} else {
				// The same listener serves both pcodeView and passwordView, so both pass through
				// this gate.
				loginWithPresenter(result, account, info);
			}
		}
	};

	/**
	 * Set as passwordView's forget callback; opens the code fragment with the phone typed on the
	 * password page.
	 */
	public CompleteCallback passwordListener = new CompleteCallback() {
		@Override
		public void onComplete() {
			mPresenter.startPcodeFragment(passwordView.getPhone());
		}
	};

	/**
	 * pcodeView calls this to request a code; the phone and codeType are passed to sendPcode
	 * unchanged.
	 */
	public ErrorCallback pcodeListener = new ErrorCallback() {
		@Override
		public void onError(String phone, int codeType) {
			mPresenter.sendPcode(phone, codeType);
		}
	};

	public LoginViewPcode.PcodeErrorListener pcodeViewListener = new LoginViewPcode.PcodeErrorListener() {
		@Override
		public void onPcodeError(int ret, String msg) {
			mPresenter.handleError(ret, msg);
		}
	};

	public OnClickListener thirdPartyClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Returns with no effect while Util.inQuickClick() reports true, so nothing is gated
			// or started.
			if (Util.inQuickClick()) {
				return;
			}
			if (!agreementCheck.isChecked()) {
				Util.hideSoftKeyboard(getView());
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						guideBobbleLayout.setVisibility(View.VISIBLE);
					}
				}, 300);
			} else {
				handleThirdPartyLogin(v);
			}
		}
	};

	/**
	 * The login event is reported with the same success flag and id before the presenter handles
	 * the login.
	 */
	private void loginWithPresenter(boolean ok, String uid, String info) {
		LoginEventReporter.reportLogin(ok, uid);
		mPresenter.loginWithAccount(ok, uid, info);
	}

	private void handleThirdPartyLogin(View v) {
		if (v == null) return;

		// Dispatches on the clicked view's id; any id other than these three does nothing.
		switch (v.getId()) {
			case R.id.layout_login_weixin:
				mPresenter.weixinLogin();
				break;
			case R.id.layout_login_company:
				mPresenter.startCompanyLogin();
				break;
			case R.id.layout_login_carsi:
				mPresenter.startCarsiLogin();
				break;
		}
	}

	/**
	 * The entries are copied into a fresh Bundle, so later changes to the caller's bundle do not
	 * reach the arguments; a null bundle leaves the fragment without arguments.
	 */
	public static LoginFragment newInstance(Bundle bundle) {
		LoginFragment fragment = new LoginFragment();
		if (bundle != null) {
			Bundle argument = new Bundle();
			argument.putAll(bundle);
			fragment.setArguments(argument);
		}
		return fragment;
	}

	private void restoreLastLoginType() {
		// The stored type defaults to 0, which like any value not listed changes nothing; 1 and 2
		// prefill the account phone only when AccountController.isValidPhone accepts it.
		int status = SPHelperTemp.getInstance().getInt("loginLastType", 0);
		switch (status) {
			case 1:
				String phoneNum = Account.getInstance().getPhone();
				if (AccountController.isValidPhone(phoneNum)) pcodeView.setPhone(phoneNum);
				break;
			case 2:
				// Type 2 also moves to the password page, while type 1 stays on page 0.
				contentPager.setCurrentItem(1);
				phoneNum = Account.getInstance().getPhone();
				if (AccountController.isValidPhone(phoneNum)) passwordView.setPhone(phoneNum);
				break;
			case 3:
				// Type 3 only reveals the badge image inside the layout_login_weixin area and
				// loads its drawable through Glide with DATA disk caching; the page is not
				// changed.
				ImageView view = (ImageView) rootView.findViewById(R.id.login_tip_last_wx);
				view.setVisibility(View.VISIBLE);
				Glide.with(getActivity()).load(Integer.valueOf(R.drawable.login_tip_last_wx)).diskCacheStrategy(DiskCacheStrategy.DATA).into(new GlideDrawableImageViewTarget(view, 1));
				break;
		}
	}

	/**
	 * Copies the phone from the page being left into the page just selected, and only when it is
	 * valid; with either view not yet built it does nothing.
	 */
	public void fillSavedPhone() {
		if (pcodeView == null || passwordView == null) return;
		// Example: on a switch to page 0, a valid phone typed on the password page is copied into
		// pcodeView.
		if (currentLoginType == 0 && AccountController.isValidPhone(passwordView.getPhone())) {
			pcodeView.setPhone(passwordView.getPhone());
		} else if (currentLoginType == 1 && AccountController.isValidPhone(pcodeView.getPhone())) {
			passwordView.setPhone(pcodeView.getPhone());
		}
	}

	/**
	 * Reads the phone from the view on the current page; it needs setupViews to have built both
	 * views.
	 */
	public String getCurrentPhone() {
		return currentLoginType == 0 ? pcodeView.getPhone() : passwordView.getPhone();
	}

	public AccountController.SmsCodeListener getPcodeOptionsListener() {
		// Exposes the code view's own listener so SMS-code results reach pcodeView directly.
		return pcodeView.pcodeResultListener;
	}

	/**
	 * Needs rootView from onCreateView and the titles from loadTabTitles; it dereferences both
	 * without checks.
	 */
	public void setupViews() {
		int padding = Util.dipToPixel(8);
		TextView btn = new TextView(getActivity());
		btn.setText(APP.getString(R.string.login_btn_register));
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(Util.getSelectorColor(getActivity().getResources().getColor(R.color.common_accent)));
		btn.setTextSize(16);
		btn.setPadding(padding, padding, padding, padding);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideSoftKeyboard(rootView);
				AccountController.openRegisterPage(getActivity(), getCurrentPhone());
			}
		});
		// The register button sits at the right of the toolbar with an 8 dp margin and padding,
		// and it opens the register page with getCurrentPhone().
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.rightMargin = padding;
		params.gravity = Gravity.RIGHT;
		mToolbar.addCustomView(btn, params);

		// The login layout is inflated into the stub first; every findViewById below depends on it
		// being present.
		ViewStub actStub = (ViewStub) rootView.findViewById(R.id.account_stub);
		actStub.setLayoutResource(R.layout.account_main_login);
		actStub.inflate();
		actStub.requestFocus();

		pcodeView = new LoginViewPcode(getActivity());
		passwordView = new LoginViewPassword(getActivity());

		contentPager = ((ZYViewPager) rootView.findViewById(R.id.login_content));
		contentPager.setCanScroll(false);
		ArrayList<View> list = new ArrayList<View>();
		// Adding order fixes the page indices, pcodeView as 0 and passwordView as 1, which
		// currentLoginType and every setCurrentItem call rely on.
		list.add(pcodeView);
		list.add(passwordView);
		contentPager.setAdapter(new LoginPagerAdapter(list));

		View weixinView = rootView.findViewById(R.id.layout_login_weixin);
		weixinView.setOnClickListener(thirdPartyClickListener);
		ImageView imageView = (ImageView)weixinView.findViewById(R.id.iv_login_weixin);
		imageView.setImageDrawable(Util.getSelectorDrawable(R.drawable.img_login_weixin));

		View companyView = rootView.findViewById(R.id.layout_login_company);
		companyView.setOnClickListener(thirdPartyClickListener);
		imageView = (ImageView)companyView.findViewById(R.id.iv_login_company);
		imageView.setImageDrawable(Util.getSelectorDrawable(R.drawable.img_login_company));

		View carsiView = rootView.findViewById(R.id.layout_login_carsi);
		carsiView.setOnClickListener(thirdPartyClickListener);
		imageView = (ImageView)carsiView.findViewById(R.id.iv_login_carsi);
		imageView.setImageDrawable(Util.getSelectorDrawable(R.drawable.img_login_carsi));

		titleView = (TextView) rootView.findViewById(R.id.account_main_title);
		switchLoginTypeText = (TextView) rootView.findViewById(R.id.account_main_switchlogintype);

		pcodeView.setLoginListener(loginResultListener);
		pcodeView.setPcodeRequester(pcodeListener);
		pcodeView.setPcodeResultListener(pcodeViewListener);
		passwordView.setLoginListener(loginResultListener);
		passwordView.setForgetCallback(passwordListener);
		switchLoginTypeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the two pages with a smooth scroll: from 0 to 1 and from 1 to 0.
				int type = contentPager.getCurrentItem() == 0 ? 1 : 0;
				contentPager.setCurrentItem(type, true);
			}
		});

		contentPager.setOnPageChangeListener(new PageChangeListener());

		// Starts on page 0, so the title names the code mode and the switch text offers the
		// password mode.
		titleView.setText(pcodeTitle);
		switchLoginTypeText.setText(passwordTitle);

		agreementCheck = (CheckBox) rootView.findViewById(R.id.sc_check);
		// The whole row forwards taps to the check box, so the change listener below also fires
		// for row taps.
		rootView.findViewById(R.id.sc_check_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				agreementCheck.performClick();
			}
		});
		agreementCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Only checking hides the bubble; unchecking leaves it hidden until the next gated
				// login attempt.
				if (isChecked) {
					guideBobbleLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
		guideBobbleLayout = rootView.findViewById(R.id.guide_bobble_layout);

		TextView usr = (TextView) rootView.findViewById(R.id.useAgreement);
		usr.getPaint().setAntiAlias(true);
		usr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountController.disableAccountUi();
			}
		});

		TextView pp = (TextView) rootView.findViewById(R.id.privacy_policy);
		pp.getPaint().setAntiAlias(true);
		pp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AccountController.enableAccountUi();
			}
		});

		// The saved last type is applied first, so the arguments below override its page and
		// phone.
		restoreLastLoginType();

		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt returns 0 for a missing key, so an absent loginType opens page 0; the
			// phoneNum argument fills only the view of the chosen page.
			int type = bundle.getInt("loginType");
			if (REQUEST_PASSWORD_LOGIN == type) type = 1;
			else type = 0;
			if (type != 0) contentPager.setCurrentItem(1);
			String password = bundle.getString("phoneNum");
			if (AccountController.isValidPhone(password)) {
				if (type != 0) passwordView.setPhone(password);
				else {
					pcodeView.setPhone(password);
				}
			}
		}

		adjustGuideBobbleLayout();

	}

	public void showPcodeTab() {
		contentPager.setCurrentItem(0);
	}

	// Aligns the hint bubble with the agreement check box once the layout has settled
	private void adjustGuideBobbleLayout() {
		// Runs 1000 ms later and needs both views assigned by then; it reads the check box's
		// on-screen position.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Rect rgn = new Rect();
				agreementCheck.getGlobalVisibleRect(rgn);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) guideBobbleLayout.getLayoutParams();
				// Example: a check box at left 120 px with dp_36 resolving to 108 px gives a left
				// margin of 12 px.
				params.leftMargin = rgn.left - ResourceHelper.getDimensionPixelSize(R.dimen.dp_36);
				guideBobbleLayout.setLayoutParams(params);
			}
		}, 1000);
	}

	/**
	 * Serves the fixed list of page views; instantiateItem adds the stored view itself and returns
	 * it as the page key, which is why isViewFromObject compares by identity.
	 */
	public class LoginPagerAdapter extends PagerAdapter {
		public ArrayList<View> views;

		public LoginPagerAdapter(ArrayList<View> vs) {
			views = vs;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = views.get(position);
			container.addView(v);
			return v;
		}

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// Updates currentLoginType before fillSavedPhone, which reads it to choose the copy
			// direction.
			currentLoginType = position;
			fillSavedPhone();
			// The title names the current mode and the switch text the other one; for position 1
			// the title is passwordTitle and the switch text is pcodeTitle.
			switchLoginTypeText.setText(position == 0 ? passwordTitle : pcodeTitle);
			titleView.setText(position == 0 ? pcodeTitle : passwordTitle);
			// Only the code page moves focus to its phone field.
			if (position == 0) pcodeView.focusPhone();
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setNavigationIcon(Util.getSelectorDrawable(R.drawable.titlebar_navi_close_icon));
	}

	/**
	 * Must run before setupViews, which shows these strings on titleView and switchLoginTypeText.
	 */
	private void loadTabTitles() {
		pcodeTitle = APP.getString(R.string.login_with_pcode);
		passwordTitle = APP.getString(R.string.login_with_pwd);
	}

	private void addToolbarSwitchButton() {
		// Records in preferences that login has been shown, removes the navigation icon and adds a
		// left-aligned text-and-arrow button that reports the incognito event and leaves through
		// the presenter.
		SPHelperTemp.getInstance().setBoolean("loginNotFirst", true);
		mToolbar.setNavigationIcon(null);

		int padding = Util.dipToPixel(8);
		LinearLayout content = new LinearLayout(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(getActivity());
		text.setText(APP.getString(R.string.account_login_titlebar_first));
		text.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_disable)));
		text.setTextSize(16);
		text.setLayoutParams(lp);
		content.addView(text);

		ImageView image = new ImageView(getActivity());
		image.setImageResource(R.drawable.icon_arrow_gray);
		// The text and the image share one LayoutParams object, and the margin and gravity are set
		// on it after it has been given to the text.
		lp.leftMargin = padding / 2;
		lp.gravity = Gravity.CENTER_VERTICAL;
		image.setLayoutParams(lp);
		content.addView(image);

		content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginEventReporter.reportIncognito();
				mPresenter.goBack();
			}
		});

		Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT;
		params.leftMargin = padding;
		mToolbar.addCustomView(content, params);
	}

	/********
	 * lifecycle callbacks
	 ******/

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The presenter is created on attach, so every mPresenter call in the listeners expects it
		// to be set.
		setPresenter(new LoginPresenter(this));
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		loadTabTitles();
		// Inflated without a parent; the returned view is kept in rootView for all later lookups.
		rootView = inflater.inflate(R.layout.account_main, null);
		return rootView;
	}

	@Override
	public void onNavigationClick(View view) {
		mPresenter.goBack();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// contentPager is set only by setupViews, which also sets agreementCheck, so this guard
		// skips the save until both exist.
		if (contentPager != null) {
			outState.putInt("index", contentPager.getCurrentItem());
			outState.putBoolean("checkBoxState", agreementCheck.isChecked());
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Restores the page without animation and restores the check state, with the same guard
		// because the views may not be built yet.
		if (savedInstanceState != null && contentPager != null) {
			contentPager.setCurrentItem(savedInstanceState.getInt("index"), false);
			agreementCheck.setChecked(savedInstanceState.getBoolean("checkBoxState"));
		}
	}

	@Override
	public boolean onBackPress() {
		return mPresenter.shouldSkipLogin();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		super.onFragmentResult(requestCode, resultCode, data);
		// The request constants are compared with resultCode: 1000 selects the code page and 1001
		// the password page, each filled with a valid phoneNum from the data.
		if (REQUEST_PCODE_LOGIN == resultCode) {
			contentPager.setCurrentItem(0);
			String phoneNum = data.getStringExtra("phoneNum");
			if (AccountController.isValidPhone(phoneNum)) pcodeView.setPhone(phoneNum);
		} else if (REQUEST_PASSWORD_LOGIN == resultCode) {
			contentPager.setCurrentItem(1);
			String phoneNum = data.getStringExtra("phoneNum");
			if (AccountController.isValidPhone(phoneNum)) passwordView.setPhone(phoneNum);
		}
	}

	@Override
	public boolean enableGesture() {
		// Returning false turns the gesture off for this fragment.
		return false;
	}

	@Override
	public String getEventPageName() {
		return "\u767b\u5f55\u9875";
	}
}
