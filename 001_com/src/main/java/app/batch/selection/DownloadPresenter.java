/*
 * Runs the download manager screen, which shows a list of downloads in progress and a list of
 * finished downloads. onCreate reads reqType and title from the arguments or the url and creates
 * both models. onResume resumes the downloading model and reloads both lists, and onPause and
 * onDestroy pass the lifecycle on to that model. Model results come back through
 * downloadedListener and downloadingListener, which update the view only while it is attached.
 * Per-item progress reaches the view on the UI thread through updateItemStatus, where status codes
 * also drive the pause/start button. Deletes go through a confirmation dialog, and the storage
 * space text and downloaded data survive recreation in the saved state.
 */
package app.batch.selection;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadedModel;
import com.torbedor.iReader.batch.model.DownloadingModel;
import com.torbedor.iReader.batch.model.VoiceDownloadedModel;
import com.torbedor.iReader.batch.model.VoiceDownloadingModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;
import java.util.List;

import app.download2.DownloadPanel;
import app.util.StringUtil;
import stat.StatisticsLogger;

public class DownloadPresenter<T extends DownloadData> extends
		FragmentPresenter<DownloadFragment> {
	public static final String TAG = DownloadPresenter.class.getSimpleName();
	public static final int DEFAULT_LIMIT = 1000;
	
	public int reqType;
	public String title;
	/**
	 * Storage space text from the last non-empty downloaded list, saved and restored under the key
	 * storagespace.
	 */
	public String storageSpace; // 可用空间
	public DownloadingModel downloadingModel;
	public DownloadedModel downloadedModel;
	/**
	 * While true, openDetail does not open the detail page.
	 */
	public boolean selectMode;

	public long lastUpdateTime = 0;

	public DownloadedModel.IDownloadListener downloadedListener = new DownloadedModel.IDownloadListener<T>() {

		// The storage space is stored only for a non-empty list, so an empty result keeps the
		// previous value.
		@Override public void onLoadBookList(List<T> books, String storageSpace) {
			if (!isViewAttached()) {
				return;
			}
			if (!books.isEmpty()) {
				setStorageSpaceOf(DownloadPresenter.this, storageSpace);
				getView().showDownloaded(books, storageSpace);
			} else {
				getView().showDownloadedEmpty();
			}
		}

		@Override public void onLoadBookListFailed(Exception e) {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadBookListFailed "+ e.getMessage());
		}

		@Override public void deleteSuccessful() {
			if (!isViewAttached()) {
				return;
			}
			// Reloads the downloaded list, then hides the progress turned on by confirmDeleteBook
			// or confirmDeleteBooks.
			getDownloadedModelOf(DownloadPresenter.this).loadBookList();
			getView().showDeleteProgress(false);
		}

		@Override public void deleteFailed() {
			if (!isViewAttached()) {
				return;
			}
			getView().showDeleteProgress(false);
		}

	};

	public DownloadingModel.IDownloadingListener downloadingListener = new DownloadingModel.IDownloadingListener<T>() {

		@Override public void onLoadDownloadingList(List<T> books, int total) {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadDownloadingList " + books.size());

			// The list is handed to the view even when it is empty, before the empty state is
			// shown; the button then reflects whether no task is running.
			getView().showDownloading(books);
			if (books.isEmpty()) {
				getView().showDownloadingEmpty();
			}
			getView().updatePauseOrStartButton(getDownloadingModelOf(
					DownloadPresenter.this).isNoRunningTasks());

		}

		@Override public void onLoadIngListFailed() {
			if (!isViewAttached()) {
				return;
			}
			LOG.D(TAG, "onLoadIngListFailed ");

		}

		@Override public void updateItem(int idx, int progress, int status) {
			// Goes through notifyItemChanged, which passes idx on as a string albumId with reStart
			// false.
			updateItemOf(DownloadPresenter.this, idx, progress, status);
		}

		@Override public void onAllFilesDeleted() {
			refreshEmptyState(DownloadPresenter.this);
		}
	};

	public DownloadPresenter(DownloadFragment view) {
		super(view);

	}

	private void notifyItemChanged(int idx, int progress, int status) {
		updateItemStatus(String.valueOf(idx), progress, status, false);
	}

	/**
	 * Runs on the UI thread and rechecks attachment inside the Runnable, since the view can detach
	 * before the Runnable runs.
	 */
	private void updateItemStatus(final String albumId, final int progress, final int status, final boolean reStart) {
		if (!isViewAttached()) {
			return;
		}
		getView().getActivity().runOnUiThread(new Runnable() {
			@Override public void run() {
				if (!isViewAttached()) return;
				getView().updateDownloadingItem(albumId, progress, status, 0);

				// The status decides the pause/start button. -2 and 3 set it to false; -1, 0 and 2
				// set it to true only when no task is running; 1 sets it to false only when
				// reStart is true, which notifyItemChanged never passes. 4 makes the same running
				// check, shows the empty state when no task is unfinished, and reloads the
				// downloaded list. Example: updateItem(7, 100, 4) with no tasks left sets the
				// button to true, shows the empty state and calls loadBookList with id 7, progress
				// 100 and the reqType.
				switch (status) {
					case -2:
					case 3:
						getView().updatePauseOrStartButton(false);
						break;
					case -1:
					case 0:
					case 2:
						if (getDownloadingModelOf(DownloadPresenter.this)
								.isNoRunningTasks()) {
							getView().updatePauseOrStartButton(true);
						}
						break;
					case 1:
						if (reStart) {
							getView().updatePauseOrStartButton(false);
						}
						break;
					case 4:
						if (getDownloadingModelOf(DownloadPresenter.this)
								.isNoRunningTasks()) {
							getView().updatePauseOrStartButton(true);
						}
						if (getDownloadingModelOf(DownloadPresenter.this)
								.getNoneFinishTaskCount() == 0) {
							getView().showDownloadingEmpty();
						}
						// The cast holds because onCreate always assigns a VoiceDownloadedModel.
						if (!reStart) {
							((VoiceDownloadedModel) downloadedModel)
									.loadBookList(albumId, progress, getReqTypeOf(DownloadPresenter.this));
						}
						break;

					default:
						break;
				}
			}
		});
	}

	public static void refreshEmptyState(DownloadPresenter downloadPresenter) {
		downloadPresenter.showEmptyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on onCreate having created both models. The lists are reloaded on every resume,
		// and on a first start this is where they are first loaded.
		downloadingModel.onResume();
		reloadLists();
	}

	private void reloadLists(){
		downloadedModel.loadBookList();
		downloadingModel.loadDownloadingList();
	}

	private void showEmptyView() {
		if (!isViewAttached()) {
			return;
		}
		getView().showDownloadingEmpty();
	}

	public void showItemCount(int checkedCount) {
		if (!isViewAttached()) {
			return;
		}
		getView().updateDeleteCount(checkedCount);
	}

	public void setEditMode(boolean value){
		if (!isViewAttached()) {
			return;
		}
		getView().setDeleteViewChecked(value);
	}

	@Override public boolean handleMessage(Message msg) {
		switch (msg.what) {
			default:
				break;
		}
		return super.handleMessage(msg);
	}

	/**
	 * After clearing, the empty state is shown only for the voice downloading model, and only when
	 * the shared BatchDownloaderManager has no unfinished task left.
	 */
	public void clearAllTasks() {
		downloadingModel.clearAllRunningTasks();
		if (downloadingModel instanceof VoiceDownloadingModel) {
			if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
				showEmptyView();
			}
		}
	}

	public void confirmDeleteBook(final DownloadData data) {
		if (data == null) {
			return;
		}

		if (!isViewAttached()) return;
		// Code 12 returns early and code 11 shows progress and deletes; any other code does
		// nothing. The listener's deleteSuccessful or deleteFailed hides the progress again.
		APP.showDialog("", getView().getActivity().getResources().getString(R.string.download_delete_items),
				R.array.alert_btn_delete, new IDefaultFooterListener() {
					@Override
					public void onEvent(int code, Object obj) {
						if (code == 12) return;
						if (Boolean.valueOf(code == 11)) {
							getView().showDeleteProgress(true);
							getDownloadedModelOf(DownloadPresenter.this).deleteBook(data);
						}
					}
				}, null);
	}

	/*批量删除*/
	public void confirmDeleteBooks(final List<DownloadData> selectedDatas) {
		if (selectedDatas == null) {
			return;
		}

		if (!isViewAttached()) {
			return;
		}

		// Only items whose checked status is 1 are deleted, and they are copied into a final list
		// so the dialog acts on the selection as it was when the dialog was shown. For example, 5
		// items with 2 checked give a message with count 2 and delete those 2; with none checked,
		// no dialog appears.
		final List<DownloadData> selected = new ArrayList<>();
		for (DownloadData data : selectedDatas) {
			if (data.getCheckedStatus() == 1){
				selected.add(data);
			}
		}

		if(selected.isEmpty()){
			return;
		}
		APP.showDialog("",
				getView().getResources().
						getString(R.string.download_delete_items_num, selected.size()),
				R.array.alert_btn_delete,
				new IDefaultFooterListener() {

					@Override
					public void onEvent(int code, Object obj) {
						if (code == 12) return;
						if (Boolean.valueOf(code == 11)) {
							getView().showDeleteProgress(true);

							getDownloadedModelOf(DownloadPresenter.this).deleteBookList(selected);
						}
					}
				}, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only on recreation: the saved list is shown at once and then reloaded. A first
		// start gets its lists from onResume instead.
		if (savedInstanceState != null) {
			this.storageSpace = savedInstanceState.getString("storagespace");
			List<T> restoreData = downloadedModel
					.restoreData(savedInstanceState);
			if (restoreData != null && !restoreData.isEmpty()) {
				getView().showDownloaded(restoreData, storageSpace);
			} else {
				getView().showDownloadedEmpty();
			}
			downloadedModel.loadBookList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Uses the same fallback as the detail screen: the url query parameters name and reqType
		// fill title and reqType only when the arguments leave them empty or 0.
		if (getView() != null && getView().getArguments() != null) {
			reqType = getView().getArguments().getInt("reqType");
			title = getView().getArguments().getString("title");
			String url = getView().getArguments().getString("url");
			if (!TextUtils.isEmpty(url)) {
				Uri uri = Uri.parse(url);
				if (TextUtils.isEmpty(title))
					title = uri.getQueryParameter("name");
				if (reqType == 0) {
					String reqTypeStr = uri.getQueryParameter("reqType");
					if (!StringUtil.isBlank(reqTypeStr))
						reqType = Integer.parseInt(reqTypeStr);
				}

			}
		}

        // The rest of the presenter relies on both models existing, and updateItemStatus relies on
        // the downloaded one being a VoiceDownloadedModel.
        downloadedModel = new VoiceDownloadedModel(downloadedListener);
		downloadingModel = new VoiceDownloadingModel(downloadingListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		downloadingModel.onDestroy();
	}

	@Override public void onPause() {
		super.onPause();
		downloadingModel.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with onActivityCreated, which reads the model's data back through restoreData and
		// reads the storage space under the same key.
		downloadedModel.onSaveInstanceState(outState);
		outState.putString("storagespace", storageSpace);

	}

	public DownloadPanel getAdapter() {
		return getView().getDownloadingTab();
	}

	public int getReqType() {
		return reqType;
	}

	public String getTitle() {
		return title;
	}

	public void openDetail(String id, String title, int reqType, boolean VBook) {
		if (!VBook) {
			StatisticsLogger.logOpenDetail(reqType, id, title);
		}

		// The arguments use the keys id, reqType and title that DownloadDetailPresenter.onCreate
		// reads. The fragment is built even when the view is detached, but it is started only when
		// the view is attached and select mode is off.
		DownloadDetailFragment fragment = new DownloadDetailFragment();
		Bundle args = new Bundle();
		args.putString("id", id);
		args.putInt("reqType", reqType);
		args.putString("title", title);
		fragment.setArguments(args);

		if (!isViewAttached()) return;
		if(!selectMode) {
			getView().getCoverFragmentManager().startFragment(fragment);
		}
	}

	public void clearDownload(DownloadData bookId) {
		downloadingModel.onClearDownload(bookId);
		if (downloadingModel instanceof VoiceDownloadingModel) {
			if (BatchDownloaderManager.instance().getNoneFinishTaskCount() == 0) {
				showEmptyView();
			}
		}
	}

    public void handleDownloadAction(DownloadData downloadData) {
		if (downloadData == null) {
			return;
		}
		// Maps the item's current status to an action: -2, 1 and 3 stop the download, -1, 0 and 2
		// restart it, 8 loads the fee, and any other status is ignored.
		switch (downloadData.downloadStatus){
			case -2:
			case 1:
			case 3:
				downloadingModel.stopDownload(downloadData);
				break;
			case -1:
			case 0:
			case 2:
				downloadingModel.restartDownload(downloadData);
				break;
			case 8:
				downloadingModel.loadFee(downloadData);
				break;
		}
	}

	public void pauseAll() {
		downloadingModel.onPauseAllTasks();
	}

	public void startAll() {
		downloadingModel.onStartAllTasks();
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}


    /**
     * Static accessors that the listeners and the Runnable use to reach this presenter's fields
     * and methods through DownloadPresenter.this.
     */
    public static DownloadingModel getDownloadingModelOf(DownloadPresenter downloadPresenter) {
        return downloadPresenter.downloadingModel;
    }

    public static DownloadedModel getDownloadedModelOf(DownloadPresenter downloadPresenter) {
        return downloadPresenter.downloadedModel;
    }

    public static String setStorageSpaceOf(DownloadPresenter downloadPresenter, String storageSpace) {
        return downloadPresenter.storageSpace = storageSpace;
    }

    public static void updateItemOf(DownloadPresenter downloadPresenter, int idx, int progress, int status) {
        downloadPresenter.notifyItemChanged(idx, progress, status);
    }

    public static int getReqTypeOf(DownloadPresenter downloadPresenter) {
        return downloadPresenter.reqType;
    }

}
