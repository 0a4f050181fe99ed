/*
 * Shows a small banner that offers to jump back to the last reading position kept in
 * PositionHistory. bind shows it only when the history anchor is non-empty, as a wrap-width,
 * title-only chip whose tap calls restoredListener.onStop. updateProgress widens it to full width,
 * drops that tap, shows the chapter and percentage at a page index, and turns the reset button on
 * or off from the history. A reset button tap calls onStart, and theme changes swap the
 * background.
 */
package com.torbedor.iReader.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.View.box.NightRelativeLayout;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

import reader.listener.StateListener;

import java.text.DecimalFormat;

import event.EventTracker;

import app.history.PositionHistory;

/**
 * 恢复上次阅读进度的view
 */
public class ReadFooterRestoredPositionLayout extends NightRelativeLayout implements View.OnClickListener {

	public NightTextView titleView;
	public LinearLayout readLayout;
	public NightTextView progressView;
	public NightImageView resetButton;

	/**
	 * Gets onStop when the collapsed banner is tapped and onStart when the active reset button is
	 * tapped.
	 */
	public StateListener restoredListener;
	public core reader;

	public DecimalFormat percentFormat;

	public ReadFooterRestoredPositionLayout(Context context) {
		super(context);
		initViews();
	}

	public ReadFooterRestoredPositionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ReadFooterRestoredPositionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		percentFormat = new DecimalFormat("0.0");
		// Runs before inflation; it only sets the background, so no children are needed yet.
		onThemeChanged(false);
		LayoutInflater.from(getContext()).inflate(R.layout.read_footer_reset_progress_layout, this);
		titleView = (NightTextView) findViewById(R.id.reset_title);
		readLayout = (LinearLayout) findViewById(R.id.reset_read_layout);
		progressView = (NightTextView) findViewById(R.id.reset_read_progress);
		resetButton = (NightImageView) findViewById(R.id.reset_read_button);
		// The reset button starts inactive, with no listener and 30% alpha, until
		// updateButtonState turns it on.
		resetButton.setOnClickListener(null);
		resetButton.setAlpha(0.3f);
	}

	public void bind(core reader, StateListener restoredListener) {
		this.reader = reader;
		this.restoredListener = restoredListener;
		// With no anchor the banner hides and returns before touching the layout params, though
		// both references are still stored.
		if (TextUtils.isEmpty(PositionHistory.getInstance().anchor)) {
			setVisibility(View.GONE);
			return;
		}
		this.setVisibility(View.VISIBLE);
		readLayout.setVisibility(View.GONE);

		// 宽度是否占满屏幕
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		setLayoutParams(params);

		// An anchorPos of -1 shows the generic text; any other value is formatted into the
		// page-number string.
		titleView.setText(PositionHistory.getInstance().anchorPos == -1 ? getResources().getString(R.string.read_footer_restored_page) : getResources().getString(R.string.read_footer_restored_page_num, PositionHistory.getInstance().anchorPos));
		setOnClickListener(this);
		String eventPageUrl = EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl();
		EventTracker.trackShow(eventPageUrl, "", "back_to_last_reading_progress", "返回上次阅读进");
	}

	@SuppressLint({"StringFormatInvalid", "SetTextI18n"})
	public void updateProgress(boolean isPageIndexMode, int pageIndexCur, int maxIndex, boolean forceShow) {
		// Widening happens only while the detail row is still hidden, that is, on the first call
		// after bind.
		if (readLayout.getVisibility() != View.VISIBLE) {
			// 宽度是否占满屏幕
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
			params.width = FrameLayout.LayoutParams.MATCH_PARENT;
			setLayoutParams(params);
		}

		// Once expanded, only the reset button reacts to taps.
		setOnClickListener(null);

		if (forceShow && getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		readLayout.setVisibility(View.VISIBLE);
		// The chapter is looked up by page index whatever the mode.
		String chapterName = reader.getChapterNameByPageIndex(pageIndexCur);
		progressView.setVisibility(View.VISIBLE);
		// While pagination is unfinished the title shows the processing tip, and INVISIBLE keeps
		// the percentage's space without showing it.
		if (!reader.isDividePageFinished()) {
			// 彻底分完了的时候才显示
			titleView.setText(APP.getString(R.string.dealing_tip));
			progressView.setVisibility(INVISIBLE);
		} else if (!TextUtils.isEmpty(chapterName)) {
			// 章节名存在，显示章节名
			titleView.setText(chapterName);
		} else {
			if (pageIndexCur <= 0) {
				// 封面页
				titleView.setText(APP.getString(R.string.home_page));
			} else {
				// 其他页
				titleView.setText(APP.getString(R.string.not_chapter_name));
			}
		}

		// Example: page 50 of maxIndex 200 shows "25.0%"; a maxIndex of 0 is caught to avoid
		// dividing by zero.
		progressView.setText(maxIndex == 0 ? "0.0%" : percentFormat.format((float) pageIndexCur / maxIndex * 100) + "%");

		updateButtonState(isPageIndexMode);
	}

	/**
	 * Page mode needs an older history position; percent mode needs at least two history entries.
	 */
	private void updateButtonState(boolean isPageIndexMode) {
		boolean disable = true;// disable=true表示按钮不可点击
		if (isPageIndexMode) {
			if (PositionHistory.getInstance().getOlderPosition() != -1) {
				disable = false;
			}
		} else {
			if (PositionHistory.getInstance().getHistorySize() >= 2) {
				disable = false;
			}
		}
		if (disable) {
			resetButton.setOnClickListener(null);
			resetButton.setAlpha(0.3f);
		} else {
			resetButton.setOnClickListener(this);
			resetButton.setAlpha(1f);
		}
	}

	@Override
	public void onClick(View v) {
		if (restoredListener == null) {
			return;
		}
		// Tapping the banner itself means "go back" and is also tracked; the reset button is
		// handled separately.
		if (v == this) {
			restoredListener.onStop();
			String eventPageUrl = EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl();
			EventTracker.trackClick(eventPageUrl, "", "back_to_last_reading_progress_click", "返回上次阅读进度");
		} else if (v == resetButton) {
			restoredListener.onStart();
		}
	}

	@Override
	public void onThemeChanged(boolean isNightTheme) {
		super.onThemeChanged(isNightTheme);
		// The background follows the stored night-mode setting rather than the isNightTheme
		// argument.
		if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
			setBackgroundResource(R.drawable.icon_read_reset_shadow_night);
		} else {
			setBackgroundResource(R.drawable.icon_read_reset_shadow);
		}
	}
}
