/*
 * Drives a chapter-selection screen for batch downloads: it gathers the book and request
 * parameters, loads chapter pages through an album loader, marks which chapters are already
 * downloaded or queued, and turns the checked chapters into download tasks or a purchase request.
 * onCreate must run before onActivityCreated, because it builds the album loader and registers the
 * broadcast receivers. onActivityCreated then attaches to the shared downloader singleton and
 * either restores saved state or loads the first page. Loaded pages are cached in chapterMap by
 * page number, appended to the data manager's flat chapter list and shown through showChapters.
 * Downloader callbacks may arrive off the UI thread, so they post to the UI thread and check again
 * that the view is still attached before touching it.
 */
package app.batch.selection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.manage.LocalBroadcastManager;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import album.download.AlbumLoader;
import album.download.ChapterDownloadTask;
import album.download.DownloadTaskFactory;
import app.asset.AssetUtil;
import app.message.model.ActionCallback;
import net.jalvovia.HttpRequest;
import app.util.StringUtil;

import org.json.JSONException;

public class SelectionsPresenter<T extends DownloadData> extends FragmentPresenter<SelectionsFragment>
        implements Serializable {

	public static final int    NONE       = 0;
	public static final String CLASS_NAME = SelectionsPresenter.class.getSimpleName();
	public int               unusedCount;
	public int               bookId;
	/**
	 * Starts at -1 so that the first page with any record count, including 0, counts as a change
	 * in updatePageState and builds the page labels.
	 */
	public int               lastTotalRecord    = -1;
	public String            bookName;
	public boolean           pageChanged;

	public String               realCounts;
	public DownloadDataManager dataManager;

	public AlbumLoader            albumLoader;
	public String                  author = "";
	public String                  programList;
	public boolean                 needLoadInfo = true;
	public Page                    page;
	/**
	 * Keyed by page number starting at 1. Filled from loader results and from the saved instance
	 * state, and read by loadPageData to page forward without a new request.
	 */
	public Map<Integer, List<ChapterBean>> chapterMap;
	public List               <String>     pageLabels;

	/**
	 * Queries the asset state again only when an action_login intent carries isLogin=true; an
	 * intent without that extra is ignored.
	 */
	public BroadcastReceiver loginReceiver    = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("action_login")) {
				if (intent.getBooleanExtra("isLogin", false)) {
					queryAssetState();
				}
			}
		}
	};
	public ActionObservable.ActionReceiver   actionReceiver = new ActionObservable.ActionReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The two check actions re-run the data manager's check and refresh the selection UI.
			// The add-bookshelf action asks the loader for audio URLs using the author that has
			// been loaded so far.
			switch (action) {
			case "action_cartoon_check":
			case "action_batch_download_check":
				if (dataManager != null) {
					dataManager.check();
				}
				if (isViewAttached())
					getView().refreshSelectionState();
				break;
			case "action_batch_download_query_asset":
				queryAssetState();
				break;
			case "action_batch_download_add_bookshelf":

				AlbumLoader cartoonTask = albumLoader;
				if (cartoonTask != null) {
					cartoonTask.queryAudioUrl(bookId, bookName, reqType, author);
				}
				break;
			default:
				break;
			}
		}
	};

	public PluginRely.OnChapterLoadListener chapterLoadListener = new PluginRely.OnChapterLoadListener() {
		@Override
		public void onError(Exception e) {
			if (isViewAttached())
				getView().showLoadResult(false, true);
		}

		@Override
		public void onFinish(int pageCount, int totalCount, String error, Map bean) {
			if (!isViewAttached())
				return;
			if (bean != null) {
				if (page.mCurrentPage != 1) {
					page.mCurrentPage = 1;
				}
				int length = bean.size();
				// Keys are walked from 1 to the map size, so a page number above the size is
				// skipped here, although putAll still caches it.
				for (int i = 1; i <= length; i++) {
					if (bean.containsKey(i)) {
						List<ChapterBean> data = (List<ChapterBean>) bean.get(i);
						if (dataManager != null) {
							((List) dataManager.getChapterList()).addAll(data);
						}
					}
				}
				chapterMap.putAll(bean);
				showChapters(chapterMap.get(page.mCurrentPage));

			} else {
				getView().showLoadResult(false, true);
			}
		}
	};

	public PluginRely.OnLoadBookInfoListener bookInfoListener = new PluginRely.OnLoadBookInfoListener() {

		@Override
		public void onError(Exception e) {

		}

		@Override
		public void onFinish(int id, int totalCount, String bookInfoJson) {
			try {
				// Cleared before parsing, so a parse failure also stops showChapters from
				// requesting the book info again.
				needLoadInfo = false;
				VoiceAlbumInfo voiceAlbumInfo = PluginRely.jsonToObject(bookInfoJson, VoiceAlbumInfo.class);
				// The author is passed on to queryAudioUrl in startDownload and in the
				// add-bookshelf broadcast.
				author = voiceAlbumInfo.getAuthor();
			} catch (JSONCodeException e) {
			} catch (JSONException e) {
			}
		}

	};
	public BatchDownloaderManager                     downloaderManager;
	public PluginRely.OnDownloadStateChangedListener  downloadStateListener = new PluginRely
			.OnDownloadStateChangedListener() {
		@Override
		public void onCancelFee(int id, int status) {
			// Only fee cancellation is filtered by book id; every other state change refreshes the
			// bubble count for any book's task.
			if (id != bookId) {
				return;
			}
			refreshTaskCount();
		}

		@Override
		public void onWait(int id, int fileId) {
			refreshTaskCount();
		}

		@Override
		public void onLoadTasker(int id, int fileId) {
			refreshTaskCount();
		}

		@Override
		public void onStart(int id, int fileId) {
			refreshTaskCount();
		}

		@Override
		public void onProgressChanged(int id, int fileId, int status) {
			refreshTaskCount();
		}

		@Override
		public void onStop(int id, int fileId) {
			refreshTaskCount();
		}

		@Override
		public void onError(int id, int fileId, Exception e) {
			refreshTaskCount();
		}

		@Override
		public void onCompleted(final int id, final int status) {
			refreshTaskCount();

			// The attachment is checked both before posting and inside the runnable, because the
			// view can detach between the post and the run.
			if (!isViewAttached()) {
				return;
			}
			getView().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isViewAttached()) {
						return;
					}
					if (dataManager != null) {
						// The status is matched through the id turned into a String, then the
						// adapter is told to redraw.
						dataManager.updateDownloadStatus(String.valueOf(id), status);
						getView().notifyDataSetChanged();
					}
				}
			});
		}
	};
	public BatchDownloaderManager.TaskEnqueueObserver taskEnqueueListener   = new BatchDownloaderManager
			.TaskEnqueueObserver() {
		@Override
		public void onTasksEnqueued(final List<ChapterDownloadTask> taskList) {
			if (!isViewAttached()) {
				return;
			}
			getView().getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (!isViewAttached()) {
								return;
							}
							if (dataManager != null) {
								// true marks the enqueued chapters as selected or queued; the
								// cancel callback below passes false for the same list update.
								dataManager.updateSelectionStatus(taskList, true);
								getView().notifyDataSetChanged();
							}
						}
					}
			);
		}

		@Override
		public void onTaskStatusChanged(int taskStatus, final int TaskID) {

			if (!isViewAttached()) {
				return;
			}
			getView().getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (!isViewAttached()) {
								return;
							}
							if (dataManager != null) {

								// After the per-task status update, the bubble shows the
								// downloader's count of unfinished tasks, even when no data
								// manager exists yet.
								dataManager.updateSelectionStatus(taskStatus, TaskID);
								getView().notifyDataSetChanged();
							}
							int count = downloaderManager.getNoneFinishTaskCount();
							getView().updateBubble(count);
						}
					}
			);
		}

		@Override
		public void onTasksFinished(List<ChapterDownloadTask> taskList) {
			if (!isViewAttached()) {
				return;
			}
			getView().getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (!isViewAttached()) {
								return;
							}
							// When tasks finish, only the download button is reset; chapter rows
							// are not updated here.
							getView().resetDownloadButton();
						}
					}
			);
		}

		@Override
		public void onTasksCancelled(final ArrayList<ChapterDownloadTask> taskIds) {
			if (!isViewAttached()) {
				return;
			}
			getView().getActivity().runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							if (!isViewAttached()) {
								return;
							}
							if (dataManager != null) {
								dataManager.updateSelectionStatus(taskIds, false);
								getView().notifyDataSetChanged();
							}
							// After a cancel the bubble shows the downloader's unfinished task
							// count.
							getView().updateBubble(downloaderManager.getNoneFinishTaskCount());
						}
					}
			);
		}
	};
	public int                reqType;
	public int                contentType;
	public int                totalCount;

	public SelectionsPresenter(SelectionsFragment baseView) {
		super(baseView);
	}

	/**
	 * Returns false until a data manager exists, so nothing can be selected before a load or a
	 * restore.
	 */
	public boolean canSelect() {
		if (dataManager != null) {
			return dataManager.canSelect();
		}
		return false;

	}

	/**
	 * Delegates the bulk check or uncheck to the manager, then has the view both notify the
	 * adapter and refresh its counters.
	 */
	public void checkAll(int status, boolean isFromItemClick) {
		if (dataManager != null) {
			dataManager.checkAll(status, isFromItemClick);
			getView().notifyAndRefresh();
		}
	}

	public void download() {

		startDownload();
	}

	/**
	 * 获取选中状态
	 */
	public int getCheckedStatus(int status) {
		if (dataManager != null) {
			return dataManager.getCheckedStatus(status);

		}
		return NONE;
	}

	/**
	 * @return 选择的集数
	 */
	public int[] getSelectCounts() {
		if (dataManager != null) {
			return dataManager.getHotFixSelectCount();
		}
		// Without a manager the caller still gets a two-element array, both zero.
		return new int[]{NONE, NONE};
	}

	public int getSelectCount() {
		if (dataManager != null) {
			return dataManager.mSelectCount;
		}
		return NONE;
	}

	/**
	 * 获取选中文件大小
	 *
	 * @return 选择存储空间=选择文件大小和
	 */
	public long getSelectStorageSpace() {
		if (dataManager != null) {
			return dataManager.getHotFixSelectStorageSpace();
		}
		return 0;
	}

	public String getTitle() {
		return getView().getActivity().getString(R.string.selections_title);
	}

	/**
	 * @return 需要购买的集数
	 */
	public int getNeedBuyCount() {
		if (dataManager != null) {
			return dataManager.getNeedBuyCount();
		}
		return NONE;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:

			break;

		default:
			break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * Opens the download list as a cover fragment, passing only the current request type as its
	 * argument.
	 */
	public void openDownloadFragment() {
		if (!isViewAttached())
			return;
		DownloadFragment mDownloadFragment = new DownloadFragment();

		Bundle b = new Bundle();
		b.putInt("reqType", reqType);

		mDownloadFragment.setArguments(b);

		getView().getCoverFragmentManager().startFragment(mDownloadFragment);
	}

	/**
	 * Paging applies only for request types 26 and 27; any other type loads nothing. A page
	 * already in the cache is shown straight away. Otherwise the loader is asked for data, and its
	 * results come back through chapterLoadListener.
	 */
	public void loadPageData() {
		if (reqType == 26 || reqType == 27) {
			if (page == null) {
				page = new Page();
			}
			if (chapterMap == null) {
				chapterMap = new HashMap<>();
			}
			// If page 2 is already cached while on page 1, the current page moves to 2 and it is
			// shown without a request. Because this path returns early, the bubble below is not
			// refreshed.
			if (chapterMap.containsKey(page.mCurrentPage + 1)) {
				page.mCurrentPage += 1;
				showChapters(chapterMap.get(page.mCurrentPage));
				return;
			}

			if (!StringUtil.isEmpty(programList) && albumLoader != null) {
				// realCounts is parsed into a local count that shadows the field, and -1 is passed
				// when realCounts is empty.
				int totalCount = StringUtil.isEmpty(realCounts) ? -1 : Integer.parseInt
						(realCounts);
				albumLoader.loadChapterByAudio(HttpRequest.CachePolicy.CACHE_ELSE_NET.getValue(), totalCount,
						programList, chapterLoadListener);
			} else {
				if (albumLoader != null) {
					albumLoader.loadChapterWithPage(HttpRequest.CachePolicy.CACHE_ELSE_NET.getValue(),
							chapterLoadListener, page, null);
				}

			}

			// Relies on downloaderManager, which onActivityCreated sets before it calls this
			// method.
			int count = downloaderManager.getNoneFinishTaskCount();
			getView().updateBubble(count);
		}

	}

	public int getBookId() {

		return bookId;
	}

	/**
	 * 获取页面类型，用于请求
	 *
	 * @return reqType
	 */
	public int getReqType() {
		return reqType;
	}

	public String getName() {
		return bookName;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The observers added here are removed in onDestroy. Without that removal the singleton
		// would keep calling this presenter.
		downloaderManager = BatchDownloaderManager.instance();
		downloaderManager.addDownloadObserver(downloadStateListener);
		downloaderManager.addTaskEnqueuObserver(taskEnqueueListener);
		// Restoring reads the same keys that onSaveInstanceState writes. The cache is rebuilt from
		// the flat chapter list and the saved page, so no network load happens.
		if (savedInstanceState != null) {
			List<T> dataList = (List<T>) savedInstanceState.getSerializable("data");
			dataManager = new DownloadDataManager<T>(dataList);
			dataManager.setSelectCount(savedInstanceState.getInt("SelectCount"));
			dataManager.setNeedBuyCount(savedInstanceState.getInt("NeedBuyCount"));
			dataManager.setSelectStorageSpace(savedInstanceState.getLong("SelectStorageSpace"));
			author = savedInstanceState.getString("author");
			page = savedInstanceState.getParcelable("page");
			int selectPage = savedInstanceState.getInt("selectPage", 0);
			getView().setCurrentIndex(selectPage);
			chapterMap = dataManager.getDataMap(page, dataList);

			if (!isViewAttached()) {
				return;
			}
			if (chapterMap != null && !chapterMap.isEmpty()) {

				List<ChapterBean> tempList = new ArrayList<ChapterBean>();
				// Index 0 is the "all" tab, so pages 1 through the current page are joined, with a
				// current page of 0 treated as 1. For example, current page 3 shows pages 1, 2 and
				// 3, while selectPage 2 shows only page 2.
				if (selectPage == 0) {
					int num = page.mCurrentPage == 0 ? 1 : page.mCurrentPage;
					for (int i = 1; i <= num; i++) {
						tempList.addAll(chapterMap.get(i));
					}
				} else {
					tempList.addAll(chapterMap.get(selectPage));
				}
				showChapters((List) tempList);

			} else {
				getView().showLoadResult(false, true);
			}
		} else {

			// On a fresh start, an empty manager is created before loading so that
			// chapterLoadListener has a list to append to.
			if (dataManager == null) {
				dataManager = new DownloadDataManager<T>(new ArrayList<T>());
			}
			loadPageData();
		}
	}

	@Override
	public void onCreate(Bundle bundle) {

		// Fragment arguments come first. The URL's query parameters only fill fields that are
		// still 0 or empty, so a reqType argument of 0 together with a query parameter reqType=5
		// gives reqType 5.
		if (getView() != null && getView().getArguments() != null) {
			bookName = getView().getArguments().getString("name");
			reqType = getView().getArguments().getInt("reqType");
			contentType = getView().getArguments().getInt("type");
			programList = getView().getArguments().getString("programList");

			totalCount = getView().getArguments().getInt("totalCount");

			realCounts = getView().getArguments().getString("realCounts");

			bookId = getView().getArguments().getInt("id");

			String url = getView().getArguments().getString("url");

			if (!TextUtils.isEmpty(url)) {
				Uri mUri = Uri.parse(url);

				if (reqType == 0) {
					String tmp = mUri.getQueryParameter("reqType");
					if (!TextUtils.isEmpty(tmp))
						reqType = Integer.parseInt(tmp);
				}

				if (bookId == 0) {
					String tmp = mUri.getQueryParameter("id");
					if (!TextUtils.isEmpty(tmp))
						bookId = Integer.parseInt(tmp);
				}

				if (contentType == 0) {
					String tmp = mUri.getQueryParameter("type");
					if (!TextUtils.isEmpty(tmp))
						contentType = Integer.parseInt(tmp);
				}

				if (totalCount == 0) {
					String tmp = mUri.getQueryParameter("totalCount");
					if (!TextUtils.isEmpty(tmp))
						totalCount = Integer.parseInt(tmp);
				}

				if (TextUtils.isEmpty(bookName)) {
					bookName = mUri.getQueryParameter("name");
				}

				if (TextUtils.isEmpty(programList)) {
					programList = mUri.getQueryParameter("programList");
				}

				if (TextUtils.isEmpty(realCounts)) {
					realCounts = mUri.getQueryParameter("realCounts");
				}

			}
		}

		// The loader is built only after reqType and bookId are final, because both choose and
		// configure it.
		albumLoader = DownloadTaskFactory.createLoader(reqType, bookId);
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_batch_download_check");
		filter.addAction("action_batch_download_query_asset");
		filter.addAction("action_batch_download_add_bookshelf");
		filter.addAction("action_cartoon_check");
		// Both receivers stay registered until onDestroy unregisters them.
		ActionManager.registerBroadcastReceiver(actionReceiver, filter);
		LocalBroadcastManager.registerReceiver(loginReceiver, "action_login");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

			LocalBroadcastManager.unregisterReceiver(loginReceiver);
		ActionManager.unregisterBroadcastReceiver(actionReceiver);

		downloaderManager.removeDownloadObserver(downloadStateListener);
		downloaderManager.removeTaskEnqueuObserver(taskEnqueueListener);
	}

	@Override
	public void onDestroyView() {
		// The loader is released before the base view teardown runs.
		if (albumLoader != null) {
			albumLoader.onDestroy();
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (albumLoader != null) {
			albumLoader.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (albumLoader != null) {
			albumLoader.onResume();
		}
		// Download statuses are refreshed only when chapters are already loaded. Asset state is
		// queried on every resume, so purchases made elsewhere show up.
		if (dataManager != null) {
			if (dataManager.getChapterList().size() != 0) {
				dataManager.updateDownloadStatusOnResume();
				getView().notifyDataSetChanged();
			}
		}
		queryAssetState();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// A null bundle skips even the superclass save.
		if (outState == null) {
			return;
		}
		super.onSaveInstanceState(outState);
		outState.putString("author", author);
		if (dataManager != null) {
			if (dataManager.getChapterList() != null) {
				outState.putSerializable("data", (ArrayList<T>) dataManager.getChapterList());
			}
			if (page != null) {
				outState.putParcelable("page", page);
			}
			outState.putInt("SelectCount", dataManager.getSelectCount());
			outState.putInt("NeedBuyCount", dataManager.getNeedBuyCount());
			outState.putLong("SelectStorageSpace", dataManager.getSelectStorageSpace());
			// Saves the visible tab index that onActivityCreated reads back as selectPage.
			outState.putInt("selectPage", getView().getCurrentIndex());

		}

	}

	/**
	 * Builds range labels only when there are at least 30 records; with fewer, the list stays
	 * empty. For example, a page size of 30, 3 total pages and 75 records give "1-30", "31-60",
	 * "61-75", and then "全部" is put at index 0.
	 */
	private List<String> buildPageLabels() {
		pageLabels = new ArrayList();
		if (page.mTotalRecord >= 30) {
			for (int i = 0; i < page.mTotalPage; i++) {
				int totalPage = page.mTotalPage - 1;
				// The start value is added as an int before the string is joined, so i=0 gives 1
				// rather than "01"; the last page ends at the record total instead of a full page.
				String title = page.mPageSize * i + 1 + "-" +
						(i == totalPage ? page.mTotalRecord : page.mPageSize * (i + 1));
				pageLabels.add(title);
			}
			pageLabels.add(0, "全部");
		}
		return pageLabels;
	}

	private void updatePageState() {
		// The labels are rebuilt only when the record total changes, and pageChanged tells the
		// view whether they changed.
		if (page != null && page.mTotalRecord != lastTotalRecord) {
			pageChanged = true;
			lastTotalRecord = page.mTotalRecord;
			buildPageLabels();
		} else
			pageChanged = false;
	}

	/**
	 * 请求资源文件状态
	 */
	private void queryAssetState() {
		if (albumLoader != null) {
			// On success, the manager updates its asset flags from the returned audio ids and the
			// list is redrawn. Failure and cancel leave the display as it is.
			albumLoader.loadDownloadedAudioIds(new ActionCallback<List<Integer>>() {
				@Override
				public void onActionSuccess(List<Integer> actionData) {
					if (!isViewAttached()) {
						return;
					}
					if (dataManager != null) {
						dataManager.updateAsset(actionData);
						getView().notifyDataSetChanged();
					}

				}

				@Override
				public void onActionFailed(List<Integer> actionData) {
					if (!isViewAttached()) {
						return;
					}
				}

				@Override
				public void onActionCancel(List<Integer> actionData) {
					if (!isViewAttached()) {
						return;
					}
				}
			});
		}
	}

	public Page getPage() {
		return page;
	}

	/**
	 * 显示选集列表
	 */
	private void showChapters(List<ChapterBean> list) {
		if (!isViewAttached()) {
			return;
		}
		if (list == null) {
			getView().showLoadResult(false, true);
			return;
		}
		boolean existTask;
		boolean downloaded;
		for (ChapterBean chapterBean : list) {
			chapterBean.mBookName = bookName;
			downloaded =
					BatchDownloaderManager.instance().isDownloaded(chapterBean.mBookId, chapterBean.mChapterId,
							chapterBean.mType);
			existTask =
					BatchDownloaderManager.instance().isTaskExist(chapterBean.mBookId, chapterBean.mChapterId,
							chapterBean.mType);
			if (downloaded || existTask) {
				if (downloaded) chapterBean.mStatus = DownloadStatus.FINISH;
				// 已下载或已在下载队列中的集标记为不可选
				chapterBean.mCheckStatus = 2;
			}
		}

		// isPrev is true only when the current page is past the first.
		boolean isPrev =
				page != null && page.mCurrentPage > 1;
		updatePageState();
		getView().showDownloadList((List) list, isPrev);
		getView().showLoadResult(false, false);

		// Book info, and with it the author, is requested using the first chapter's id until
		// bookInfoListener clears needLoadInfo.
		if (list.size() > 0 && needLoadInfo && albumLoader != null) {
			albumLoader.loadBookInfo(((ChapterBean) list.get(0)).mChapterId, bookInfoListener);
		}
	}

	/**
	 * 开始下载任务
	 */
	private void startDownload() {
		if (dataManager == null) {
			return;
		}

		List<T> chapterList = (List) dataManager.getChapterList();
		if (chapterList == null) {
			return;
		}
		// 含有单集购买的章节id
		ArrayList<Integer> needBuyChapterIds = new ArrayList<Integer>();
		for (T chapter : chapterList) {
			// Only chapters whose checked status is 1 take part; showChapters gives downloaded or
			// queued chapters status 2.
			if (chapter.getCheckedStatus() != 1) {
				continue;
			}
			if (chapter.isAsset() || AssetUtil.isAssetBook(getBookId())) {
				if (chapter instanceof ChapterBean) {
					ChapterBean bean = (ChapterBean) chapter;
					// canDownload is set only on ChapterBean instances; other data types are only
					// skipped from the purchase list.
					bean.canDownload = true;
				}

			} else {
				needBuyChapterIds.add(chapter.getChapterId());
			}
		}
		// 存在需要单独购买的集时
		if (!needBuyChapterIds.isEmpty() && albumLoader != null) {
			// This return means that a mix of owned and unowned chapters enqueues nothing until
			// the fee flow has handled the unowned ones.
			downloaderManager.multiFeeWithCheckNetwork(albumLoader, needBuyChapterIds, (List) dataManager.getChapterList());
			return;
		}

		// 需要下载的本地任务
		List<ChapterDownloadTask> taskList = new ArrayList<ChapterDownloadTask>();
		for (T chapter : chapterList) {
			if (chapter.getCheckedStatus() != 1) {
				continue;
			}

			ChapterDownloadTask task = new ChapterDownloadTask(bookId, bookName, chapter
					.getChapterId(), chapter.getChapterName(), reqType, Long.valueOf(chapter.getFileSize()).longValue());

			task.resumable = true;

			taskList.add(task);
		}

		if (Device.getNetType() == 3) {
			PluginRely.showToast(R.string.response_download_task_added);
		}

		// 开始下载
		downloaderManager.startDownloadListWithCheckNetwork(taskList);

		if (albumLoader != null) {
			// Audio URLs are queried after the tasks are queued, using the current author, which
			// may still be empty if the book info has not loaded.
			albumLoader.queryAudioUrl(bookId, bookName, reqType, author);
		}

	}

	/**
	 * 刷新通知栏的任务数量
	 */
	private void refreshTaskCount() {
		// Bubble counts are read and shown on the UI thread, and the attachment is checked again
		// there, because download callbacks can arrive from other threads.
		if (!isViewAttached()) {
			return;
		}

		getView().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (!isViewAttached()) {
					return;
				}

				int count = downloaderManager.getNoneFinishTaskCount();
				getView().updateBubble(count);

			}

		});

	}

}
