/*
 * Downloads a book's chapter pack page by page. execute requests the next page of chapter entries
 * from feeInfo.downloadURL with startChapID set to currentChapter and parses the JSON reply.
 * downloadChapters then takes one of two paths: it fetches only the first chapter through
 * ValviVioTaskManager, or it queues every chapter plus DRM token tasks in a TaskQueue. That
 * queue's finish callback moves currentChapter past the page and calls execute again until the end
 * is reached. For silent and auto types, execute also writes a bookshelf record and starts a
 * whole-book file download. Progress goes to an optional ProgressListener, and pause, resume and
 * cancel act on both the pending request and the queue.
 */
package app.valvivio;

import android.net.Uri;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.valviVio.bean.ChapPackDownloadInfo.ChapDownloadInfo;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.valviVio.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.FILE;

import app.download.DownloadTask;

import app.reader.util.ApiUrlBuilder;
import app.reader.util.StringResources;

import app.charge.DownloadCommandHandler;

import app.util.StringUtil;

import callback.CallbackTask;
import callback.DownloadCallback;
import task.TaskQueue;

import read.file.ValviVioDownloadTask;
import read.file.ValviVioUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节包下载
 * */
public final class ChapPackDownloadTask extends ValviVioTask {

	/**
	 * Used as the prefix of getTaskKey.
	 */
	public static final String TAG = "ChapPackDownloadTask_";

	/**
	 * downloadType selects behaviour: FEE and CHAPTER get a progress object, SILENT and AUTO set
	 * autoDownload, and BATCH, CHAPTER, SILENT and AUTO may take the first-chapter path.
	 */
	public static final int TYPE_FEE = 1;
	public static final int TYPE_CHAPTER = 2;
	public static final int TYPE_BATCH = 3;
	public static final int TYPE_SILENT = 4;
	public static final int TYPE_AUTO = 5;
	public static final int TYPE_PREFETCH = 6;

	private final int downloadType;
	private final ChapPackFeeInfo feeInfo;

	/**
	 * Next chapter id to request; it starts at feeInfo.startIndex and moves to lastChapterId + 1
	 * after each finished page.
	 */
	private int currentChapter;
	/**
	 * Id of the last entry in the most recent batch page; onFinish uses it to compute the next
	 * start.
	 */
	private int lastChapterId;

	/**
	 * Set from the server's end flag, or when currentChapter passes a known endIndex.
	 */
	private boolean reachedEnd = false;
	/**
	 * Set once the first-chapter callback fires, so later runs skip the first-chapter path and the
	 * bookshelf setup in execute.
	 */
	private boolean chapterLoaded = false;
	/**
	 * Recomputed on every execute from downloadType.
	 */
	private boolean autoDownload = false;

	/**
	 * Pending page request; it is cancelled before a new one starts and on pause or cancel.
	 */
	private FeeTask request;
	private ProgressListener progressListener;

	/**
	 * Created lazily and reused for every batch page.
	 */
	private TaskQueue taskQueue;
	/**
	 * Only created for TYPE_FEE and TYPE_CHAPTER, so for other types the progress callbacks do
	 * nothing.
	 */
	private ChapPackProgress progress;

	/**
	 * 缓存入shelf
	 * */
	@VersionCode(10800)
	private void startFileDownload(boolean fromDialog, String url, String fileName) {
		// No new task is added if the manager already has one for this path or the file already
		// exists, so repeated calls never duplicate the download.
		if(ConfigManager.getInstance().getDownloadManager().containsTask(fileName) || FILE.isExist(fileName)){
			return;
		}

		DownloadTask downloadTask = new ValviVioDownloadTask(fromDialog);
		downloadTask.init(URL.appendURLParam(url), fileName, 0, true);
		downloadTask.mDownloadInfo.status = 2;
		ConfigManager.getInstance().getDownloadManager().addTask(downloadTask);
	}

	/**
	 * 批量下载章节
	 * */
	private void downloadChapters(List<ChapPackDownloadInfo.ChapDownloadInfo> chaps, final int bookId) {

		// The list is non-empty here because execute only calls this with a non-empty chapter
		// list; a null first entry ends the task.
		final ChapDownloadInfo first = chaps.get(0);
		if(first == null) {
			finish();
			return;
		}

		// 优先处理第一章
		if((downloadType == TYPE_BATCH || downloadType == TYPE_CHAPTER || downloadType == TYPE_SILENT || downloadType == TYPE_AUTO)
				&& currentChapter == feeInfo.startIndex && first.chapterId == feeInfo.startIndex && !chapterLoaded
		){

			// This path applies only while still at the start index, with the server's first entry
			// being that chapter and not yet loaded; only this one chapter is fetched here.
			DownloadInfo info = new DownloadInfo();
			info.bookName = feeInfo.bookName;
			info.bookId = bookId;
			info.chapterId = first.chapterId;
			info.downloadUrl = first.url;

			ChapDownloadTask chapDownloadTask;
			if(autoDownload) {
				chapDownloadTask = new ChapDownloadTask(true, info);
			} else {
				chapDownloadTask = new ChapDownloadTask(info);
			}

			final ChapDownloadTask finalChapDownloadTask = chapDownloadTask;

			chapDownloadTask.setCallback(new DownloadCallback() {
				@Override
				public void update(CallbackTask task, boolean success, Object data) {
					// The progress dialog stays up only for an auto download while the TXT reader
					// activity is in front.
					if(!autoDownload || APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)) {
						APP.hideProgressDialog();
					}
					chapterLoaded = true;
					if(success){
						// For example, with a first chapter of 5, the next request would start at
						// 6.
						currentChapter = first.chapterId + 1;
						if(progress != null) {
							progress.currentChapter = first.chapterId + 1;
							if(progressListener != null) {
								progressListener.onEventProgress(progress, reachedEnd);
							}
						}

						if(autoDownload) {
							// For auto downloads, currentChapter is set back to this chapter and
							// the task is paused; a later execute repeats the request from here,
							// now through the batch path because chapterLoaded is set.
							currentChapter = first.chapterId;
							pause();
							ValviVioTaskManager.getInstance().onTaskSucceeded(ChapPackDownloadTask.this);
						}

						// Reads as autoDownload || (reachedEnd && size == 1): the pack is done
						// when this single chapter was all that remained.
						if(autoDownload || reachedEnd && chaps.size() == 1) {
							succeed();
						}

						// 批量订购自动打开
						if(downloadType == TYPE_BATCH) {
							ValviVioUtils.openBookFromStart(finalChapDownloadTask.getFilePath(), first.chapterId, false);
						}

					} else {
						ValviVioTaskManager.getInstance().onTaskFailed(ChapPackDownloadTask.this);
						ChapPackDownloadTask.this.finish();
					}

					// Posted on both success and failure; arg1 carries 1 or 0 and obj the book
					// file path.
					Message message = Message.obtain();
					message.what = 920001;
					message.obj = PATH.getValviVioBookDir(info.bookId) + info.bookName;
					message.arg1 = success ? 1 : 0;
					APP.sendMessage(message);
				}
			});

			// Equivalent to autoDownload || !reachedEnd || chaps.size() > 1, so this pack task is
			// queued with the manager unless this was the final single chapter.
			if(autoDownload || !reachedEnd || (reachedEnd && chaps.size() > 1)) {
				ValviVioTaskManager.getInstance().enqueueTask(this);
			}

			// Only the four types in the condition reach here, so SILENT and AUTO run the chapter
			// directly while BATCH and CHAPTER start it through the manager.
			if(autoDownload) {
				chapDownloadTask.execute();
			} else {
				if(downloadType == TYPE_BATCH) {
					APP.showProgressDialog(StringResources.openingTip, new APP.ProgressDialogListener() {

						@Override
						public void onCancel(Object msg) {

							APP.hideProgressDialog();

							// Cancelling the opening dialog cancels whatever task the manager is
							// currently running.
							ValviVioTaskManager.getInstance().cancelCurrentTask();
						}

					}, null);
					ValviVioTaskManager.getInstance().startTask(chapDownloadTask);
				} else if(downloadType == TYPE_CHAPTER) {
					APP.sendEmptyMessage(920003);
					ValviVioTaskManager.getInstance().startTask(chapDownloadTask);
				}
			}

			// The rest of this page is not queued here.
			return;
		}

		// Batch path: each chapter gets a ChapDownloadTask with DRM skipped, and chapter ids are
		// grouped into comma lists of ten. For example, ids 1..23 give "1..10", "11..20" and
		// "21,22,23", and each group gets its own DrmPackTokenTask.
		StringBuilder chapIds = new StringBuilder();
		List<String> list = new ArrayList<>();

		if(taskQueue == null) {
			taskQueue = new TaskQueue();
		}

		for(int i = 0; i < chaps.size(); i++) {

			ChapDownloadInfo chap = chaps.get(i);
			if(i == chaps.size() - 1) {
				lastChapterId = chap.chapterId;
			}

			DownloadInfo info = new DownloadInfo();
			info.bookName = feeInfo.bookName;
			info.bookId = bookId;
			info.chapterId = chap.chapterId;
			info.downloadUrl = chap.url;
			info.skipDrm = true; // 批量下载时跳过drm

			ChapDownloadTask chapDownloadTask = new ChapDownloadTask(info);
			// Progress moves on even for a failed chapter, but the listener is told only on
			// success, and never with finish=true here.
			chapDownloadTask.addCallback(new DownloadCallback() {
				@Override
				public void update(CallbackTask task, boolean success, Object data) {
					if(progress != null) {
						progress.currentChapter = chap.chapterId + 1;
						if(progressListener != null && success) {
							progressListener.onEventProgress(progress, false);
						}
					}
				}
			});

			taskQueue.add(chapDownloadTask);

			// A new group starts at every index divisible by ten, and the last index flushes the
			// open group; a single-chapter list gives one group.
			if(i == 0) {
				chapIds.append(chap.chapterId);
			} else if(i % 10 == 0) {
				list.add(chapIds.toString());
				chapIds = new StringBuilder();
				chapIds.append(chap.chapterId);
			} else {
				chapIds.append(",").append(chap.chapterId);
			}

			if(i == chaps.size() - 1) {
				list.add(chapIds.toString());
			}

		}

		for(int i = 0, size = list.size(); i < size; i++) {
			DrmPackTokenTask drmPack = new DrmPackTokenTask(bookId, list.get(i));
			taskQueue.add(drmPack);
		}

		taskQueue.setSequential(false);
		taskQueue.setFinishCallback(new TaskQueue.FinishCallback() {

			@Override
			public void onFinish() {

				// An endIndex of -1 means no known bound. For example, with endIndex 50 and last
				// id 50, currentChapter becomes 51 and the pack succeeds; otherwise execute
				// requests the next page.
				if(!reachedEnd){
					currentChapter = lastChapterId + 1;
					if(feeInfo.endIndex != -1 && currentChapter > feeInfo.endIndex){
						reachedEnd = true;
						succeed();
					} else {
						execute();
					}
				} else {
					// When the server marked the end, the final progress is reported with
					// finish=true before succeeding.
					if(progress != null) {
						progress.currentChapter = lastChapterId + 1;
						if(progressListener != null) {
							progressListener.onEventProgress(progress, true);
						}
					}
					succeed();
				}
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * 移除关联的整本下载任务
	 * */
	private void clearCachedBook() {
		// Only auto downloads start a whole-book download, so only they remove one. The path is
		// built the same way as in prepareBookRecord so the same task is matched; every failed
		// page request calls this.
		if (autoDownload && feeInfo != null) {
			String securityBookName = PATH.getRealValvivioBookName(feeInfo.bookName);
			String fileName = PATH.getValviVioBookDir(feeInfo.bookId) + securityBookName;
			if (ConfigManager.getInstance().getDownloadManager().containsTask(fileName)) {

				//移除任务
				ConfigManager.getInstance().getDownloadManager().removeTask(fileName);
				APP.sendMessage(124, fileName);
				APP.sendMessage(120,fileName);
			}
		}
	}

	/**
	 * 写入书架记录并启动整本下载
	 * */
	private void prepareBookRecord(DownloadInfo info, boolean fromDialog) {

		// fromDialog is true only for TYPE_SILENT, as passed by execute.
		if(fromDialog) {
			APP.hideProgressDialog();
		}

		if(info == null) {
			return;
		}
		String securityBookName = PATH.getRealValvivioBookName(info.bookName);
		String file = PATH.getValviVioBookDir(info.bookId) + securityBookName;
		BookItem bookItem = DBAdapter.getInstance().queryBook(file);
		String displayName;
		if(!StringUtil.isEmpty(info.bookDisplayName)) {
			displayName = PATH.getBookNameWithQuotation(info.bookDisplayName);
		} else {
			displayName = FILE.getNameNoPostfix(file);
		}
		// For a book already on the shelf, only the file download is (re)started, with the stored
		// URL and path.
		if(bookItem != null) {
			if(fromDialog) {
				DownloadCommandHandler.sendBookStatus(feeInfo.bookId, true);
			}

			startFileDownload(fromDialog, bookItem.mDownUrl, bookItem.mFile);
			return;
		}

		// Status 0 when the file is already on disk, otherwise 3, which also decides whether a
		// download starts below.
		int status = FILE.isExist(file) ? 0 : 3; //  是否有下好的文件
		bookItem = new BookItem();
		bookItem.mFile = file;
		bookItem.mName = PATH.getBookNameNoQuotation(displayName);
		bookItem.mBookID = info.bookId;
		bookItem.mDownUrl = ApiUrlBuilder.buildEpubHeaderUrl(bookItem.mBookID);
		bookItem.mReadTime = System.currentTimeMillis();
		bookItem.mType = CONSTANT.BOOKTYPE_SERIALIZED_EPUB;
		bookItem.mDownStatus = status;
		bookItem.mDownTotalSize = 0;
		int chapterId = info.chapterId;
		// The read position points one chapter back, floored at 0: for example, chapter 5 gives 4,
		// and chapter 1 gives 0.
		bookItem.mReadPosition = core.createPosition(chapterId - 1 > 0 ? chapterId - 1 : 0, 0, false);
		bookItem.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
		bookItem.mCoverPath = PATH.getCoverPathName(bookItem.mType, bookItem.mBookID);
		bookItem.mFeeUnit = info.feeUnit;

		int code = DBAdapter.getInstance().insertUpdateBook(bookItem);
		// A negative insert result reports failure; a toast and success are sent only for
		// fromDialog with a result of 0.
		if(code < 0) {

			DownloadCommandHandler.sendBookStatus(feeInfo.bookId, false);

		} else {
			if(fromDialog && code == 0) {
				APP.showToast(displayName + StringResources.addBookshelfSuccess);
				DownloadCommandHandler.sendBookStatus(feeInfo.bookId, true);
			}

			APP.sendEmptyMessage(10110);
			if(status != 0) {
				startFileDownload(fromDialog, bookItem.mDownUrl, bookItem.mFile);
			}
		}
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		// A newly attached listener immediately gets the current state unless the pack has already
		// ended.
		if(progressListener != null && progress != null && !reachedEnd) {
			progressListener.onEventProgress(progress, reachedEnd);
		}
	}

	public interface ProgressListener {

		public void onEventProgress(ChapPackProgress progress, boolean finish);
	}

	/**
	 * Fields copied from feeInfo at first execute; endIndex is -1 when no upper bound is known.
	 */
	public static class ChapPackProgress {
		public int startIndex;
		public int endIndex;
		public int currentChapter;
	}

	/**
	 * A null feeInfo throws; an endIndex of zero or less becomes -1, meaning unbounded.
	 */
	public ChapPackDownloadTask(ChapPackFeeInfo feeInfo, int type) {
		if(feeInfo == null) {
			throw new IllegalArgumentException("chapPackInfo can not be null");
		}

		downloadType = type;
		this.feeInfo = feeInfo;

		if(feeInfo.endIndex <= 0) {
			feeInfo.endIndex = -1;
		}

		// A startChapID of 1 or more is cut from the URL text and used as startIndex, because
		// execute appends its own. For example, "?bid=7&startChapID=12&endChapID=30" becomes
		// "?bid=7&endChapID=30", with startIndex 12 and endIndex 30. Parse errors go to
		// CrashHandler, and the parameters that were not yet applied are ignored.
		try {
			Uri uri = Uri.parse(this.feeInfo.downloadURL);
			String startChapId = uri.getQueryParameter("startChapID");
			String endChapId = uri.getQueryParameter("endChapID");
			if(!StringUtil.isEmpty(startChapId)) {
				int startIndex = Integer.parseInt(startChapId);
				if(startIndex >= 1) {
					String param = null;
					if(this.feeInfo.downloadURL.contains("&startChapID=")) {
						param = "&startChapID=" + startIndex;
					} else if(this.feeInfo.downloadURL.contains("?startChapID=")) {
						param = "?startChapID=" + startIndex;
					}

					if(!StringUtil.isEmpty(param)) {
						this.feeInfo.downloadURL = this.feeInfo.downloadURL.replace(param, "");
						this.feeInfo.startIndex = startIndex;
					}
				}

			}
			if(!StringUtil.isEmpty(endChapId)) {
				int endIndex = Integer.parseInt(endChapId);
				if(endIndex >= 1) {
					this.feeInfo.endIndex = endIndex;
				}
			}
		} catch (Exception e) {
			CrashHandler.throwCustomCrash(e);
			e.printStackTrace();
		}

		// Set after URL parsing so it picks up a start index taken from the URL.
		currentChapter = this.feeInfo.startIndex;
	}

	@Override
	public void cancel() {
		super.cancel();
		// Also stops the page request and any queued chapter downloads.
		if(request != null) {
			request.cancel();
		}

		if(taskQueue != null) {
			taskQueue.cancel();
		}
	}

	@Override
	public void execute() {
		super.execute();
		if(request != null) {
			request.cancel();
		}

		// With no network the task finishes at once and reports a failed book status.
		if(Device.getNetType() == -1) {
			finish();
			DownloadCommandHandler.sendBookStatus(feeInfo.bookId, false);
			return;
		}

		if((downloadType == TYPE_FEE || downloadType == TYPE_CHAPTER) && progress == null) {
			progress = new ChapPackProgress();
			progress.endIndex = feeInfo.endIndex;
			progress.startIndex = feeInfo.startIndex;
			progress.currentChapter = currentChapter;
		}

		autoDownload = downloadType == TYPE_SILENT || downloadType == TYPE_AUTO;
		if(autoDownload && !chapterLoaded) {

			DownloadInfo info = new DownloadInfo();
			info.bookId = feeInfo.bookId;
			info.chapterId = feeInfo.startIndex;
			info.bookName = feeInfo.bookName;
			info.bookDisplayName = feeInfo.bookDisplayName;
			info.feeUnit = feeInfo.feeUnit;

			prepareBookRecord(info, downloadType == TYPE_SILENT);
		}

		String url = URL.appendURLParam(feeInfo.downloadURL);

		// Each page starts at currentChapter, which the queue callbacks advance.
		url += "&startChapID=" + currentChapter;
		request = new FeeTask(url);
		request.addCallback(new DownloadCallback() {

			@Override
			public void update(CallbackTask task, boolean success, Object data) {
				if(success){
					String json = (String)data;
					if(!StringUtil.isEmpty(json)){
						try {
							ChapPackDownloadInfo chapPackDownloadInfo = JSON.parseObject(json, ChapPackDownloadInfo.class);
							// Only a success reply with code 0 and a non-empty chapter list
							// continues; every other outcome, including a parse exception, clears
							// the cached book download and finishes.
							if(chapPackDownloadInfo != null && chapPackDownloadInfo.code == 0 &&
									(chapPackDownloadInfo != null
											&& chapPackDownloadInfo.downloadInfos != null
											&& chapPackDownloadInfo.downloadInfos.chapDownInfoList != null
											&& !chapPackDownloadInfo.downloadInfos.chapDownInfoList.isEmpty())){
								reachedEnd = chapPackDownloadInfo.downloadInfos.end;
								downloadChapters(chapPackDownloadInfo.downloadInfos.chapDownInfoList, chapPackDownloadInfo.downloadInfos.bookId);

							} else {
								clearCachedBook();
								finish();
							}
						} catch (Exception e) {
							clearCachedBook();
							e.printStackTrace();
							finish();
						}
					} else {
						clearCachedBook();
						finish();
					}
				} else {
					clearCachedBook();
					finish();
				}
			}
		});
		request.execute();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void pause() {
		// currentChapter is kept, so resume, which calls execute, continues from the same chapter.
		super.pause();
		if(request != null) {
			request.cancel();
		}

		if(taskQueue != null) {
			taskQueue.cancel();
		}
	}

	@Override
	public void resume() {
		super.resume();
		execute();
	}

	@Override
	public int getBookId() {
		return feeInfo.bookId;
	}

	@Override
	public String getTaskKey() {
		// The key combines book id and type, so different download types for one book get distinct
		// keys.
		return TAG + feeInfo.bookId + "_" + downloadType;
	}

}
