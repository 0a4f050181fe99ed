/*
 * Lays out a horizontal bar of three text buttons for auto read, page-turn effect and more
 * settings. Every tap goes through onClick and is dropped when no settingListener is set or
 * Util.inQuickClick reports a repeated tap. Auto read may first show a reminder dialog whose count
 * is kept in SPHelperTemp. More settings opens the settings screen with the night-mode flag and
 * tracks the click, and the page-turn button calls the listener's onDismiss. The page-turn label
 * is derived from the configured effect mode and can be refreshed after the mode changes.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ChoiceDialogHelper;

import reader.listener.ReadMenuListener;

import event.EventTracker;

/**
 * 阅读底部设置栏的布局
 */
public class ReadFooterSettingBottomLayout extends NightLinearLayout implements View.OnClickListener {

	public NightTextView autoReadView;
	public NightTextView pageTurnView;
	public NightTextView moreSettingView;

	public ReadMenuListener settingListener;

	public ReadFooterSettingBottomLayout(Context context) {
		super(context);
		initViews();
	}

	public ReadFooterSettingBottomLayout(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ReadFooterSettingBottomLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.HORIZONTAL);
		LayoutInflater.from(getContext()).inflate(R.layout.read_footer_setting_bottom_layout, this);
		autoReadView = (NightTextView) findViewById(R.id.auto_read);
		autoReadView.setClickable(true);
		pageTurnView = (NightTextView) findViewById(R.id.page_turn);
		moreSettingView = (NightTextView) findViewById(R.id.more_setting);
		pageTurnView.setText(getPageTurnEffectName());

		autoReadView.setOnClickListener(this);
		pageTurnView.setOnClickListener(this);
		moreSettingView.setOnClickListener(this);
	}

	private void showAutoReadTip(View v) {
		// The count defaults to 1 and the dialog shows while it is at most 2. Choosing true adds 3
		// (1 becomes 4), so it never shows again; otherwise it adds 1, so starting from 1 the
		// dialog appears at most twice.
		final int remindNum = SPHelperTemp.getInstance().getInt("KEY_AUTO_READ_REMIND_NUM", 1);
		if (remindNum <= 2) {
			ChoiceDialogHelper choiceDialogHelper = new ChoiceDialogHelper(APP.getString(R.string.auto_read_tip), APP.getString(R.string.no_reminding));
			choiceDialogHelper.showDialog(APP.getCurrActivity(), "", "", APP.getString(R.string.dialog_i_know), false, new ChoiceDialogHelper.ChoiceChangeListener() {
				@Override
				public void ChangeData(boolean choiceResult, int choiceItemID, Object extra) {
					if (choiceResult) {
						SPHelperTemp.getInstance().setInt("KEY_AUTO_READ_REMIND_NUM", remindNum + 3);
					} else {
						SPHelperTemp.getInstance().setInt("KEY_AUTO_READ_REMIND_NUM", remindNum + 1);
					}
					// Auto read starts only after the dialog is closed, whichever choice was made.
					settingListener.onViewClick(v);
				}
			});
		} else {
			// With no dialog, auto read starts at once and a start toast confirms it.
			settingListener.onViewClick(v);
			APP.showToast(R.string.auto_read_start);
		}
	}

	/**
	 * Each mode is compared with the integer in a string resource, so those resources must hold
	 * numbers; any unmatched mode falls back to the "no effect" name.
	 */
	public String getPageTurnEffectName() {
		int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
		if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_hor_value))) {
			return APP.getString(R.string.pageturn_effect_scroll_hor);
		} else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
			return APP.getString(R.string.pageturn_effect_full);
		} else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
			return APP.getString(R.string.pageturn_effect_page);
		} else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
			return APP.getString(R.string.pageturn_effect_scroll);
		} else if (mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
			return APP.getString(R.string.pageturn_effect_null);
		}
		return APP.getString(R.string.pageturn_effect_null);
	}

	/**
	 * Call after the effect mode changes; the label is otherwise set only once, in initViews.
	 */
	public void refreshPageTurnText() {
		pageTurnView.setText(getPageTurnEffectName());
	}

	public void setSettingListener(ReadMenuListener settingListener) {
		this.settingListener = settingListener;
	}

	@Override
	public void onClick(View v) {
		if (settingListener == null) {
			return;
		}
		if (Util.inQuickClick()) {
			return;
		}
		if (v == autoReadView) {
			showAutoReadTip(v);
		} else if (v == moreSettingView) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isNightMode",
					ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
			// Opens settings for a result, passing the reader's current night-mode state in the
			// bundle.
			PluginRely.jumpReadSettingForResult(bundle, 8483);
			if (EventTracker.getCurrentPage() != null) {
				EventTracker.trackClick(EventTracker.getCurrentPage().getEventPageUrl(), "", "moresetting", "更多设置");
			}
		} else if (v == pageTurnView) {
			// The reader answers with the page-turn mode choice.
			settingListener.onDismiss();
		}
	}

	@Override
	public void onThemeChanged(boolean isNightTheme) {
		super.onThemeChanged(isNightTheme);
	}
}
