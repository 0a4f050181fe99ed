package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightReadFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.ui.view.TTSDoubleClickTipsView;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowChapterMark;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowLineNote;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;

import app.reader.notes.BookSession;
import bookid.BookIdUtil;
import app.bookshelf.BookState;
import app.cloudsync.CloudManager;
import app.valvivio.DrmTokenTask;
import read.file.ValviVioUtils;
import event.EventTracker;
import guide.GuidePopManager;
import app.history.PositionHistory;
import app.main.MainTabs;
import read.monitor.ReadExceptionDetector;
import reader.overlay.AudioPlayerController;
import reader.overlay.BookInfoStore;
import reader.overlay.BookPosition;
import overlay.PopupCallback;
import app.presenter.ReadOrderPresenter;
import readlog.ReadLogListener;
import stats.ReadCounter;
import theme.ThemeManager2;
import app.reader.util.ActivityTracker;
import app.reader.util.ForegroundListener;
import tts2.TtsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ReadOrderPresenter>
		implements GlobalObserver.EpubFontSwitchObserver, JNIEventCallback, JNITokenLoader {

	public final static int MODE_CATALOG = 1;
	public final static int MODE_SCROLL = 2;
	public final static int MODE_BOOKMARK = 3;

	public static long lastBookId = -1L;
	public boolean addShelfPrompted;
	public IReadWidget readWidget;
	public ReadLogListener ttsController;
	public BookPosition bookPosition;
	public ReadLogListener activeTtsPlayer;
	public BookInfoStore bookInfoStore;
	public ReadExceptionDetector bookmarkHelper;
	public AudioPlayerController actionMenu;
	public ContentObserver settingsObserver;
	public NightReadFrameLayout nightFrame;
	public boolean fullScreen;
	public WindowChapterMark chapterMarkWindow;
	public String gotoPosition;
	public WindowLineNote lineNoteWindow;
	public TTSDoubleClickTipsView ttsDoubleClickTips;
	public BookSession bookSession;
	public ForegroundListener bookRelateController;
	public GuidePopManager autoTurnController;
	public String bookChapName;
	public GalleryManager galleryManager;
	public boolean autoScrollPending;
	public boolean bottomVisible;
	public List<String> dialogItems;
	public boolean chapterLoaded;
	public boolean dirty;
	public Intent resultIntent;
	public boolean isPaused;
	public boolean hasOpenFailed;
	public int curNightMode;
	public String bookId2;
	public boolean isAutoScroll;
	public boolean isOnlineBook;
	public LayoutCore layoutCore;
	public HighLighter highLighter;
	public Searcher searcher;
	public Activity_BookBrowser_TXT activity;
	public View rootView;
	public int pendingChapterIndex = -1;
	public ReadCounter readCounter = new ReadCounter();
	public boolean firstOpen = true;
	public ArrayMap<String, String> extraParams = new ArrayMap<>();
	public boolean deleteDialogShown = false;
	public int dialogMode = -1;
	public boolean isBookLoading = false;

	public static void refreshWindowState(BookBrowserFragment fragment, boolean update) {
		fragment.resetHighLightState(update);
	}

	public static void hidePendingWindow(BookBrowserFragment fragment) {
		fragment.hidePendingWindowNow();
	}

	/**
	 * Order matters here: book state is read from layoutCore before it is closed below. The whole
	 * save block sits in one try, so a failure there still lets TTS teardown, setting the result
	 * and finishing the activity run.
	 */
	private void exitReader(boolean restartApp) {
		// The static cache outlives this fragment and is emptied on every exit, even if the save
		// below fails.
		HashMap<String, ReadOrder> readOrderCache = ReadOrderPresenter.readOrderCache;
		if (readOrderCache != null) {
			readOrderCache.clear();
		}
		removeTtsTips();
		APP.clearBookStatus();
		// Extras are put into the result intent unconditionally further down, so it must exist by
		// now.
		if (resultIntent == null) {
			resultIntent = new Intent();
		}

		try {
			dirty = false;
			chapterLoaded = false;
			URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
			// Session state is saved only on a normal exit. On restart the book item is handed to
			// uploadBook instead.
			if (bookSession != null && !restartApp) {
				if (ttsController != null) {
					int readSeconds = ttsController.getReadSeconds();
					// Under one second counts as no reading, so 0 is stored as -1 while 45 stays
					// 45. With no TTS controller it is always -1.
					this.bookSession.getBookItem().mReadTotalTime = readSeconds < 1 ? -1 : readSeconds;
				} else {
					this.bookSession.getBookItem().mReadTotalTime = -1;
				}

				// The count is copied only when the catalog has entries, so an empty catalog never
				// overwrites a stored count.
				if (layoutCore != null && layoutCore.getCatalogCount() > 0) {
					bookSession.getBookItem().mChapterTotalCount = layoutCore.getCatalogCount();
				}
				this.bookSession.getBookItem().mFeeUnit = ((ReadOrderPresenter) mPresenter).feeType;
				this.bookSession.onPageScroll(0.0F, 0.0F);

				if (addShelfPrompted) {
					String url = getEventPageUrl();
					String cid = getChapterKey();
					EventTracker.trackClick(url, cid, "a_add_bookshelf", "\u52a0\u5165\u4e66\u67b6");
				}

				// Only online books refresh the read position, and this must happen while
				// layoutCore is still open.
				if (layoutCore != null && isOnlineBook) {
					refreshReadPosition(bottomVisible && !hasOpenFailed);
				}
			}

			if (highLighter != null) {
				highLighter.recycle();
			}
			if (layoutCore != null) {
				layoutCore.close();
				layoutCore.cancelOpen();
			}
			// This extra is read back when choosing the close animation, so it must be set before
			// that point.
			if (bottomVisible) {
				resultIntent.putExtra("disableCloseAnim", true);
				bottomVisible = false;
			}

			if (bookSession != null) {
				BookItem mBookItem = bookSession.getBookItem();
				// Special books skip the cloud upload. The id may come from bookId2 when the
				// session has none.
				if (!BookIdUtil.isSpecialBook(getBookId3())) {
					CloudManager.getInstance().uploadBook(mBookItem.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber, restartApp ? mBookItem : null);
				}
				if (APP.mBookShelfHandler != null) {
					BookState mBookState = new BookState();
					mBookState.width = mBookItem.mResourceType;
					mBookState.path = mBookItem.mFile;
					mBookState.title = mBookItem.mCoverPath;
					mBookState.height = mBookItem.mType;
					mBookState.label = mBookItem.mName;
					mBookState.count = mBookItem.mBookID;
					mBookState.isChecked = DBAdapter.isFolderTypeBookShelf(mBookItem.mClass);
					// Tell the bookshelf which book was just closed
					Message msg = Message.obtain();
					msg.what = 1111115;
					msg.obj = mBookState;
					APP.mBookShelfHandler.sendMessage(msg);
				}
			}
			if (readWidget != null) {
				readWidget.finish();
			}
		} catch (Exception e) {
			LOG.I("LOG", "===iReader Browser exitReader sava book===");
		}

		// The single-read time is taken while the listener is still live, ahead of finishRead
		// below.
		ReadLogListener readLog = ttsController;
		if (readLog != null) {
			resultIntent.putExtra("totalTimeSingleRead", readLog.getSingleReadTime());
		}

		if (ttsController != null) {
			ttsController.finishRead(true);
		}
		if (activeTtsPlayer != null) {
			activeTtsPlayer.finishRead(true);
		}
		TtsManager.setPendingFile(null);
		ValviVioUtils.cancelChapPack(getBookId3());

		DrmTokenTask.clearLocks();

		ThemeManager2.getInstance().release();
		getHandler().removeMessages(920029);
		PositionHistory.getInstance().reset();
		ActivityTracker.getInstance().removeListener(bookRelateController);
		setResult(Activity.RESULT_OK, resultIntent);
		// The activity result is set before finish() so it is delivered with it.
		getActivity().setResult(Activity.RESULT_OK, resultIntent);
		getActivity().finish();
		// The pending transition is set after finish(). When the bottom bar was visible, the shelf
		// tab is not current, or the app is in multi-window mode, the read-out animation is used;
		// otherwise none.
		int animRes = !resultIntent.getBooleanExtra("disableCloseAnim", false) && MainTabs.isShelfTab() && !APP.isInMultiWindowMode
				? com.vellelor.iReaderFree.R.anim.anim_none_without_duration
				: com.vellelor.iReaderFree.R.anim.anim_book_read_out;

		Util.overridePendingTransition(getActivity(), 0, animRes);
	}

	/**
	 * Each callback looks the search window up again by id rather than keeping a reference. Once
	 * that window is gone, the callbacks do nothing.
	 */
	private void initSearchListener() {
		searcher.setListener(new Searcher.OnSearchListener() {
			// The search panel, if it is the window currently registered under the search id
			private WindowReadSearch getSearchWindow() {
				AbsWindow window = BookBrowserFragment.getSearchWindowControl(BookBrowserFragment.this).getWindow(800000000);
				if (window instanceof WindowReadSearch) {
					return (WindowReadSearch) window;
				}
				return null;
			}

			@Override
			public void onMatchingComplete(SearchItem item) {
				// A match is acted on only while the search window is still showing. A late match
				// after it closed is dropped.
				if (item != null && BookBrowserFragment.getSearcher(BookBrowserFragment.this) != null
						&& BookBrowserFragment.getMatchWindowControl(BookBrowserFragment.this).isShowing(800000000)) {
					SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
					BookBrowserFragment.getDismissWindowControl(BookBrowserFragment.this).dissmiss(800000000);
					// An empty position cannot be jumped to, so a toast is shown instead.
					if (!TextUtils.isEmpty(item.mSearchPositionS)) {
						BookBrowserFragment fragment = BookBrowserFragment.this;
						// Highlighting is switched on before the jump, and layout is refreshed
						// after it.
						fragment.layoutCore.enterSearchHighlight(BookBrowserFragment.getSearcher(fragment).getSearchKeywords());
						BookBrowserFragment.this.bookSession.gotoPosition(item.mSearchPositionS);
						BookBrowserFragment.requestLayoutUpdate(BookBrowserFragment.this);
					} else {
						PluginRely.showToast(com.vellelor.iReaderFree.R.string.search_tip_jump_error);
					}
				}
			}

			@Override
			public void onSearchChange() {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					searchWindow.onSearchChange();
				}
			}

			@Override
			public void onSearchComplete(boolean ended, boolean result) {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					if (ended) {
						searchWindow.onSearchEnd(result);
					} else {
						searchWindow.onSearchOK();
					}
				}
			}

			@Override
			public void onSearchStart() {
				WindowReadSearch searchWindow = getSearchWindow();
				if (searchWindow != null) {
					searchWindow.onSearchStart();
				}
			}
		});
	}

	private final void onAutoScrollStop(int reason) {
		showReadMenu();
	}

	private void showErrorReportDialog() {
		Map<Integer, String> message = new ArrayMap<>();
		message.put(0, APP.getString(com.vellelor.iReaderFree.R.string.book_error_font));
		message.put(1, APP.getString(com.vellelor.iReaderFree.R.string.book_error_content));
		message.put(2, APP.getString(com.vellelor.iReaderFree.R.string.book_error_chapSort));
		message.put(3, APP.getString(com.vellelor.iReaderFree.R.string.book_error_ad));
		message.put(4, APP.getString(com.vellelor.iReaderFree.R.string.book_error_contentTitle));
		message.put(5, APP.getString(com.vellelor.iReaderFree.R.string.book_error_other));
		// Positions 0 to 5 of the list follow the order of these entries. The clicked position
		// goes to updateChapterInfo along with the selected text.
		mListDialogHelper = new ListDialogHelper(getActivity(), message);
		OnZYItemClickListener click = new OnZYItemClickListener() {
			@Override
			public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
				getListDialogHelper(BookBrowserFragment.this).updateView(position);
				String hText = getSelectedTextOf(BookBrowserFragment.this);
				updateChapterInfo(BookBrowserFragment.this, position, hText);
			}
		};
		mListDialogHelper.buildDialogSys(getActivity(), click, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the dialog by any path also clears the window and the dialog state.
				dismissWindowFor(BookBrowserFragment.this);
				BookBrowserFragment.this.resetDialogState();
			}
		}).show();
	}

	public static AudioPlayerController setActionMenu(BookBrowserFragment fragment, AudioPlayerController menu) {
		fragment.actionMenu = menu;
		return menu;
	}

	public static String getBookChapName(BookBrowserFragment fragment) {
		return fragment.bookChapName;
	}

	public static GuidePopManager getAutoTurnController(BookBrowserFragment fragment) {
		return fragment.autoTurnController;
	}

	public static WindowControl getControl4(BookBrowserFragment fragment) {
		return fragment.mControl;
	}

	// Book id of the open book, falling back to the id string passed in
	private int getBookId3() {
		BookSession session = bookSession;
		int mBookID;
		if (session != null && session.getBookItem() != null) {
			mBookID = bookSession.getBookItem().mBookID;
		} else {
			mBookID = 0;
		}
		try {
			return mBookID <= 0 ? Integer.parseInt(bookId2) : mBookID;
		} catch (Exception e) {
			return 0;
		}
	}

	private void startTtsIfNeeded() {
		// Auto-play is never set when the add-to-shelf prompt was shown.
		if (!addShelfPrompted && canStartTts() && ttsController != null) {
			ttsController.setAutoPlay(true);
		}
	}

	private final void stopAutoScroll() {
		layoutCore.onStopAutoScroll();
	}

	private void showSearchQuickWindow() {
		// Any pending chapter match is cleared before the quick window opens.
		searcher.setMatchingMode(false, null);
		final WindowReadQuick quickWindow;
		quickWindow = new WindowReadQuick(getActivity().getApplicationContext());
		quickWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// onClosed reports every window id, so only this window's close leaves search
				// highlight.
				if (quickWindow.getId() == windowId) {
					layoutCore.exitSearchHighlight();
				}
			}
		});
		quickWindow.setSearchRectListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A null view is treated as a plain close request.
				if (view == null) {
					quickWindow.close();
					return;
				}
				int id = view.getId();
				if (com.vellelor.iReaderFree.R.id.search_quick == id) {
					quickWindow.close();
					BookBrowserFragment.updateReadFlag(BookBrowserFragment.this, true);
				} else if (com.vellelor.iReaderFree.R.id.restore_position == id) {
					quickWindow.close();
					String position = bookSession.getBookPath();
					// Nothing happens if no position was saved when the search window opened.
					if (position != null) {
						bookSession.gotoPosition(position);
					}
				}
			}
		});
		mControl.show(900000002, quickWindow);
		// Posted so it runs after the current message, once the window has been shown.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
	}

	public static BookPosition setBookPosition(BookBrowserFragment fragment, BookPosition position) {
		fragment.bookPosition = position;
		return position;
	}

	public static String setBookChapName(BookBrowserFragment fragment, String name) {
		fragment.bookChapName = name;
		return name;
	}

	public static GuidePopManager setAutoTurnController(BookBrowserFragment fragment, GuidePopManager controller) {
		fragment.autoTurnController = controller;
		return controller;
	}

	public static void updateViewOf(BookBrowserFragment fragment) {
		fragment.updateView();
	}

	/**
	 * The layout core is attached in both branches. A session that is not ready is prepared; a
	 * ready one goes straight to status and page setup.
	 */
	private final void bindLayoutCore() {
		BookSession session = bookSession;
		if (session != null) {
			session.setLayoutCore(layoutCore);
			if (!bookSession.isReady()) {
				bookSession.prepare();
			} else {
				initBookStatus();
				initPageViews();
			}
		}
	}

	private void showSearchWindow(String keyword, boolean saveRecord) {
		// Without a searcher no search window is opened at all.
		if (searcher == null) {
			return;
		}
		searcher.setMatchingMode(false, null);
		WindowReadSearch searchWindow;
		// The VIP button needs fee type 10 and a book that is not special.
		boolean showVipBtn = (10 == ((ReadOrderPresenter) mPresenter).feeType) && !BookIdUtil.isSpecialBook(getBookId3());
		searchWindow = new WindowReadSearch(getActivity(), searcher, bookId2, showVipBtn, layoutCore);
		searchWindow.isImmersive = isImmersiveMode();
		searchWindow.mIsScreenPortrait = this.activity != null && APP.isScreenPortrait;
		searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {
			@Override
			public void onOpened(int windowId) {
			}

			@Override
			public void onClosed(int windowId) {
				// Searcher cleanup runs only for this window's id. The navigation bar is closed
				// for every window close.
				if (windowId == searchWindow.getId()) {
					try {
						if (getSearcher(BookBrowserFragment.this) != null) {
							getSearcher(BookBrowserFragment.this).setMatchingMode(false, null);
							getSearcher(BookBrowserFragment.this).exit();
						}
						searchWindow.hideInput();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				SystemBarUtil.closeNavigationBar(getActivity());
			}
		});
		mControl.show(800000000, searchWindow);
		// The padding is set after the window is shown, and it equals the navigation bar height
		// only in immersive mode.
		searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);

		if (saveRecord) {
			searchWindow.loadSearchRecord();
		}

		searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				searchWindow.hideInput();
				if (getSearcher(BookBrowserFragment.this) != null) {
					getSearcher(BookBrowserFragment.this).exit();
				}
				getSearcher(BookBrowserFragment.this).setMatchingMode(false, null);
				SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
				if (item != null) {
					getSearcher(BookBrowserFragment.this).setSelectPosition(position);
					if (!TextUtils.isEmpty(item.mSearchPositionS)) {
						SystemBarUtil.closeNavigationBar(getActivity());
						getWindowControl6(BookBrowserFragment.this).dissmiss(searchWindow.getId());
						layoutCore.enterSearchHighlight(getSearcher(BookBrowserFragment.this).getSearchKeywords());
						bookSession.gotoPosition(item.mSearchPositionS);
						requestLayoutUpdate(BookBrowserFragment.this);
					} else {
						// No exact position yet: jump to the chapter and resolve the match there
						getSearcher(BookBrowserFragment.this).setMatchingMode(true, item);
						// The item's chapter index is passed minus one, so a match in chapter 5
						// calls onGotoChap(4).
						layoutCore.onGotoChap(item.mChapterIndex - 1);
					}
				}
			}
		});

		// With no keyword the window opens empty, showing only the record when one was requested.
		if (!TextUtils.isEmpty(keyword)) {
			searchWindow.search(keyword);
		}
		// The current position is stored as the book path so the quick window's restore button can
		// jump back here.
		String key = layoutCore.getPosition();
		bookSession.setBookPath(key);
		clearHighLight();
	}

	public static String buildFilePath(BookBrowserFragment fragment, String fileLinkAddress, String typeName, boolean printToFile) {
		return fragment.buildRenameLog(fileLinkAddress, typeName, printToFile);
	}

	public static boolean setFirstOpen(BookBrowserFragment fragment, boolean open) {
		fragment.firstOpen = open;
		return open;
	}

	public static float measureViewHeight(BookBrowserFragment fragment, View view, boolean height) {
		return fragment.getTranslation(view, height);
	}

	public static List getGroupIds(BookBrowserFragment fragment) {
		return fragment.dialogItems;
	}

	private void setSegDictPath() {
		String segDictPath = PATH.getSegDictPath();
		// setDictPath is called only when the dictionary file exists.
		if (FILE.isExist(segDictPath)) {
			LOG.D("dict2", "setDictPath1 dictTargetPath: " + segDictPath);
			core.setDictPath(segDictPath);
		}
	}

	private void showSearchWindowWithRecord(boolean hasSearchRecord) {
		showSearchWindow(null, hasSearchRecord);
	}

	public static boolean canShowMenu(BookBrowserFragment fragment) {
		return fragment.handleBackKey();
	}

	public static boolean setSelectionMode(BookBrowserFragment fragment, boolean autoScroll) {
		fragment.autoScrollPending = autoScroll;
		return autoScroll;
	}

	public static ReadExceptionDetector getBottomBar(BookBrowserFragment fragment) {
		return fragment.bookmarkHelper;
	}

	public static List setGroupIds(BookBrowserFragment fragment, List mMenuId) {
		fragment.dialogItems = mMenuId;
		return mMenuId;
	}

	private boolean isPopupShowing() {
		BookInfoStore store = bookInfoStore;
		// False when there is no store. Otherwise it follows the store's loaded state.
		return store != null && store.isLoaded();
	}

	/**
	 * Any earlier popup is closed first. The reading pendant is hidden while the popup is up and
	 * shown again on dismiss, which also clears bookPosition.
	 */
	private final void showReadPopup(JNIMessageStrs strs, Rect rect) {
		closePendingPopup();
		bookPosition = new BookPosition(getActivity(), bookSession, nightFrame, rect);
		bookPosition.setCallback(new PopupCallback() {
			@Override
			public void onDismissed() {
				setBookPosition(BookBrowserFragment.this, null);
				if (getReadWidget2(BookBrowserFragment.this) != null) {
					getReadWidget2(BookBrowserFragment.this).showReadingPendantView();
				}
			}

			@Override
			public void onShown() {
			}

			@Override
			public void onHidden() {
			}
		});

		IReadWidget widget = readWidget;
		if (widget != null) {
			widget.hideReadingPendantView();
		}
		bookPosition.showText(strs.str1);
	}
}
