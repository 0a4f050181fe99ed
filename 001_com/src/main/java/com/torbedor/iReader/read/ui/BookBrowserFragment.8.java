package com.torbedor.iReader.read.ui;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.read.Tts.ui.view.TTSReturnToTTSView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.model.NoteShareInfo;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowPublicNoteBubble;
import com.torbedor.iReader.ui.window.WindowReadMenuBar;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.reader.notes.BookSession;
import app.plugin.dict.DictPlugin;
import app.history.PositionHistory;
import idea.IdeaManager;
import read.monitor.ReadExceptionDetector;
import reader.overlay.FirstBuyDialog;
import app.db.TmpBookPrefs;
import app.presenter.ReadOrderPresenter;
import readlog.ReadLogListener;
import state.ReaderState;
import app.util.StringUtil;
import web.WebWindowHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter>
		implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {

	public CommonWindow commonWindow;
	public WindowWebView webWindow;
	public boolean dialogShowing;
	public FirstBuyDialog layoutConfig;
	public BookViewContentRoot contentRoot;
	public ReadLogListener ttsController;
	public ReadExceptionDetector bookmarkHelper;
	public NightReadFrameLayout nightFrame;
	public TTSDoubleClickTipsView ttsDoubleClickTips;
	public TTSReturnToTTSView ttsReturnView;
	public BookSession bookSession;
	public CRestoreRsp restoreRsp;
	public GalleryManager galleryManager;
	public WindowPublicNoteBubble publicNoteBubble;
	public boolean layoutReady;
	public Bundle savedState;
	public int pendingChapterIndex;
	public boolean opened;
	public List<String> dialogItems;
	public boolean created;
	public BottomMenuDialogHelper bottomMenuHelper;
	public Intent resultIntent;
	public boolean resumed;
	public boolean isRestoredViewShown;
	public BookHighLight highLight;
	public WindowReadMenuBar readMenuBar;
	public long highLightKeyId;
	public IdeaManager ideaManager;
	public boolean paused;
	public String bookId;
	public boolean viewReady;
	public boolean needRefresh;
	public boolean ignorePageState;
	public boolean restoreProgressChecked;
	public DictPlugin mDictPlugCore;
	public LayoutCore layoutCore;
	public String lastErrorMsg;
	public Activity_BookBrowser_TXT activity;
	// -1 here, and in selectionIndex and mNoteIndex, means no value has been set yet.
	public int lastChapterIndex = -1;
	public MotionEvent lastMotionEvent = null;
	public boolean canShowMenu = true;
	public boolean menuLocked = false;
	public String selectedText = "";
	public ArrayMap<String, String> paramMap = new ArrayMap<>();
	public int selectionIndex = -1;
	public boolean chapFeePending = false;
	public boolean awaitingTokenLogin = false;
	public int mNoteIndex = -1;
	// 6 dp, converted to pixels once when the fragment is created.
	public int bubbleMargin = Util.dipToPixel2(6);
	public boolean supportChapShare = false;

	// The type is taken from the held highlight when there is one. Otherwise it comes from the
	// core's highlight content: 0 when the content for flag 0 is non-empty, 1 when only flag 1 has
	// content, and 4 when both are empty.
	private int getNotesType() {
		int type = 1;
		if (this.highLight != null) {
			type = this.highLight.notesType;
		} else if (TextUtils.isEmpty(this.layoutCore.getHighlightContent(-1, 0))) {
			if (TextUtils.isEmpty(this.layoutCore.getHighlightContent(-1, 1))) {
				type = 4;
			}
		} else {
			type = 0;
		}
		return type;
	}

	private boolean isMenuShowing() {
		WindowControl mControl = this.mControl;
		return mControl != null && mControl.isShowing(900000000);
	}

	private void requestRelatedGroups() {
		// The request is made only when IM is supported and the user is logged in to it. NET_ONLY
		// means no cached response is used.
		if (PluginRely.isIMSupport() && PluginRely.isImLogin()) {
			Map<String, String> bodyParams = new HashMap<>();
			bodyParams.put("bookId", bookId);
			bodyParams.put("usr", PluginRely.getUserName());
			bodyParams.put("companyId", PluginRely.getUserCompanyId());

			NetHelper.getInstance().get(URL.URL_IM_BOOK_RELATE_GROUP,
					new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {

						@Override
						public void onSuccess(JSONObject object, boolean fromCache) {
							if (object != null && object.length() > 0) {
								// The count is stored before the ids are read. The group id list
								// is replaced only when the count is positive and groupIds is
								// non-empty, and blank ids are dropped. Failures change nothing.
								setGroupCount(BookBrowserFragment.this, object.optInt("count"));
								if (getGroupCount(BookBrowserFragment.this) > 0) {
									JSONArray array = object.optJSONArray("groupIds");
									if (array != null && array.length() > 0) {
										int size = array.length();
										setGroupIds(BookBrowserFragment.this, new ArrayList<>(size));
										for (int i = 0; i < size; i++) {
											String groupId = array.optString(i);
											if (!TextUtils.isEmpty(groupId)) {
												getGroupIds(BookBrowserFragment.this).add(groupId);
											}
										}
									}
								}
							}
						}

						@Override
						public void onFailed(NetException e) {
						}
					}, bodyParams, NetProxy.CacheMode.NET_ONLY);
		}
	}

	public static void dismissWindowFor(BookBrowserFragment fragment) {
		fragment.clearHighLight();
	}

	public static boolean isReadyToDisplay(BookBrowserFragment fragment) {
		return fragment.dialogShowing;
	}

	public static TTSDoubleClickTipsView getTtsDoubleClickTips(BookBrowserFragment fragment) {
		return fragment.ttsDoubleClickTips;
	}

	public static WindowControl getWindowControlForNote(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private boolean isDictPluginInstalled() {
		return this.mDictPlugCore != null
				&& FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta")
				&& this.mDictPlugCore.isInstall(0.0, false);
	}

	private void requestChapterShare() {
		final String key = "supportChapShare_" + bookId;
		// Only a true answer is cached per book, in the pref "supportChapShare_<bookId>". A false
		// or failed answer leaves nothing stored, so the server is asked again on the next call.
		supportChapShare = TmpBookPrefs.getInstance().getBoolean(key, false);
		if (supportChapShare) {
			return;
		}
		// With no network, a toast is shown and supportChapShare stays false.
		if (PluginRely.isNetInvalid()) {
			PluginRely.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
			return;
		}

		Map<String, String> bodyParams = new HashMap<>();
		bodyParams.put("bookId", bookId);
		bodyParams.put("usr", PluginRely.getUserName());
		NetHelper.getInstance().get(URL.URL_BOOK_CAN_SHARE_CHAP,
				new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject obj, boolean fromCache) {
						if (obj != null) {
							if (obj.has("chapterShare")) {
								setChapterShared(BookBrowserFragment.this, obj.optBoolean("chapterShare", false));
								if (isChapterShared(BookBrowserFragment.this)) {
									TmpBookPrefs.getInstance().putBoolean(key, true);
								}
							}
						}
					}

					@Override
					public void onFailed(NetException e) {

					}
	}, bodyParams, NetProxy.CacheMode.NET_ONLY);
	}

	private void refreshWindowState() {
		resetWindowState();
	}

	public static void showNoteTip(BookBrowserFragment fragment, int i, String str, String str2) {
		fragment.finishOpenWithError(i, str, str2);
	}

	public static void updatePageNote(BookBrowserFragment fragment, int i) {
		fragment.handleOpenError(i);
	}

	public static void hideNoteBubble(BookBrowserFragment fragment) {
		fragment.copySelectedText();
	}

	public static WindowControl getWindowControl3(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private String buildRenameLog(String pathA, String pathB, boolean isBefore) {
		StringBuilder sb = new StringBuilder();
		// Both paths are written only in the "before" log. The "after" log lists only the flags,
		// so the two logs are meant to be read as a pair.
		sb.append(isBefore ? "Rename Before, " : "Rename After, ");
		File fileZero = new File(pathA);
		sb.append("fileZero=");
		if (isBefore) {
			sb.append(pathA);
		}
		sb.append(", isHidden=");
		sb.append(fileZero.isHidden());
		sb.append(", exists=");
		sb.append(fileZero.exists());
		sb.append(", canRead=");
		sb.append(fileZero.canRead());
		sb.append(", canWrite=");
		sb.append(fileZero.canWrite());
		File fileNew = new File(pathB);
		// A full-width semicolon separates the two file reports.
		sb.append(" \uff1b fileNew=");
		if (isBefore) {
			sb.append(pathB);
		}
		sb.append(", isHidden=");
		sb.append(fileNew.isHidden());
		sb.append(", exists=");
		sb.append(fileNew.exists());
		sb.append(", canRead=");
		sb.append(fileNew.canRead());
		sb.append(", canWrite=");
		sb.append(fileNew.canWrite());
		return sb.toString();
	}

	private void openBaikeSearch() {
		String word = getSelectedText();
		// A blank selection only clears the highlight and opens nothing.
		if (StringUtil.isBlank(word)) {
			clearHighLight();
			return;
		}
		// TTS page turning is switched off before the search page is opened.
		enableTtsPageTurn(false);
		String url = DictWrapper.generateBaikeSearchUrl(word);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isEnablePull", false);
		PluginRely.startActivityOrFragment(getActivity(), url, bundle);
		clearHighLight();
	}

	private void releaseFloatingWindow() {
		if (commonWindow != null) {
			// The window is detached from its parent before the references are dropped, and the
			// shared WebWindowHolder is cleared as well.
			ViewGroup parentView = (ViewGroup) commonWindow.getParent();
			if (parentView != null) {
				parentView.removeView(commonWindow);
			}
		}
		commonWindow = null;
		webWindow = null;
		WebWindowHolder.getInstance().setWindow(null);
	}

	private void saveNote(String noteText, boolean requiresVerification) {
		if (TextUtils.isEmpty(noteText)) {
			return;
		}

		if (highLight == null) {
			// Without an in-memory highlight, it is looked up by highLightKeyId before the note is
			// attached.
			highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightKeyId);
		}

		// Attach the paragraph position to an idea that has none yet
		if (highLight != null && highLight.mIdea != null
				&& highLight.mIdea.chapterIndex == 0) {
			highLight.mIdea.chapterIndex = layoutCore.getHighlightParagraphChapterIndex() + 1;
			highLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
			highLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
			highLight.mIdea.noteId = highLight.id;
			// The idea and the highlight both get type 3 when verification is required, and type 2
			// otherwise.
			highLight.mIdea.noteType = requiresVerification ? 3 : 2;

			ideaManager.removeHighLight(highLight);
		}

		if (highLight != null) {
			highLight.notesType = requiresVerification ? 3 : 2;
		}
		bookSession.updateBookNote(highLight, noteText);

		ideaManager.removeHighLight(highLight);

		if (highLight != null) {
			// The saved note's id is put in HighLighter.sNoteIdForStrong.
			HighLighter.sNoteIdForStrong = highLight.id;
		}
		clearHighLight();
		mControl.dissmiss(900000002);
	}

	public static void dismissNoteMenu(BookBrowserFragment fragment) {
		fragment.dismissBubble();
	}

	public static boolean setNeedRefresh(BookBrowserFragment bookBrowserFragment, boolean z) {
		bookBrowserFragment.needRefresh = z;
		return z;
	}

	public static WindowReadMenuBar getReadMenuBar(BookBrowserFragment fragment) {
		return fragment.readMenuBar;
	}

	public static WindowControl getControlForMenu(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private Runnable createCloseRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				if (getNoteManager(BookBrowserFragment.this) != null) {
					getNoteManager(BookBrowserFragment.this).dismissGuide();
				}
				// The menu window, id 900000000, is closed first. After that, the pending window
				// is shown only when a presenter exists and reports a relation book, and hidden
				// otherwise.
				getMenuWindowControl(BookBrowserFragment.this).dissmiss(900000000);

				if (getPresenterOf(BookBrowserFragment.this) != null
						&& ((ReadOrderPresenter) getReadPresenterOf(BookBrowserFragment.this))
								.hasRelationBook()) {
					showPendingWindow(BookBrowserFragment.this);
				} else {
					hidePendingWindow(BookBrowserFragment.this);
				}
			}
		};
	}

	private void openNoteDetail(int i, BookHighLight bookHighLight) {
		Bundle bundle = new Bundle();
		bundle.putInt("originPosition", i);
		bundle.putBoolean("noteFromReadingPage", true);
		// The book id is set on the highlight before it is serialized, so the detail page receives
		// it.
		bookHighLight.bookId = bookSession.getBookItem().mBookID;
		bundle.putSerializable("detailData", bookHighLight);
		NoteShareInfo noteShareInfo = new NoteShareInfo();
		noteShareInfo.bookId = "" + bookSession.getBookItem().mBookID;
		noteShareInfo.bookName = bookSession.getBookItem().mName;
		noteShareInfo.author = bookSession.getBookItem().mAuthor;
		noteShareInfo.bookType = bookSession.getBookItem().mType;
		bundle.putParcelable("shareData", noteShareInfo);
		startNoteDetailActivity(bundle);
	}

	public static void clearSelectionState(BookBrowserFragment fragment) {
		fragment.deleteHighlight();
	}

	public static boolean setAwaitingTokenLogin(BookBrowserFragment bookBrowserFragment, boolean z) {
		bookBrowserFragment.awaitingTokenLogin = z;
		return z;
	}

	public static WindowReadMenuBar setReadMenuBar(BookBrowserFragment bookBrowserFragment, WindowReadMenuBar windowReadMenuBar) {
		bookBrowserFragment.readMenuBar = windowReadMenuBar;
		return windowReadMenuBar;
	}

	public static WindowControl getControlForBubble(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	private void startNoteDetailActivity(Bundle bundle) {
		bundle.putBoolean("isNightMode", ConfigMgr.getInstance().getGeneralConfig().isReadNightMode());
		bundle.putLong("isBookListID", bookSession.getBookItem().mID);
		// The result comes back under request code 8472. The night-mode flag and the book list id
		// are added to every call.
		PluginRely.startActivityOrFragmentForResult(getActivity(),
				PluginUtil.makePageUrl("NoteDetailFragment"), bundle, 8472,
				true);
	}

	public static void layoutNoteBubble(BookBrowserFragment fragment, int i, int i2) {
		fragment.layoutBubble(i, i2);
	}

	public static int setNoteIndex(BookBrowserFragment fragment, int i) {
		fragment.mNoteIndex = i;
		return i;
	}

	public static void applyNightTheme(BookBrowserFragment fragment) {
		fragment.hideTtsViews();
	}

	public static WindowControl getWindowControl2(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	// View.getTranslationX and View.getTranslationY exist only from API level 11.
	@TargetApi(11)
	private float getTranslation(View view, boolean horizontal) {
		return horizontal ? view.getTranslationX() : view.getTranslationY();
	}

	private void requestPublicNoteLike(int noteId, boolean liked) {
		if (PluginRely.isNetInvalid()) {
			APP.showToast(com.vellelor.iReaderFree.R.string.network_general_error);
			return;
		}
		// type=1 sends a like and type=2 removes it. The response is ignored, and without a
		// network only a toast is shown.
		NetHelper.getInstance().get(URL.URL_PUBLIC_NOTE_LIKE + noteId + "&type=" + (liked ? 1 : 2),
				new com.torbedor.net.netHelper.IRequestCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject object, boolean fromCache) {
					}

					@Override
					public void onFailed(NetException exception) {

					}
				}, NetProxy.CacheMode.NET_ONLY, "usr", "id", "type");
	}

	public static String getSelectedTextOf(BookBrowserFragment fragment) {
		return fragment.getSelectedText();
	}

	public static boolean setChapFeePending(BookBrowserFragment bookBrowserFragment, boolean z) {
		bookBrowserFragment.chapFeePending = z;
		return z;
	}

	public static void refreshAfterRestore(BookBrowserFragment fragment) {
		fragment.refreshNoteList();
	}

	public static String setLastErrorMsg(BookBrowserFragment bookBrowserFragment, String str) {
		bookBrowserFragment.lastErrorMsg = str;
		return str;
	}

	private void notifyChapterDownloaded(int type, int chapterIndex, boolean success) {
		this.layoutCore.notifyDownLoadChapFinish(true);
	}

	private void hideTtsViews() {
		// Only tip views that are attached to a parent are hidden.
		if (ttsDoubleClickTips != null && ttsDoubleClickTips.getParent() != null) {
			ttsDoubleClickTips.hide();
		}
		if (ttsReturnView != null && ttsReturnView.getParent() != null) {
			ttsReturnView.hide();
		}
	}

	public static int getNotesTypeOf(BookBrowserFragment fragment) {
		return fragment.getNotesType();
	}

	public static void openWebLinkFor(BookBrowserFragment fragment, String form) {
		fragment.openWebLink(form);
	}

	public static boolean isViewReady(BookBrowserFragment bookBrowserFragment) {
		return bookBrowserFragment.viewReady;
	}

	public static FragmentPresenter getPresenter3(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	private void showRemoteProgressDialog() {
		if (layoutCore != null && restoreRsp != null) {
			if (restoreProgressChecked) {
				return;
			}
			// While the page is not ready, the check is deferred, unless ignorePageState forces it
			// to run.
			if (isPageNotReady() && !ignorePageState) {
				return;
			}
			// The latch is set before the remaining checks. Any later early return, such as a
			// temporary chapter position or a position on the current page, still counts as the
			// one check. The not-ready return above skips the latch, so the check can run again
			// once the page is ready.
			restoreProgressChecked = true;
			if (layoutCore.isTempChapterPosition(restoreRsp.mReadpostion)) {
				return;
			}
			if (!StringUtil.isEmpty(restoreRsp.mReadpostion) && !StringUtil.isEmpty(layoutCore.getPosition())) {
				if (layoutCore.isPositionInCurPage(restoreRsp.mReadpostion)) {
					return;
				}
				// Only offer the synced position when it lies ahead of the current one
				if (core.comparePosition(layoutCore.getPosition(), restoreRsp.mReadpostion) >= 0) {
					return;
				}
				if (!ReaderState.isSyncDisabled(getCurrentSelection()) && !isFinishing()) {
					// When the restored view is already showing, the synced position is only
					// recorded as an anchor in the position history, and no second prompt is
					// raised.
					if (this.isRestoredViewShown) {
						PositionHistory.getInstance().updateAnchor(true, restoreRsp.mReadpostion, -1);
						return;
					}
					if (layoutConfig != null && layoutConfig.isShowing()) {
						return;
					}
					if (isFinishing()) {
						return;
					}
					View contentView = (View) nightFrame.getParent();
					View decorView = getActivity().getWindow().getDecorView();
					if (decorView != null && (decorView instanceof ViewGroup)) {
						((ViewGroup) decorView).getChildCount();
					}
					// If the frame's parent is not a ViewGroup, the count is taken as 1. The
					// dialog then appears only when nightFrame is the parent's sole child and
					// mControl shows no window.
					int count = contentView != null && (contentView instanceof ViewGroup)
							? ((ViewGroup) contentView).getChildCount() : 1;
					if (count <= 1 && (mControl == null || !mControl.hasShowWindow()) && restoreRsp != null) {
						String content = getString(ConfigMgr.getInstance().getGeneralConfig()
								.isReadNightMode() ? com.vellelor.iReaderFree.R.string.cloud_load_book_sys_night
								: com.vellelor.iReaderFree.R.string.cloud_load_book_sys);
						// A sync from the same day shows the "today" string. Any other day shows a
						// yyyy-MM-dd date.
						String dateStr = Util.compareToday(restoreRsp.mLastUpdateDate, System.currentTimeMillis())
								? getString(com.vellelor.iReaderFree.R.string.today)
								: Util.getyyyy_MM_dd(restoreRsp.mLastUpdateDate);
						if (StringUtil.isEmpty(restoreRsp.mReadpostion)) {
							return;
						}
						String name = layoutCore.getChapterNameByPosition(restoreRsp.mReadpostion);
						LOG.I("LOG", "rsp.mReadpostion:" + restoreRsp.mReadpostion + " chapName:" + name);
						if (StringUtil.isEmpty(name)) {
							name = APP.getString(com.vellelor.iReaderFree.R.string.chap_name_none);
						}
						// The format arguments are date, time, device name and chapter name, in
						// that order. The result goes through Html.fromHtml, so the string
						// resource may carry HTML markup.
						Spanned htmlSpanned = Html.fromHtml(String.format(content, dateStr, Util.getHH_mm(restoreRsp.mLastUpdateDate),
								StringUtil.isEmpty(restoreRsp.mDeviceName)
										? getString(com.vellelor.iReaderFree.R.string.device_none)
										: restoreRsp.mDeviceName, name));

						activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
							@Override
							public void onEvent(int event, Object msg) {
								// Event 1 returns early, so the highlight and the window with id
								// 900000003 are left as they are. Every other event clears them,
								// and event 11 also jumps to the synced position first.
								if (event == 1) {
									return;
								}
								// Event 11 jumps to the synced reading position
								if (event == 11) {
									BookBrowserFragment fragment = BookBrowserFragment.this;
									if (fragment.layoutCore != null && getRestoreRsp(fragment) != null) {
										fragment.layoutCore.onGotoPosition(getRestoreRsp(fragment).mReadpostion);
									}
								}
								dismissWindowFor(BookBrowserFragment.this);
								if (getControlForTts(BookBrowserFragment.this) != null) {
									getControlForBookmark(BookBrowserFragment.this).dissmiss(900000003);
								}
							}
						});
						ViewGroup container = DefaultView.getDefaultContent("", new SpannableStringBuilder(htmlSpanned));
						activity.getAlertDialogController().showDialog(getActivity(), container,
								APP.getString(com.vellelor.iReaderFree.R.string.syc_read_progress), false, false);
					}
				}
			}
		}
	}
}
