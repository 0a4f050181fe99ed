/*
 * Shows the pop-up menu for a text selection in the reader and reports each menu tap to an
 * OnHighlightClickListener as a menu id, the tapped view's window position and the current
 * placement. build inflates the layout and wires the views; setParams measures the menu and calls
 * layoutPopup, which places it above, below or in the middle relative to the selection's two
 * points, then waits for a global layout pass to compute the dictionary panel height. The
 * dictionary and search panels share one area under the menu and are swapped by animateDictPanel,
 * which resizes midLayout and, at the top placement, shifts the pop-up's top margin. Dictionary
 * results arrive through DictTranslateWordListener, and plugin download progress arrives through
 * the PluginDownloadStatus callback. showRubber, localBook and currentMode are read by build and
 * layoutPopup, so their setters take effect only when called before those run.
 */
package com.torbedor.iReader.ui.window;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import event.EventTracker;

import plugin.download.PluginDownloadStatus;

import download.list.DownloadTask;

import app.plugin.dict.PluginManager2;

import app.launch.OnlineNavigator;

import app.util.StringUtil;
import app.util.InfoBarMetrics;
import app.util.NetworkTools;

/**
 * 标注菜单窗口
 */
@SuppressLint("ViewConstructor")

public class WindowReadHighlight extends AbsWindow implements
		PluginDownloadStatus.StatusListener {
	/**
	 * Placement codes stored in showPosition; layoutPopup picks one, and applyPopAnimation and
	 * animateDictPanel branch on it.
	 */
	public static final int SHOW_WINDOW_POS_TOP = 0;// 窗口在上部
	public static final int SHOW_WINDOW_POS_BOTTOM = 1;// 窗口在底部
	public static final int SHOW_WINDOW_POS_MIDDLE = 2;// 窗口在中部
	/**
	 * Durations in milliseconds: FADE is used when a panel appears with no visible panel to
	 * replace, POP for a panel swap and for the entrance animation, GUIDE for the one-time scroll
	 * hint.
	 */
	public static final int FADE_ANIM_DURATION = 200;
	public static final int POP_ANIM_DURATION = 300;
	public static final int GUIDE_ANIM_DURATION = 1000;

	// 菜单点击监听
	public interface OnHighlightClickListener {
		// 颜色线
		int MENU_ID_COLOR_LINE = 1;
		// 橡皮
		int MENU_ID_RUBBER = 2;
		// 批注框
		int MENU_ID_STYLE_RECT = 3;
		// 批注线
		int MENU_ID_STYLE_LINE = 4;
		// 批注波浪线
		int MENU_ID_STYLE_WAVE = 13;
		// 笔记
		int MENU_ID_NOTE = 5;
		// 搜索
		int MENU_ID_SEARCH = 6;
		// 词典
		int MENU_ID_DICT = 7;
		// 分享
		int MENU_ID_SHARE = 8;
		// 复制
		int MENU_ID_COPY = 9;
		// 书城搜索
		int MENU_ID_SEARCH_BOOKSTORE = 10;
		// 站内搜索
		int MENU_ID_SEARCH_INNER = 11;
		// 百科
		int MENU_ID_BAIKE = 12;
		// 纠错
		int MENU_ID_STYLE_CORRECT = 14;

		/**
		 * id is one of the MENU_ID constants, or 0 for a view menuClickListener does not map; x
		 * and y are the tapped view's location in the window.
		 */
		void onClick(int id, int x, int y, int showPosition);
	}

	// 弹出菜单根布局
	public View popupView;
	public LinearLayout layerContainer;
	public DictHighlightFrameLayout midLayout;
	public View iconScrollLayout;

	// 坐标
	public TwoPointF selectionPoints;
	/**
	 * Top margin chosen by layoutPopup; animateDictPanel recomputes the top-placement margin from
	 * it on every frame, so it must stay the collapsed value.
	 */
	public int popupTop;
	// 窗口位置
	public int showPosition;
	/**
	 * Must be set before any tap, because menuClickListener calls it without a null check for
	 * every view except the download button.
	 */
	public OnHighlightClickListener listener;
	// true:橡皮擦，false：荧光线
	public boolean showRubber;
	// 橡皮擦样式栏的高度
	public int rubberHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_48);
	// 插件有更新时下载栏的高度
	public int searchRowHeight = Util.dipToPixel(48);
	public View mainMenuLayout;
	public TextView clearView;
	public TextView noteView;
	public TextView searchView;
	public TextView dictView;
	public TextView shareView;
	public TextView copyView;
	public TextView baikeView;
	public TextView correctView;
	public View dividerView;// 分割线
	public boolean localBook;
	// 搜索布局
	public View searchDetailView;
	public View bookstoreItem;
	public View innerItem;
	// 动画
	public Animation popupAnimation;
	// -------------------------- 词典相关view -------------------------//
	public View dictRootView;
	public ScrollView dictScroll;
	public LinearLayout dictTranslateLayout;
	public TextView dictTitleView;
	/** 词典支持来源 */
	public TextView supportByView;

	/** 词典下载布局 */
	public View downloadLayout;
	/** 词典下载时的分割线 */
	public View downloadDivider;
	/** 词典下载提示标题，更新/下载 */
	public TextView downloadTitle;
	/** 词典下载进度/已下载 */
	public TextView downloadProgress;
	/** 词典下载/更新 */
	public TextView downloadStatus;
	/** 词典插件状态 */
	public PluginDownloadStatus pluginStatus;
	/**
	 * True when the plugin state is 1 at construction, or after showResult reports a successful
	 * translation.
	 */
	public boolean dictPluginReady;

	public String dictWord;
	public PluginRely.IDict dictProvider;
	public DictParaphrasisInfo paraphrasisInfo = null;

	/**
	 * Created once and reused by every panel switch, which is why animateDictPanel clears its old
	 * listeners before each run.
	 */
	public ValueAnimator animator;
	/** 词典面板高度 */
	public int dictPanelHeight;
	/** 已切换到搜索面板 */
	public boolean searchActive;

	// 词典翻译区最大高度
	public int maxTranslateHeight = Util.dipToPixel(getContext(), 112);
	// 词典加载时的面板高度, 动画时需扣除
	public int dictOffset = 0;
	// 布局完成后是否展开词典面板
	public boolean animateDictOnLayout;

	// 顶部最小距离
	public int minTopOffset = Util.dipToPixel(getContext(), 40);
	// 底部预留高度
	public int bottomReserve = Util.dipToPixel(getContext(), 32);
	public int sidePadding = Util.dipToPixel(getContext(), 16);
	/**
	 * Screen width minus both side paddings, set in setParams; layoutPopup caps the content width
	 * to it.
	 */
	public int maxWidth;
	// 选中文字与菜单的间距
	public int selectionGap = Util.dipToPixel2(APP.getAppContext(), 4) * 2;
	public ImageView rectStyleView;
	public ImageView lineStyleView;
	public ImageView waveStyleView;
	public LinearLayout styleBar;
	public boolean pendingFlagR;
	public boolean pendingFlagS;
	/**
	 * addStyleBar shows the line icon at full opacity when this is 0, the rect icon when 1 and the
	 * wave icon when 4; the other icons get 0.5.
	 */
	public int currentMode = 0;
	/**
	 * Height of the menu without any panel: scroll view height plus triangle height, set in
	 * setParams and used as midLayout's base height.
	 */
	public int popupContentHeight;
	// 词典来源栏高度
	public int supportByHeight = APP.getResources().getDimensionPixelSize(R.dimen.highlight_supportby_height);
	// 词典条目上边距
	public int itemTopPadding = Util.dipToPixel(8);
	/**
	 * Set by setDictText for each looked-up word; decides whether showResult offers the online
	 * translation link.
	 */
	public boolean isChineseWord;

	/**
	 * Plugin state is read once here; dictPluginReady later changes only through showResult, while
	 * the download row in build re-reads the state.
	 */
	public WindowReadHighlight(Context context, TwoPointF pos) {
		super(context);
		selectionPoints = pos;
		pluginStatus = new PluginDownloadStatus("plugin_dict2");
		pluginStatus.setListener(this);
		if (1 == pluginStatus.getPluginState()) {
			dictPluginReady = true;
		}else {
			dictPluginReady = false;
		}
	}

	// 搜索栏高度
	public int searchPanelHeight;

	/**
	 * Runs one 0-to-1 animation; with showDict false the fraction is reversed, so the same code
	 * collapses a panel. If a panel is already visible, it fades out during the first half while
	 * the target fades in during the second half; otherwise the target and divider fade together.
	 * midLayout height moves from popupContentHeight + fromHeight (+ dictOffset in dictionary
	 * mode) to popupContentHeight + toHeight. Example: no visible panel, dictPanelHeight 200,
	 * dictOffset 0, popupContentHeight 100: height grows 100 to 300, and at the top placement the
	 * top margin drops by 200 so the pop-up grows upward.
	 */
	private synchronized void animateDictPanel(final boolean showDict, final boolean isScrollUp) {
		// Evaluated once so every frame and the end height use the same decision, even though
		// searchActive is reset when the animation ends.
		final boolean dictOffset = isDictMode();
		if (animator == null) {
			animator = ValueAnimator.ofFloat(0, 1.0f);
			animator.setInterpolator(new LinearInterpolator());
		}
		// Cancelling first keeps two runs from writing the same layout params; old listeners are
		// removed because the animator is shared.
		if (animator.isRunning()) {
			animator.cancel();
		}
		animator.removeAllUpdateListeners();
		animator.removeAllListeners();
		// The style bar is hidden while a panel opens and shown again when one collapses.
		addStyleBar(!showDict);
		final View  fromView;
		final View  toView;
		if (isScrollUp) {// 切换到搜索面板
			fromView = dictRootView.getVisibility() == View.VISIBLE ? dictRootView : null;
			toView = searchDetailView;
		} else { // 切换到词典面板
			fromView = searchDetailView.getVisibility() == View.VISIBLE ? searchDetailView : null;
			toView = dictRootView;
		}
		// When nothing is visible the panel grows from zero; otherwise it starts from the current
		// panel's height.
		final int fromHeight = fromView == null ? 0 : (isScrollUp ? dictPanelHeight : searchPanelHeight);
		final int toHeight = isScrollUp ? searchPanelHeight : dictPanelHeight;
		// In dictionary mode the loading height already on screen (dictOffset) is taken off the
		// distance and added back to the height, so the height starts at the loading size and ends
		// at exactly toHeight.
		final int dy = toHeight - fromHeight - (dictOffset ? this.dictOffset : 0);
		if (fromView == null) {
			animator.setDuration(FADE_ANIM_DURATION);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
		} else {
			animator.setDuration(POP_ANIM_DURATION);
			animator.setInterpolator(new LinearInterpolator());
		}
		final int startY = fromHeight;
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				if (!showDict) fraction = 1 - fraction;
				float f;
				if (fromView != null) {
					// fromView reaches zero opacity at fraction 0.5, the point where the target
					// starts to fade in.
					float alpha = 1 - (fraction * 2);
					fromView.setAlpha(alpha);
					f = fraction < 0.5f ? 0 : (fraction - 0.5f) * 2;
				} else {
					dividerView.setAlpha(fraction);
					f = fraction;
				}
				toView.setAlpha(f);
				int top = startY + (int) (fraction * dy);
				LinearLayout.LayoutParams lps = (LinearLayout.LayoutParams) midLayout.getLayoutParams();
				// At fraction 1 in dictionary mode this yields popupContentHeight + toHeight,
				// because top equals toHeight - dictOffset.
				lps.height = popupContentHeight + top + (dictOffset ? WindowReadHighlight.this.dictOffset : 0);
				if (showPosition == SHOW_WINDOW_POS_TOP) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
					// Only the top placement moves the margin, so the pop-up keeps its bottom edge
					// above the selection while it grows; the rubber offset is added only while
					// opening, matching the hidden style bar.
					lp.topMargin = popupTop + (showDict ? getRubberOffset() : 0) - top - (dictOffset ? WindowReadHighlight.this.dictOffset : 0);
				}
				// Layout params were changed in place, so a new layout pass is needed for each
				// frame to show.
				toView.requestLayout();
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (fromView != null) fromView.setVisibility(View.VISIBLE);
				toView.setVisibility(View.VISIBLE);
				toView.setAlpha(showDict ? 0f : 1f);
				dividerView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Clearing searchActive here lets isDictMode become true again after a switch to
				// the search panel finishes.
				if (searchActive) searchActive = false;
				if (fromView != null) fromView.setVisibility(View.GONE);
				toView.setAlpha(showDict ? 1f : 0f);
				if (!showDict) toView.setVisibility(View.GONE);
				// The divider is removed only when a panel collapses with nothing to replace; any
				// other outcome leaves it fully visible.
				if (fromView == null && !showDict) {
					dividerView.setVisibility(View.GONE);
				} else {
					dividerView.setVisibility(View.VISIBLE);
					dividerView.setAlpha(1.0f);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		animator.start();

	}

	// 菜单点击事件
	public View.OnClickListener menuClickListener = new View.OnClickListener() {
		// Maps the tapped view to a menu id and forwards it. The download button only refreshes
		// plugin status and notifies nobody; the dictionary and search buttons also toggle their
		// panel before the listener is called.
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.dict_download_status) {
				pluginStatus.refreshStatus();
				return;
			}
			// Default covers the clear button in rubber mode, which keeps MENU_ID_RUBBER; without
			// rubber mode it becomes MENU_ID_COLOR_LINE.
			int newId = OnHighlightClickListener.MENU_ID_RUBBER;
			int[] location = new int[2];
			v.getLocationInWindow(location);

			if (id == R.id.tex_read_highlight_rect) {
				newId = OnHighlightClickListener.MENU_ID_STYLE_RECT;
			}else if (id == R.id.tex_read_highlight_line) {
				newId = OnHighlightClickListener.MENU_ID_STYLE_LINE;
			}else if (id == R.id.tex_read_highlight_wave) {
				newId = OnHighlightClickListener.MENU_ID_STYLE_WAVE;
			}else if (id == R.id.tex_read_highlight_line_clear) {
				if (!showRubber) {
					newId = OnHighlightClickListener.MENU_ID_COLOR_LINE;
				}
			}else if (id == R.id.tex_read_highlight_note) {
				newId = OnHighlightClickListener.MENU_ID_NOTE;
			}else if(id == R.id.tex_read_highlight_copy){
				newId = OnHighlightClickListener.MENU_ID_COPY;
			}else if(id == R.id.tex_read_highlight_share){
				newId = OnHighlightClickListener.MENU_ID_SHARE;
			}else if(id == R.id.tex_read_highlight_dict){
                onDictClicked();
				EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(),
						"", "use_dictionary", "使用词典");
                newId = OnHighlightClickListener.MENU_ID_DICT;
            }else if(id == R.id.tex_read_highlight_search){
                // In teenager mode no search panel opens and the tap is reported straight as an
                // in-site search.
                if (!TeenagerModeManager.getInstance().isTeenagerMode()) {
					onSearchClicked();
					newId = OnHighlightClickListener.MENU_ID_SEARCH;
				}else {
					newId = OnHighlightClickListener.MENU_ID_SEARCH_INNER;
				}
            }else if(id == R.id.search_bookstore_item){
				newId = OnHighlightClickListener.MENU_ID_SEARCH_BOOKSTORE;
			} else if(id == R.id.search_inner_item){
				newId = OnHighlightClickListener.MENU_ID_SEARCH_INNER;
			} else if(id == R.id.tex_read_highlight_baike){
				EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(),
						"", "use_wiki", "百科使用");
				newId = OnHighlightClickListener.MENU_ID_BAIKE;
			} else if (id == R.id.tex_read_highlight_correct) {
				newId = OnHighlightClickListener.MENU_ID_STYLE_CORRECT;
			} else {
				newId = 0;
			}

			listener.onClick(newId, location[0], location[1], showPosition);
		}
	};

	// 词典插件已就绪且未切换到搜索面板
	private boolean isDictMode() {
		return !searchActive && dictPluginReady;
	}
    //词典开关
	private void onDictClicked() {
		// The quick-click guard skips only the toggle; menuClickListener still reports
		// MENU_ID_DICT afterwards.
		if (Util.inQuickClick())
			return;
		boolean selected = dictView.isSelected();
		dictView.setSelected(!selected);
		searchView.setSelected(false);
		// On selection the latest plugin property is pushed to the status object so the download
		// row shows current progress.
		if (!selected) {
			pluginStatus.notifyStatus(PluginManager2.getInstance().getPluginProperty("plugin_dict2"));
		}
		// With the plugin ready there is no loading height to subtract; otherwise the
		// global-layout runnable in setParams must expand the panel once its height is known.
		if (dictPluginReady) {
			animateDictOnLayout = false;
			dictOffset = 0;
		} else {
			animateDictOnLayout = true;
		}

		// Selecting opens the dictionary panel and deselecting collapses it; searchView is
		// deselected above so the two toggles never both stay on.
		animateDictPanel(!selected, false);
	}

	private void onSearchClicked() {
		if (Util.inQuickClick())
			return;
		searchView.setSelected(!searchView.isSelected());
		// Setting this makes isDictMode false for the coming animation, so dictOffset is not
		// applied to the search panel; onAnimationEnd clears it.
		searchActive = true;
		dictView.setSelected(false);
		animateDictPanel(searchView.isSelected(), true);
	}

	/**
	 * Receives the translation of one word; word becomes the panel title and supportBy the source
	 * text shown under it.
	 */
	public class DictTranslateWordListener implements TranslateWordListener {

		public String word;
		public String supportBy;

		public DictTranslateWordListener(String word) {
			super();
			this.word = word;
		}

		// 添加词典单项内容
		private void addCcMeanInfo(DictParaphrasisInfo.CCMeanInfo ccInfo, int index) {
			if (ccInfo == null || ccInfo.mSpells == null)
				return;

			int j = 0;
			for (int i = 0; i < ccInfo.mSpells.length; i++) {
				DictParaphrasisInfo.CCSpell meansInfo = ccInfo.mSpells[i];
				View dictItem = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);

				TextView spellText = (TextView) dictItem.findViewById(R.id.dict_pron);
				if (!TextUtils.isEmpty(meansInfo.mSpell)) {
					// Extra top padding separates spellings of a later entry (index above 0) from
					// earlier ones.
					if (index != 0) spellText.setPadding(0, itemTopPadding, 0, 0);
					spellText.setText(meansInfo.mSpell);
				} else {
					spellText.setVisibility(View.GONE);
				}

				String tranlate = "";
				// 释义
				if (meansInfo.mMeans != null && meansInfo.mMeans.length > 0) {
					for (int y = 0; y < meansInfo.mMeans.length; y++) {
						String mDesc = meansInfo.mMeans[y];
						if (!TextUtils.isEmpty(mDesc)) {
							j++;
							tranlate += j + "、" + mDesc;
							// mWords is read at the same index as mMeans, so example sentences
							// pair with meanings by position.
							String sentence = meansInfo.mWords[y];
							// 例句
							if (!TextUtils.isEmpty(sentence)) {
								tranlate += "\n";
								tranlate += "例句：";
								tranlate += sentence;
							}
						}
					}
				}

				if (!TextUtils.isEmpty(meansInfo.mPhrase)) {
					tranlate += "\n";
					tranlate += "出自：";
					tranlate += meansInfo.mPhrase;
				}
				if (!TextUtils.isEmpty(meansInfo.mAntonym)) {
					tranlate += "\n";
					tranlate += "反义词：";
					tranlate += meansInfo.mAntonym;
				}
				if (!TextUtils.isEmpty(meansInfo.mSynonym)) {
					tranlate += "\n";
					tranlate += "同义词：";
					tranlate += meansInfo.mSynonym;
				}
				if (!TextUtils.isEmpty(meansInfo.mUsage)) {
					tranlate += "\n";
					tranlate += "用法：";
					tranlate += meansInfo.mUsage;
				}
				if (!TextUtils.isEmpty(meansInfo.mSentences)) {
					tranlate += "\n";
					tranlate += "例句：";
					tranlate += meansInfo.mSentences;
				}
				TextView contentText = (TextView) dictItem.findViewById(R.id.dict_content);
				if (TextUtils.isEmpty(tranlate)) {
					contentText.setVisibility(View.GONE);
				} else {
					// Only the first spelling's content gets top padding.
					if (i == 0) contentText.setPadding(0, itemTopPadding, 0, 0);
					contentText.setText(tranlate);
				}
				dictTranslateLayout.addView(dictItem);
			}
		}

		// 显示翻译结果
		private void showResult(boolean pluginDictReady) {
			dictScroll.setVisibility(View.VISIBLE);
			// 显示词典说明
			supportByView.setText(supportBy);
			supportByView.setVisibility(View.VISIBLE);
			if (pluginDictReady) {
				dictPluginReady = true;
				dictTitleView.setOnClickListener(null);
				dictTitleView.setText(word);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dictTitleView
						.getLayoutParams();
				params.bottomMargin = Util.dipToPixel(3);

				if (!isChineseWord) {
					Drawable gintama = getResources().getDrawable(
							R.drawable.icon_dict_click);
					gintama.setBounds(0, 0, Util.dipToPixel2(12), Util.dipToPixel2(12));
					supportByView.setCompoundDrawables(null, null, gintama, null);
				}
				supportByView.setOnClickListener(isChineseWord ? null : new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 英译中 "en", "zh"， 中译英"zh", "en"
						openTranslatePage();
					}

					private void openTranslatePage() {
						// Language direction follows isChineseWord: Chinese words translate to
						// English and other words to Chinese.
						String from = isChineseWord ? "zh" : "en";
						String to = isChineseWord ? "en" : "zh";
						String searchKey = word;
						try {
							// The word is URL-encoded as UTF-8 for the page path; if encoding
							// fails the raw word is used.
							searchKey = URLEncoder.encode(word, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						String uri = "https://fanyi.baidu.com/#" + from + "/" + to + "/" + searchKey;
						Bundle extras = new Bundle();
						extras.putBoolean("hideRightIcon", true);
						OnlineNavigator.openOnlineWithExtras(PluginRely.getCurrActivity(), uri, false, extras);
						Util.overridePendingTransition(PluginRely.getCurrActivity(), R.anim.options_panel_enter, 0);
					}
				});
			} else {
				if (NetworkTools.isUnknownDevice()) {
					dictTitleView.setText(getResources().getString(R.string.tip_load_more_error));
					dictTitleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setDictText(dictWord, dictProvider);
							// The retry also asks the global-layout step to expand the panel once
							// the new result is laid out.
							animateDictOnLayout = true;
						}
					});
				} else {
					dictTitleView.setText(getResources().getString(R.string.read_dict_translation_null));
					dictTitleView.setOnClickListener(null);
				}
				dictTranslateLayout.requestLayout();
			}
		}

		@Override
		public void TranslateError() {
			showResult(false);
		}

		@Override
		public void TranslateOk(DictParaphrasisInfo paraphrasisInfo) {
			WindowReadHighlight.this.paraphrasisInfo = paraphrasisInfo;
			if (paraphrasisInfo == null) {
				showResult(false);
				return;
			}
			if (null != paraphrasisInfo.mCCInfos) {
				for (int i = 0; i < paraphrasisInfo.mCCInfos.length; i++) {
					if (paraphrasisInfo.mCCInfos[i] != null) addCcMeanInfo(paraphrasisInfo.mCCInfos[i], i);
				}
			} else if (paraphrasisInfo.mCCInfo != null && paraphrasisInfo.mCCInfo.mSpells != null) {
				addCcMeanInfo(paraphrasisInfo.mCCInfo, 0);
			}

			if (paraphrasisInfo.mYbsInfos != null) {
				// A separator is added before the phonetic items only when the single mCCInfo has
				// spellings, even if mCCInfos was the source of the items above.
				if (paraphrasisInfo.mCCInfo != null && paraphrasisInfo.mCCInfo.mSpells != null) {
					Bitmap bitmapLine = BitmapFactory.decodeResource(getResources(), R.drawable.dict_h_line);
					// The bitmap tiles horizontally to fill a line one pixel high and full width.
					Drawable bitmapDrawableLine = new BitmapDrawable(bitmapLine);
					((BitmapDrawable) bitmapDrawableLine).setTileModeX(Shader.TileMode.REPEAT);
					((BitmapDrawable) bitmapDrawableLine).setDither(true);
					LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);

					lineParams.topMargin = Util.dipToPixel(getContext(), 5);
					lineParams.bottomMargin = Util.dipToPixel(getContext(), 5);
					lineParams.leftMargin = Util.dipToPixel(getContext(), 12);
					lineParams.rightMargin = Util.dipToPixel(getContext(), 12);
					View line = new View(getContext());
					line.setBackgroundDrawable(bitmapDrawableLine);
					line.setLayoutParams(lineParams);
					dictTranslateLayout.addView(line, lineParams);
				}

				// 音标及释义
				int english = StringUtil.englishCount(word);
				for (DictParaphrasisInfo.DictYbsInfo ybsInfo : paraphrasisInfo.mYbsInfos) {
					View dictItem = View.inflate(getContext(), R.layout.read_highlight_dict_item, null);
					TextView spellText = (TextView) dictItem.findViewById(R.id.dict_pron);
					String alphabet = "";
					String alphabet_uk = "";
					String alphabet_us = "";
					if (!TextUtils.isEmpty(ybsInfo.mDjFy)) {
						alphabet_uk = "UK：[" + ybsInfo.mDjFy + "] ";
						alphabet = alphabet_uk;
					}
					if (!TextUtils.isEmpty(ybsInfo.mKkFy)) {
						alphabet_us = "US：[" + ybsInfo.mKkFy + "]";
						alphabet += alphabet_us;
					}
					// 时态
					if (paraphrasisInfo.mBxInfo != null) {
						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mPast)
								|| !TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mIng)
								|| !TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mDone)
								|| !TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mPl)
								|| !TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mThird)) {
							alphabet += "\n";
						}

						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mPast)) {
							alphabet += "过去式：" + paraphrasisInfo.mBxInfo.mPast;
						}

						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mIng)) {
							alphabet += "进行时：" + paraphrasisInfo.mBxInfo.mIng;
						}

						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mDone)) {
							alphabet += "过去分词：" + paraphrasisInfo.mBxInfo.mDone;
						}

						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mThird)) {
							alphabet += "第三人称：" + paraphrasisInfo.mBxInfo.mThird;
						}
						if (!TextUtils.isEmpty(paraphrasisInfo.mBxInfo.mPl)) {
							alphabet += "复数：" + paraphrasisInfo.mBxInfo.mPl;
						}
					}

					if (TextUtils.isEmpty(alphabet)) {
						spellText.setVisibility(View.GONE);
					} else {
						spellText.setVisibility(View.VISIBLE);
						spellText.setText(alphabet);
					}

					String translate = "";
					if (ybsInfo.mCxsInfo != null) {
						for (int x = 0; x < ybsInfo.mCxsInfo.length; x++) {
							DictParaphrasisInfo.DictCxsInfo cxsInfo = ybsInfo.mCxsInfo[x];
							// Parts of speech are separated by a newline, each heading with its
							// name when present.
							if (x != 0) {
								translate += "\n";
							}
							if (!TextUtils.isEmpty(cxsInfo.mCx)) {
								translate += cxsInfo.mCx + "\n";
							}
							// Definitions join with "；" and no trailing separator: ["a", "b"]
							// gives "a；b".
							for (int z = 0; z < cxsInfo.mJxs.length; z++) {
								translate += cxsInfo.mJxs[z];
								if (z < cxsInfo.mJxs.length - 1) {
									translate += "；";
								}
							}
						}
					}
					TextView contentText = (TextView) dictItem.findViewById(R.id.dict_content);
					if (TextUtils.isEmpty(translate)) {
						contentText.setVisibility(View.GONE);
					} else {
						contentText.setVisibility(View.VISIBLE);
						if (english > 0) {
							translate = "[英] " + translate;
						}
						contentText.setText(translate);
					}
					// An entry with neither phonetics nor definitions is not added.
					if (!TextUtils.isEmpty(alphabet) || !TextUtils.isEmpty(translate)) {
						dictTranslateLayout.addView(dictItem);
					}
				}
			}
			showResult(true);
		}

		@Override
		public void TranslateOk(View view) {
			if (view == null) {
				showResult(false);
				return;
			}

			dictTranslateLayout.addView(view);
			showResult(true);
		}

		public void setSupportBy(String supportBy) {
			this.supportBy = supportBy;
		}

	}

	/**
	 * Shows the loading title and hides the source text while keeping its space. The current panel
	 * height becomes both dictOffset and dictPanelHeight so animateDictPanel can start from the
	 * loading size; before the first layout it is 0, so it is read again after the next layout
	 * pass.
	 */
	public void setDictLoading() {
		dictScroll.setVisibility(View.VISIBLE);
		dictTitleView.setText(getResources().getString(R.string.dealing_tip));
		supportByView.setVisibility(View.INVISIBLE);
		dictOffset = dictPanelHeight = dictRootView.getHeight();
		if (dictPanelHeight == 0) {
			dictRootView.post(new Runnable() {
				@Override
				public void run() {
					dictOffset = dictPanelHeight = dictRootView.getHeight();
				}
			});
		}
	}

	/**
	 * Empty words are ignored. The word and provider are kept for the retry tap in showResult.
	 * Without a provider DictWrapper does the lookup and the source text is empty.
	 */
	public void setDictText(String word, PluginRely.IDict provider) {
		if (StringUtil.isEmpty(word))
			return;
		dictWord = word;
		dictProvider = provider;
		setDictLoading();
		DictTranslateWordListener listener = new DictTranslateWordListener(word);
		isChineseWord = StringUtil.isChinese(word);
		if (provider == null) {
			DictWrapper.translateWord(word, listener);
		} else {
			provider.translateWord(word, listener);
		}
		// The source text is set after the lookup call, and showResult reads it when the result is
		// displayed.
		listener.setSupportBy(provider == null ? "" : provider.translateSupportBy());
	}

	public void setListener(OnHighlightClickListener l) {
		listener = l;
	}

	public void setShowRubber(boolean showRubber) {
		this.showRubber = showRubber;
	}

	public void setNotesType(int typeCol) {
		this.currentMode = typeCol;
	}

	/**
	 * Returns a 24dp square icon with equal left and right margins; addStyleBar gives a margin
	 * only to the middle icon.
	 */
	private ImageView createStyleIcon(@IdRes int id, @DrawableRes int drawableId, int margin) {
		ImageView iconView = new ImageView(getContext());
		iconView.setId(id);
		iconView.setImageResource(drawableId);
		int viewSize = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_24);
		LinearLayout.LayoutParams styleIconParams = new LinearLayout.LayoutParams(viewSize, viewSize);
		styleIconParams.leftMargin = margin;
		styleIconParams.rightMargin = margin;
		iconView.setLayoutParams(styleIconParams);
		return iconView;
	}

	/**
	 * While true, onInterceptTouchEvent takes every touch and onTouchEvent consumes touches inside
	 * the pop-up.
	 */
	public boolean guideAnimating;

	/**
	 * Shows the hint only until the preference flag is set. The work is posted so widths are
	 * measured; the row slides left by its overflow and back, e.g. a 500px row in a 360px scroll
	 * view moves to -140 and returns within 1000 ms. The flag is saved only when the animation
	 * ends, so when the row fits nothing is saved and the check repeats on the next build.
	 */
	private void showGuideIfNeeded() {
		guideAnimating = false;
		if (!SPHelperTemp.getInstance().getBoolean("GuideHighlight", false)) {
			clearView.post(new Runnable() {
				@Override
				public void run() {
					final LinearLayout parent = (LinearLayout) clearView.getParent(); //第一个item
					final HorizontalScrollView scroll = (HorizontalScrollView) parent.getParent();
					float translation = parent.getWidth() - scroll.getWidth(); //内容超出屏幕的长度
					if (translation > 0) {
						ObjectAnimator anim = ObjectAnimator.ofFloat(parent, "translationX", 0f, -translation, 0f);
						anim.setDuration(GUIDE_ANIM_DURATION);
						anim.addListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								guideAnimating = false;
								SPHelperTemp.getInstance().setBoolean("GuideHighlight", true);
							}
						});
						anim.start();
						guideAnimating = true;
					}
				}
			});
		}
	}

	/**
	 * Also tells midLayout the placement. At the top the panels are anchored to the bottom, so a
	 * taller midLayout grows upward together with the margin shift in animateDictPanel; the other
	 * placements anchor them to the top. The middle placement keeps the animation loaded by build.
	 */
	private void applyPopAnimation() {
		midLayout.setPosition(showPosition);
		switch (showPosition) {
			case SHOW_WINDOW_POS_TOP:
				popupAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_bottom);
				popupAnimation.setDuration(POP_ANIM_DURATION);
				((FrameLayout.LayoutParams) dictRootView.getLayoutParams()).gravity = Gravity.BOTTOM;
				((FrameLayout.LayoutParams) searchDetailView.getLayoutParams()).gravity = Gravity.BOTTOM;
				break;

			case SHOW_WINDOW_POS_BOTTOM:
			case SHOW_WINDOW_POS_MIDDLE:
				if (SHOW_WINDOW_POS_BOTTOM == showPosition) {
					popupAnimation = AnimationUtils.loadAnimation(getContext(),
							R.anim.anim_dict_pop_open_top);
					popupAnimation.setDuration(POP_ANIM_DURATION);
				}
				((FrameLayout.LayoutParams) dictRootView
						.getLayoutParams()).gravity = Gravity.TOP;
				((FrameLayout.LayoutParams) searchDetailView
						.getLayoutParams()).gravity = Gravity.TOP;
				break;
		}
	}

	private boolean isNightMode() {
		return ConfigMgr.getInstance().getGeneralConfig().isReadNightMode();
	}

	/**
	 * The style bar adds height only in rubber mode.
	 */
	private int getRubberOffset() {
		return showRubber ? rubberHeight : 0;
	}

	// 布局popup
	private void layoutPopup(int menuH, int screenW, int screenH, int contentW) {
		searchPanelHeight = (int) (getResources().getDimension(R.dimen.highlight_search_height) * 2);
		searchDetailView.setTag(searchPanelHeight);
		if (selectionPoints.mPoint1.y - menuH > minTopOffset + selectionGap)// 顶部
		{
			popupTop = (int) (selectionPoints.mPoint1.y - popupContentHeight - selectionGap
					- getRubberOffset());
			showPosition = SHOW_WINDOW_POS_TOP;
		} else if (((screenH - bottomReserve) > selectionPoints.mPoint2.y + menuH + selectionGap)) {// attach to bottom
			// The menuH terms cancel, so the menu's top sits selectionGap below point2.y.
			popupTop = (int) (selectionPoints.mPoint2.y + menuH + selectionGap - menuH);
			showPosition = SHOW_WINDOW_POS_BOTTOM;
		} else {// attach to center
			popupTop = (screenH - menuH) / 2;
			showPosition = SHOW_WINDOW_POS_MIDDLE;
		}
		// A non-positive top falls back to minTopOffset, or to the info bar height when that bar
		// is shown and taller.
		if (popupTop <= 0) {
			popupTop = InfoBarMetrics.isInfoBarShown() ? Math.max(minTopOffset, InfoBarMetrics.infoBarHeight) : minTopOffset;
		}

		contentW = contentW <= maxWidth ? contentW : maxWidth;
		// Centres the pop-up on the selection's horizontal midpoint, then clamps it inside the
		// side padding: with screenW 1080, padding 48 and contentW 600 the range is 48 to 432, so
		// a midpoint of 900 (left 600) becomes 432.
		int popupLeft = (int) (selectionPoints.mPoint1.x + (selectionPoints.mPoint2.x
				- selectionPoints.mPoint1.x) / 2.0f - contentW / 2);
		int minLeft = sidePadding;
		int maxLeft = screenW - contentW - sidePadding;
		if (popupLeft < minLeft)
			popupLeft = minLeft;
		else if (popupLeft > maxLeft)
			popupLeft = maxLeft;

		midLayout.setParamsLeft(popupLeft);
		// applyPopAnimation must run before startAnimation below because it picks popupAnimation;
		// addStyleBar needs showPosition, already set above.
		applyPopAnimation();
		addStyleBar(true);
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(contentW, popupContentHeight);
		midLayout.setLayoutParams(lps);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(contentW, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = popupLeft;
		layoutParams.topMargin = popupTop;
		// This is where the pop-up build left invisible becomes visible.
		if (popupView != null) {
			popupView.setLayoutParams(layoutParams);
			popupView.setVisibility(View.VISIBLE);
			popupView.startAnimation(popupAnimation);
		}
	}

	/**
	 * Only in rubber mode. The bar is created once, so night mode and currentMode are read only at
	 * first creation; later calls just show it when the flag is true and hide it otherwise. At the
	 * bottom placement it is inserted at index 1 with a top margin, elsewhere at index 0 with a
	 * bottom margin.
	 */
	private void addStyleBar(boolean notTopOrBottom) {
		if (showRubber) {
			if (styleBar == null) {
				styleBar = new LinearLayout(getContext());
				styleBar.setOrientation(LinearLayout.HORIZONTAL);
				int bg = isNightMode() ? R.drawable.shape_guide_read_tts_night : R.drawable.shape_guide_read_tts;
				styleBar.setBackgroundResource(bg);
				int padding = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_12);
				styleBar.setPadding(padding, 0, padding, 0);
				styleBar.setGravity(Gravity.CENTER_VERTICAL);
				int margin = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_16);
				rectStyleView = createStyleIcon(R.id.tex_read_highlight_rect,
						isNightMode() ? R.drawable.highlight_rect_night : R.drawable.highlight_rect, 0);
				lineStyleView = createStyleIcon(R.id.tex_read_highlight_line,
						isNightMode() ? R.drawable.highlight_line_night : R.drawable.highlight_line, margin);
				waveStyleView = createStyleIcon(R.id.tex_read_highlight_wave,
						isNightMode() ? R.drawable.highlight_wave_night : R.drawable.highlight_wave, 0);
				styleBar.addView(rectStyleView);
				styleBar.addView(lineStyleView);
				styleBar.addView(waveStyleView);
				rectStyleView.setOnClickListener(menuClickListener);
				lineStyleView.setOnClickListener(menuClickListener);
				waveStyleView.setOnClickListener(menuClickListener);
				lineStyleView.setAlpha(currentMode == 0 ? 1 : 0.5f);
				rectStyleView.setAlpha(currentMode == 1 ? 1 : 0.5f);
				waveStyleView.setAlpha(currentMode == 4 ? 1 : 0.5f);
				boolean aboveMenu = SHOW_WINDOW_POS_BOTTOM == showPosition;
				LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_40));
				if (aboveMenu) {
					barParams.topMargin = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_8);
				} else {
					barParams.bottomMargin = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.dp_8);
				}
				styleBar.setLayoutParams(barParams);
				layerContainer.addView(styleBar, aboveMenu ? 1 : 0);
			}
			if (notTopOrBottom) {
				styleBar.setVisibility(View.VISIBLE);
			} else {
				styleBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void build(int left) {
		super.build(left);
		popupAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_dict_pop_open_top);
		popupAnimation.setDuration(POP_ANIM_DURATION);
		disableAnimation();
		popupView = inflate(getContext(), R.layout.read_highlight_menu, null);
		addRoot(popupView);
		popupView.setVisibility(View.INVISIBLE);
		layerContainer = (LinearLayout) popupView.findViewById(R.id.layer_highlight_container);
		midLayout = (DictHighlightFrameLayout) popupView.findViewById(R.id.layout_read_hight_mid);
		midLayout.setTwoPointF(selectionPoints);
		iconScrollLayout = popupView.findViewById(R.id.highlight_icon_scroll_layout);
		mainMenuLayout = popupView.findViewById(R.id.menu_main_layout);
		clearView = (TextView) popupView.findViewById(R.id.tex_read_highlight_line_clear);
		noteView = (TextView) popupView.findViewById(R.id.tex_read_highlight_note);
		searchView = (TextView) popupView.findViewById(R.id.tex_read_highlight_search);
		shareView = (TextView) popupView.findViewById(R.id.tex_read_highlight_share);
		dictView = (TextView) popupView.findViewById(R.id.tex_read_highlight_dict);
		copyView = (TextView) popupView.findViewById(R.id.tex_read_highlight_copy);
		baikeView = (TextView) popupView.findViewById(R.id.tex_read_highlight_baike);
		correctView = (TextView) popupView.findViewById(R.id.tex_read_highlight_correct);

		dividerView = popupView.findViewById(R.id.dynamic_divider);

		searchDetailView = popupView.findViewById(R.id.layout_highlight_search_detail);
		bookstoreItem = popupView.findViewById(R.id.search_bookstore_item);
		innerItem = popupView.findViewById(R.id.search_inner_item);
		dictRootView = popupView.findViewById(R.id.dict_root_layout);
		dictScroll = (ScrollView) popupView.findViewById(R.id.dict_translate_scroll);
		dictTranslateLayout = (LinearLayout) popupView.findViewById(R.id.dict_translate_layout);
		dictTitleView = (TextView) popupView.findViewById(R.id.dict_translate_title_tv);
		supportByView = (TextView) popupView.findViewById(R.id.dict_support_by_tv);
		downloadLayout = popupView.findViewById(R.id.dict_download_layout);
		downloadDivider = popupView.findViewById(R.id.dict_download_divider);
		downloadTitle = (TextView) popupView.findViewById(R.id.dict_download_title);
		downloadProgress = (TextView) popupView.findViewById(R.id.dict_download_progress);
		downloadStatus = (TextView) popupView.findViewById(R.id.dict_download_status);

		if (showRubber) {
			clearView.setText(APP.getString(R.string.read_clear));
		} else {
			clearView.setText(APP.getString(R.string.read_line));
		}
		clearView.setOnClickListener(menuClickListener);
		noteView.setOnClickListener(menuClickListener);
		dictView.setOnClickListener(menuClickListener);
		searchView.setOnClickListener(menuClickListener);
		copyView.setOnClickListener(menuClickListener);
		baikeView.setOnClickListener(menuClickListener);
		bookstoreItem.setOnClickListener(menuClickListener);
		innerItem.setOnClickListener(menuClickListener);
		downloadStatus.setOnClickListener(menuClickListener);
		correctView.setOnClickListener(menuClickListener);

		// 本地书籍没有分享和纠错按钮
		if (localBook) {
			shareView.setVisibility(View.GONE);
			shareView.setOnClickListener(null);
			correctView.setVisibility(View.GONE);
			correctView.setOnClickListener(null);
		} else {
			shareView.setVisibility(View.VISIBLE);
			shareView.setOnClickListener(menuClickListener);
			correctView.setVisibility(View.VISIBLE);
			correctView.setOnClickListener(menuClickListener);
		}
		searchView.setSelected(false);
		dictView.setSelected(false);

		// The download row is hidden at plugin state 3; state 2 shows the divider and the update
		// title, any other state the install title.
		if (3 == pluginStatus.getPluginState()) {
			downloadLayout.setVisibility(View.GONE);
		} else {
			downloadLayout.setVisibility(View.VISIBLE);
			if (2 == pluginStatus.getPluginState()) {
				downloadDivider.setVisibility(View.VISIBLE);
				downloadTitle.setText(APP.getString(R.string.dict_download_title_update));
			} else {
				downloadDivider.setVisibility(View.GONE);
				downloadTitle.setText(APP.getString(R.string.dict_download_title_install));
			}
		}
		mainMenuLayout.setBackgroundColor(DictHighlightFrameLayout.getBgColor());

		// Making the dictionary panel clickable lets it consume taps on its area.
		dictRootView.setClickable(true);
		showGuideIfNeeded();
	}

	@Override
	public void onCloseAnimation() {

	}

	@Override
	public void onEnterAnimation() {

	}

	@Override
	public boolean contains(float x, float y) {
		Rect rect = new Rect(popupView.getLeft(), popupView.getTop(), popupView.getRight(), popupView.getBottom());
		return rect.contains((int) x, (int) y);
	}

	public void setLocalBook(boolean localBook) {
		this.localBook = localBook;
	}

	public void onDownloadStatus(DownloadTask task) {
		pluginStatus.notifyStatus(task);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (guideAnimating) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (guideAnimating && contains(event.getX(), event.getY())) return true;
		return super.onTouchEvent(event);
	}

	@Override
	public void onStatusChanged(DownloadTask task, String progressLabel, String statusLabel, int status) {
		if (downloadLayout.getVisibility() == View.VISIBLE
				&& dictView.isSelected() && task != null && 17 == task.type
				&& PluginManager2.getDownloadPath("plugin_dict2").equals(task.progress.filePath)) {
			downloadStatus.setText(statusLabel);
			downloadProgress.setText(progressLabel);
			if (6 != status && 5 != status) {
				downloadStatus.setEnabled(true);
			} else {
				downloadStatus.setEnabled(false);
			}
		}
	}

	public void setParams(final int screenW, final int screenH) {
		// Posted so iconScrollLayout has its measured width when the real setParams reads it.
		iconScrollLayout.post(new Runnable() {
			@Override
			public void run() {
				setParams(null, screenW, screenH);
			}
		});
	}

	/**
	 * pos is not read. menuHeight adds the capped translation area and the source row to the base
	 * height, plus the download row at plugin state 2, and only guides the placement choice. The
	 * global-layout listener returns early, and stays registered, until the plugin is ready; then
	 * the panel height is measured after the current layout finishes.
	 */
	public void setParams(TwoPointF pos, final int screenW, final int screenH) {
		popupContentHeight = mContext.getResources().getDimensionPixelSize(R.dimen.highlight_scrollview_height);
		popupContentHeight += mContext.getResources().getDimensionPixelSize(R.dimen.highlight_triangle_height);
		maxWidth = (screenW - sidePadding * 2);
		int menuHeight = popupContentHeight + maxTranslateHeight + supportByHeight;
		if (2 == pluginStatus.getPluginState()) {
			menuHeight += searchRowHeight;
		}
		int contentW = iconScrollLayout.getWidth();
		// Before measurement the width is 0, so the widest allowed width is assumed.
		if (contentW == 0) contentW = maxWidth;
		layoutPopup(menuHeight, screenW, screenH, contentW);
		final ViewTreeObserver observer = dictRootView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!dictPluginReady) return;
				observer.removeGlobalOnLayoutListener(this);
				// 等待词典布局完成后计算面板高度
				IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int h = dictTranslateLayout.getHeight();
						// Caps the translation area at maxTranslateHeight so long entries scroll:
						// a 400px result with a 336px cap gets 336.
						if (h > maxTranslateHeight) h = maxTranslateHeight;
						dictScroll.getLayoutParams().height = h;
						int supportHeight;
						// At plugin state 1 the source row is hidden and left out of the height.
						if (1 != pluginStatus.getPluginState()) {
							supportHeight = supportByView.getHeight();
						} else {
							supportByView.setVisibility(View.GONE);
							supportHeight = 0;
						}
						dictPanelHeight = h + supportHeight + downloadLayout.getHeight();
						dictRootView.setTag(dictPanelHeight);
						// Expands the panel only when a dictionary tap or retry requested it
						// before the height was known.
						if (animateDictOnLayout) animateDictPanel(true, false);
					}
				}, 0);
			}
		});
	}
}
