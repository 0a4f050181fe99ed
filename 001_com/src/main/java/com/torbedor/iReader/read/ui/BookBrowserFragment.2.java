package com.torbedor.iReader.read.ui;

import android.database.ContentObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.WindowReadNoteBubble;

import app.presenter.ReadOrderPresenter;
import app.reader.AudioPlayHelper;
import app.reader.ReadCoverHelper;
import app.reader.notes.BookSession;
import callback.CommonWindowCallback;
import callback.JsBridgeCallback;
import guide.GuidePopManager;
import java.util.ArrayList;
import org.json.JSONObject;
import reader.listener.StateListener;
import reader.overlay.ChapterAdHandler;
import reader.overlay.ReadMoreMenu;
import track.EventTracker;
import tts2.TtsEventListener;
import tts2.TtsManager;

/**
 * Reading screen fragment. It receives layout-engine events and font-switch notifications and
 * routes menu, JS bridge, full-screen window and TTS callbacks to the layout core and book
 * session.
 */
public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter> implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {
	public boolean isBatteryWarned;
	public CommonWindow commonWindow;
	public ChapterAdHandler chapterAdHandler;
	public JNIDividePageCallback dividePageCallback;
	public JNINavigationCallback navigationCallback;
	public ContentObserver settingsObserver;
	public boolean dirty;
	public String bookPath;
	public TTSDoubleClickTipsView ttsDoubleClickTips;
	public BookSession bookSession;
	public StateListener stateListener;
	public WindowReadNoteBubble noteBubble;
	public boolean isBookLoading;
	public boolean show;
	public int pageIndex;
	public float scaleFactor;
	public BookHighLight highLight;
	public long bookId;
	public String bookKey;
	public String bookIdString;
	public boolean bottomVisible;
	public boolean addShelfPrompted;
	public LayoutCore layoutCore;
	public ConfigChanger configChanger;
	public HighLighter highLighter;
	public int lastPageIndex = -1;
	public Time currentTime = new Time();
	public MotionEvent firstDownEvent = null;
	public MotionEvent downEvent = null;
	public MotionEvent upEvent = null;
	public boolean isFirstRender = true;
	public boolean isSearching = false;
	
	/**
	 * The two HighLighter fields are static, so this reset applies to every HighLighter, not only
	 * this fragment's.
	 */
	private void resetHighLightState(boolean refresh) {
		HighLighter.sNoteIdForStrong = -1;
		HighLighter.sIsShowNoteNaviIcon = false;
		if (refresh) {
			postRefreshPage();
		}
	}
	
	/**
	 * The presenter is set at construction, so the static presenter accessors below return it from
	 * the start.
	 */
	public BookBrowserFragment() {
		setPresenter(new ReadOrderPresenter(this));
	}

	public static boolean queryPageNotReady(BookBrowserFragment fragment) {
		return fragment.isPageNotReady();
	}

	public static FragmentPresenter getPresenterDirect(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	public static MotionEvent getUpEvent(BookBrowserFragment fragment) {
		return fragment.upEvent;
	}

	public static FragmentPresenter getPresenterForMenu(BookBrowserFragment fragment) {
		return fragment.mPresenter;
	}

	public ListenerMenuBar menuBarListener = new ListenerMenuBar() {
		@Override
		public void onMenuBar(int i, int menuId, int attr, int anchor) {
			switch (menuId) {
			case 1:
				getMenuControl(BookBrowserFragment.this).dissmiss(i);
				// Finishing is posted 100 ms after the dismiss so the menu can close before the
				// fragment goes away.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 100);
				break;
			case 2:
				if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
					SystemBarUtil.setSystemBarEnabled(getSystemBarTintManager(BookBrowserFragment.this), false);
					getBookActivity(BookBrowserFragment.this).hideSystemStatusBar();
				}
				SystemBarUtil.closeNavigationBar(getActivity());
				updateReadFlag(BookBrowserFragment.this, false);
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_search_fulltext", "\u5168\u6587\u641c\u7d22"); 
				break;
			case 3:
				if(layoutCore.isHtmlFeePageCur() || layoutCore.isPatchPageCur() || layoutCore.isPatchPageCur()){
					APP.showToast(R.string.book_pre_read_book_mark);
					return;
				}
				TaskMgr.getInstance().addFeatureTask(7);
				// A true result from the long-press call is treated as failure, and the tap call
				// is then never tried.
				if (bookSession.handleLongPressAt(null, 0, 0)) {
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
				} else if (bookSession.handleTapAt(null, 0, 0)) {
					if (getHighLighter(BookBrowserFragment.this) != null) {
						getHighLighter(BookBrowserFragment.this).setBookMarks(bookSession.getBookMarks());
					}
					// The page is only redrawn when not in single-page effect mode 3; in that mode
					// the bookmark list is updated without a redraw.
					if (layoutCore.getcurrentEffectMode() != 3 ||
							layoutCore.isTwoPage()) {
						layoutCore.onRefreshPage(false);	
					}
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_success));
					EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_bookmark", "\u52a0\u5165\u4e66\u7b7e");
				} else {
					APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
				}
				SystemBarUtil.closeNavigationBar(getActivity());
				break;
			case 4:
				new ReadMoreMenu(bookSession).showMoreMenu(getActivity(), getPopupControl(BookBrowserFragment.this), this, anchor, -2,
						getHighLighter(BookBrowserFragment.this).currPageIsHasBookMark(), true, getGroupCount(BookBrowserFragment.this) > 0 && PluginRely.isIMSupport(), isChapterShared(BookBrowserFragment.this));
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_more", "\u66f4\u591a");
				break;
			case 6:
				applyPageIndex(BookBrowserFragment.this, i);
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_buy", "\u8d2d\u4e70");
				break;
			case 16:
				TaskMgr.getInstance().addFeatureTask(7);
				// 删除书签
				ArrayList<BookMark> deleteList = new ArrayList<BookMark>();
				// Every bookmark whose position falls on the current page is removed, not just
				// one.
				for (BookMark b : (getHighLighter(BookBrowserFragment.this).getBookMarks())) {
					if (layoutCore.isPositionInCurPage(b.mPositon)) {
						deleteList.add(b);
					}
				}
				if (deleteList.size() > 0) {
					// On success the in-memory list drops the same marks. On failure it is
					// reloaded from the session so the highlighter matches what is stored.
					if (bookSession.deleteBookMarks(deleteList)) {
						getHighLighter(BookBrowserFragment.this).getBookMarks().removeAll(deleteList);
						notifyBookMarksDeleted(BookBrowserFragment.this, deleteList);
					} else {
						getHighLighter(BookBrowserFragment.this).setBookMarks(bookSession.getBookMarks());
					}
					if (layoutCore.getcurrentEffectMode() != 3 ||
							layoutCore.isTwoPage()) {
						layoutCore.onRefreshPage(false);	
					}
				}
				APP.showToast(getResources().getString(R.string.toast_read_delete_mark_success));
				SystemBarUtil.closeNavigationBar(getActivity());
				break;
			case 18:
				setAddedToShelf(BookBrowserFragment.this, true);
				// Stored as "<bookID>-false" under the TTS add-to-shelf key.
				SPHelperTemp.getInstance().setString("sp_tts_isaddshelf", bookSession.getBookItem().mBookID + "-false");
				APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
				break;
			case 24:
				if (getPresenterForMenu(BookBrowserFragment.this) != null) {
					((ReadOrderPresenter) peekPresenter(BookBrowserFragment.this)).openFeelingList(bookSession);
					EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_feeling", "\u968f\u611f");
				}
				break;
			case 25:
				PluginRely.jumpToSearchResult("");
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_search_bookstore", "\u4e66\u57ce\u641c\u7d22");
				break;
			case 32:
				AudioPlayHelper.play(getCurrentIndex(BookBrowserFragment.this));
				EventTracker.trackClick(BookBrowserFragment.this, getChapterKey(), "a_play_music", "\u64ad\u653e\u97f3\u4e50");
				break;
			case 33:
				AudioPlayHelper.pause();
				break;
			case 34:
				if (getPresenterHelper(BookBrowserFragment.this) != null) {
					PluginRely.startActivityOrFragment(((ReadOrderPresenter) getPresenterAlt(BookBrowserFragment.this)).getView().getActivity(),
							((ReadOrderPresenter) getPresenterCopy(BookBrowserFragment.this)).ideaInfo.entry.url, null);
				}
				break;
			case 36:
				if (PluginRely.isIMSupport() && getGroupCount(BookBrowserFragment.this) > 0 && getGroupIds(BookBrowserFragment.this) != null &&
				getGroupIds(BookBrowserFragment.this).size() > 0) {
					// Integer.parseInt throws NumberFormatException if the book id text is not
					// numeric.
					PluginRely.jumpRelateGroup(Integer.parseInt(getBookIdText(BookBrowserFragment.this)), (ArrayList) getGroupIds(BookBrowserFragment.this));
				}
				break;
			case 35:
				EventTracker.trackClick(BookBrowserFragment.this, getBookIdText(BookBrowserFragment.this), "tts_setting", "TTS");
				// TTS is refused only for a non-TXT book without a relation book. With a null
				// session this check is skipped.
				if(bookSession != null && !bookSession.isTxtFormat() && !((ReadOrderPresenter) getPresenterForTtsCheck(BookBrowserFragment.this)).hasRelationBook()){
					APP.showToast(R.string.book_forbiden_tts);
					return;
				}
				// The guide manager is created lazily on first TTS use.
				if(getNoteManager(BookBrowserFragment.this) == null){
					setNoteManager(BookBrowserFragment.this, new GuidePopManager());
				}
				if(getPresenterForNote(BookBrowserFragment.this) != null && ((ReadOrderPresenter) getPresenterForTts(BookBrowserFragment.this)).hasRelationBook()){
					showPendingWindow(BookBrowserFragment.this);
				}else{
					getTtsWindowControl(BookBrowserFragment.this).dissmiss(900000000);
					hidePendingWindow(BookBrowserFragment.this);
				}
				
				break;
			case 37:
				String urlId = "";

				// The book item's numeric id is preferred; the text id is the fallback when there
				// is no session or item.
				if (bookSession != null && bookSession.getBookItem() != null) {
					urlId = "" + bookSession.getBookItem().mBookID;
				}else {
					urlId = getBookIdText(BookBrowserFragment.this);
				}
				
				core layout = layoutCore;
				ReadCoverHelper.openCorrectionFragment(null, urlId, layout.getChapIndexCur(), layout.getPositionPercent(), layout.getPageContent());
				break;
			case 23:
			case 38:
				// 23 shares the book, 38 shares the current chapter
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						BookItem book = bookSession.getBookItem();
						// menuId is read when the delayed task runs, 220 ms later, so the capture
						// must stay final.
						boolean isChapter = menuId == 38 ? true : false;
						Bundle bundle = new Bundle();
						String url = null;
						String bookName = book.mName;
						String chapterName = "";

						if (isChapter) {
							bundle.putBoolean("isChap", true);
							core layout = layoutCore;
							int chapterIndex = layout.getChapterCatalogIndex(layout.getChapIndexCur());
							// Catalog index is 0-based while shareChapId is 1-based, e.g. 0
							// becomes 1. A result of 0 or less, e.g. from -1, falls back to
							// chapter 1.
							chapterIndex += 1;//chapterIndex按照从0开始索引
							bundle.putInt("shareChapId", chapterIndex > 0 ? chapterIndex : 1);
							chapterName = layoutCore.getChapterNameCur();
						}						
						// The chapter name replaces the book name only when sharing a chapter and
						// the name is non-empty.
						if(isChapter  && !TextUtils.isEmpty(chapterName)){
								bookName = chapterName;
						}
						ShareHelper.shareBook(book.mType, book.mBookID, url, bookName, book.mAuthor, bundle);
					}
				}, 220);
				break;
			default:
				return;
			}
		}
	};
	public Runnable emptyRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};
	public JsBridgeCallback jsBridgeCallback = new JsBridgeCallback() {
		@Override
		public void onJsCall(String info) {
			try {
				JSONObject json = new JSONObject(info);
				setBookPath(BookBrowserFragment.this, json.optString("url", ""));
				
				// An empty or missing "url" turns off page flipping and selection mode; any
				// non-empty value turns selection mode on.
				if(TextUtils.isEmpty(getBookPath(BookBrowserFragment.this))){
					setPageFlipEnabled(BookBrowserFragment.this, false);
					setSelectionMode(BookBrowserFragment.this, false);
					return;
				}
				setSelectionMode(BookBrowserFragment.this, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	public CommonWindowCallback fullScreenCallback = new CommonWindowCallback() {
		@Override
		public void onStateChanged(int state) {
			// Every state is ignored while no common window exists.
			if (getCommonWindow(BookBrowserFragment.this) == null) {
				return;
			}
			switch (state) {
				case 1:
					getCommonWindow(BookBrowserFragment.this).setVisibility(View.VISIBLE);
					getCommonWindow(BookBrowserFragment.this).setShowState(true);
					getCommonWindow(BookBrowserFragment.this).setTopOffset(getWebWindow(BookBrowserFragment.this).getTop());
					break;
				case 2:
					if (getCommonWindow(BookBrowserFragment.this).isWindowShowing()) {
						getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
					}
					break;
				case 3:
					if (getCommonWindow(BookBrowserFragment.this) != null && getCommonWindow(BookBrowserFragment.this).isWindowShowing()) {
						getCommonWindow(BookBrowserFragment.this).setBackgroundColor(APP.getResources().getColor(R.color.transparent));
					}
					break;
				case 4:
					// The reload is posted to the application handler, so it runs after this
					// callback returns rather than inside it.
					IreaderApplication.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run() {
							reloadBookPage(BookBrowserFragment.this);
						}
					});
					break;
			}
		}
	};
	public boolean deleteDialogShown = false;
	public TtsEventListener ttsListener = new TtsEventListener() {
		@Override
		public void onStart() {
			layoutCore.stopTTS();
			refreshBookInfo(BookBrowserFragment.this);
			setDirty(BookBrowserFragment.this, true);
		}

		@Override
		public void onStop() {
			layoutCore.startTTS();
			refreshMenuState(BookBrowserFragment.this);
		}

		@Override
		public void onStatusChanged(TTSStatus status) {
			switch (status) {
				case Play:
					// Starting playback stops auto-scroll. Read timing starts only when the file
					// being played is the current selection.
					layoutCore.onStopAutoScroll();
					if (TtsManager.isPlayingFile(getCurrentSelection())) {
						if (getReadTracker(BookBrowserFragment.this) != null) {
							getReadTracker(BookBrowserFragment.this).startTiming();
						}
					}
					break;
				case Pause:
					if (TtsManager.isCurrentFile(getCurrentSelection())) {
						if (getReadTracker(BookBrowserFragment.this) != null) {
							getReadTracker(BookBrowserFragment.this).pauseTiming();
						}
					}
					break;
				case Stop:
					// The page-changed handling runs on Stop before timing is paused, and it runs
					// whether or not the file matches.
					onPageChanged(BookBrowserFragment.this);
					if (TtsManager.isCurrentFile(getCurrentSelection())) {
						if (getReadTracker(BookBrowserFragment.this) != null) {
							getReadTracker(BookBrowserFragment.this).pauseTiming();
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public int onResult(String start, String end, String next) {
			boolean isStartInPage = layoutCore.isPositionInCurPage(start);
			boolean isEndInPage = layoutCore.isPositionInCurPage(end);
			boolean isNextInPage = layoutCore.isPositionInCurPage(next);
			// Any overlap with the current page marks it dirty so it is redrawn.
			if (isStartInPage || isEndInPage) {
				setDirty(BookBrowserFragment.this, true);
			}
			if (isStartInPage && !isEndInPage || !isStartInPage && isEndInPage) {
				if (isStartInPage && !isEndInPage && !isNextInPage || !isStartInPage && isEndInPage && isNextInPage) {
					// The TTS mark is drawn only while the app is in the foreground, but 3 is
					// returned either way.
					if (APP.sIsFontground)
						layoutCore.addTTSMark(start, end, false);
					return 3;
				}
				return 2;
			}
			return 1;
		}

		@Override
		public void onPositionChanged(final String start, final String end, final boolean showPanel) {
			// The mark is drawn on the main thread because this callback may arrive from another
			// thread. Nothing happens while the app is in the background.
			IreaderApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (APP.sIsFontground) {
						layoutCore.addTTSMark(start, end, showPanel);
						boolean isStartInPage = layoutCore.isPositionInCurPage(start);
						boolean isEndInPage = layoutCore.isPositionInCurPage(end);
						if (isStartInPage || isEndInPage) {
							setDirty(BookBrowserFragment.this, true);
						}
					}
				}
			});
		}
	};
}
