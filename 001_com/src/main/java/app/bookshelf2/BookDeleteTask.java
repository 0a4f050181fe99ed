/*
 * Deletes shelf books on a background thread, either one given book or every flagged item in the
 * manager's current list, and reports progress to a UI Handler through empty messages. For each
 * book, deleteBook looks up the database record, releases it from BookManager, removes its cache,
 * cover, chapter list and content files, deletes the record, clears its selection in
 * BookShelfManager and posts message 204. A batch runs inside one database transaction and ends by
 * reporting and recording the collected ids as one comma-joined string.
 */
package app.bookshelf2;

import android.graphics.Bitmap;
import android.os.Handler;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

import app.bookshelf.BookShelfItem;
import app.db.TmpBookPrefs;
import app.download.DownloadInfo2;
import app.reader.ReadCoverHelper;
import app.reader.notes.BookSession;
import app.valvivio.ConfigManager;
import app.util.BitmapUtil;
import book.BookManager;
import bookdelete.DeletedBooksRecorder;
import bookdelete.DeletedBooksReporter;
import drm.path.DrmPaths;
import read.file.ValviVioUtils;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookDeleteTask extends Thread {

	public Handler handler;
	public BookShelfItem pendingBook;
	public boolean useExpanded;
	/**
	 * Read by the batch loop before each item; books already deleted stay deleted, and the
	 * transaction still commits them.
	 */
	public volatile boolean cancelled = false;

	public BookDeleteTask(Handler handler) {
		this.handler = handler;
	}

	private void deleteBook(BookShelfItem info, StringBuffer bookIds) {
		if (info == null) {
			return;
		}

		final Long cacheId = info.cacheId;
		// Drops any 204 message still queued, so a batch leaves at most the latest one pending
		// instead of one per book.
		handler.removeMessages(204);
		BookItem book = DBAdapter.getInstance().queryBook(cacheId);
		// With no record, only the selection flag is cleared: nothing on disk is touched and no id
		// is collected.
		if (book == null) {
			BookShelfManager.getInstance().deselectBook(useExpanded, info);
			return;
		}

		String bookFile = null;
		if (bookIds != null) {
			// The id is collected before the path check, so an entry whose path is "Net_Book_Path"
			// is still reported even though the method returns below without deleting its files or
			// record.
			bookIds.append(book.mBookID + ",");
		}

		final String oldFile = book.mFile;
		bookFile = oldFile;
		final int localType = book.mType;
		// For serialized EPUB books, BookSession.recoverBookId runs on the record before it is
		// released and cleaned up.
		if (localType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
			BookSession.recoverBookId(book);
		}

		BookManager.getInstance().releaseBook(bookFile);

		if (oldFile.equals("Net_Book_Path")) {
			return;
		} else {
			FILE.deleteFileSafe(PATH.getBookCachePathName(bookFile) + ".cache");
			if (book.mDownStatus != 0) {
				BookManager.getInstance().cancelDownload(book.mFile);
			}

			FILE.deleteFileSafe(ReadCoverHelper.getCoverPath(ReadCoverHelper.buildCoverKey(book.mBookID, book.mID)));
			FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));
			FILE.deleteFileSafe(book.mCoverPath);
			final Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(book.mCoverPath);
			if (!BitmapUtil.isRecycledOrNull(bitmap)) {
				bitmap.recycle();
			}

			// Serialized EPUB content lives in a per-book directory, so its download task and
			// chapter pack are cancelled before the directory is removed. Other types delete the
			// single book file (skipped when isZeroType holds for the id), its tmp download file
			// and the two DrmPaths files.
			if (book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
				ConfigManager.getInstance().getDownloadManager().removeTask(book.mFile);
				ValviVioUtils.cancelChapPack(book.mBookID);
				String soPath = PATH.getValviVioBookDir(book.mBookID);
				FILE.deleteDirectorySafe(new File(soPath));
			} else {
				if (!ReadCoverHelper.isZeroType(book.mBookID)) {
					FILE.deleteFileSafe(bookFile);
				}

				FILE.deleteFileSafe(DownloadInfo2.toTmpPath(bookFile));
				FILE.deleteFileSafe(DrmPaths.getZyesnPath(book.mBookID));
				FILE.deleteFileSafe(DrmPaths.getNextFilePath(book.mBookID));
			}

			// A failed record delete is printed and skipped, so the shelf selection and message
			// updates below still run.
			try {
				DBAdapter.getInstance().deleteBook(book.mID);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			BookShelfManager.getInstance().deselectBook(useExpanded, info);
			TmpBookPrefs.getInstance().removeValue(String.valueOf(book.mBookID));
			handler.sendEmptyMessage(204);
		}
	}

	/**
	 * Calls start(), so it works once per instance; a second call throws
	 * IllegalThreadStateException. A null info makes run take the batch path.
	 */
	public void startDelete(BookShelfItem info, boolean useExpanded) {
		pendingBook = info;
		this.useExpanded = useExpanded;
		cancelled = false;
		start();
	}

	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		super.run();
		// 201 is sent before any work and 202 at the end of both paths, even when nothing was
		// selected.
		handler.sendEmptyMessage(201);
		if (pendingBook != null) {
			deleteBook(pendingBook, null);
		} else {
			// Only items with isUpdated set are deleted; a group item deletes each of its child
			// books rather than itself.
			CopyOnWriteArrayList<BookShelfItem> selectedBooks = BookShelfManager.getInstance().getCurrentList(useExpanded);
			if (selectedBooks != null && selectedBooks.size() > 0) {
				StringBuffer bookIds = new StringBuffer();
				// Holding the DBAdapter monitor makes getSelectedMap, which syncs on the same
				// object, wait until the batch finishes.
				synchronized (DBAdapter.getInstance()) {
					DBAdapter.getInstance().beginTransaction();
					try {
					int size = selectedBooks.size();
					for (int i = 0; i < size; i++) {
						if (cancelled) {
							break;
						}

						BookShelfItem book = selectedBooks.get(i);
						if (book.isUpdated) {
							if (book.isSpecial() && book.childBooks != null) {
								for (BookShelfItem childBook : book.childBooks) {
									deleteBook(childBook, bookIds);
								}
							} else {
								deleteBook(book, bookIds);
							}
						}
					}

					// Marked successful even after a cancel, so the records deleted before the
					// break are committed.
					DBAdapter.getInstance().setTransactionSuccessful();
					} finally {
						DBAdapter.getInstance().endTransaction();
					}
					DBAdapter.getInstance().clearFolderNull();
				}

				if (bookIds.length() > 0) {
					// Each id was appended with a trailing comma; for example "12,34," becomes
					// "12,34" before it is reported and recorded.
					bookIds.deleteCharAt(bookIds.lastIndexOf(","));
					DeletedBooksReporter.getInstance().report(bookIds.toString());
					DeletedBooksRecorder.getInstance().record(bookIds.toString());
				}
			}
		}

		handler.sendEmptyMessage(202);
	}
}
