/*
 * Download task for a book file, keyed throughout by mDownloadInfo.filePath, that keeps the book's
 * database record and the app's message loop in step with the download. Each lifecycle hook looks
 * the book up by that path and returns early when the book is not in the database. Finishing,
 * pausing and error handling all post resumeNextTask from the serial task manager to the main
 * thread, so queued downloads keep moving one after another.
 */
package read.file;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Book.BookItem;

import account.AccountTaskBase;

import app.bookshelf2.BookShelfManager;
import app.valvivio.ConfigManager;
import app.download.DownloadTask;

public final class ValviVioDownloadTask extends DownloadTask {

    public boolean notifyOnFinish = false;

    public ValviVioDownloadTask(boolean notifyOnFinish){
        super();
        this.notifyOnFinish = notifyOnFinish;
        // 4 * 1024 = 4096 bytes per receive buffer.
        setRecvBufSize(4 * 1024);
    }

    /**
     * Sends message 121 with the download info only when the book is in the database; reached on
     * every progress notification.
     */
    private void sendOpenMessage(){
        BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePath);
        if(book == null){
            return;
        }
        Message msg = new Message();
        msg.what = 121;
        Bundle b = new Bundle();
        b.putSerializable("downloadInfo", mDownloadInfo);
        b.putInt("fromValviVio", 1);
        msg.setData(b);
        APP.sendMessage(msg);
    }

    @Override
    public void cancel() {
        this.pause();
    }

    /**
     * Pausing first stops the transfer and queues the next serial task; messages 124 and 120 are
     * then sent before the base class handles the error.
     */
    @Override
    public void notifyError() {
        this.pause();
        APP.sendMessage(124, this.mDownloadInfo.filePath);
        APP.sendMessage(120, this.mDownloadInfo.filePath);
        super.notifyError();
    }


    @Override
    public void onDownloadBegin() {
        BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePath);
        if(book == null){
            return;
        }
        book.mDownTotalSize = this.mDownloadInfo.totalSize;
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void notifyFinish() {
        // Status is set and the task dropped from the serial queue before the database lookup, so
        // both happen even when the book is missing.
        this.mDownloadInfo.status = 4;
        ConfigManager.getInstance().getSerialTaskManager().removeTask(this.mDownloadInfo.filePath);

        BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePath);
        if(book == null){
            // With no book record, listeners are not told and the next serial task is not resumed
            // from here.
            APP.sendMessage(120, this.mDownloadInfo.filePath);
            return;
        }

        // mDownStatus 0 is the value ValviVioUtils.tryOpenLocalBook treats as not needing a
        // restarted download.
        book.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(book);
        BookShelfManager.getInstance().updateBook(book);

        if (listeners != null) {
            for (DownloadListener listener : listeners) {
                listener.onFinish();
            }
        }

        APP.sendMessage(122, this.mDownloadInfo.filePath);

        if (notifyOnFinish) {
            APP.sendMessage(123, this.mDownloadInfo.filePath);
        }

        // Posted to the main thread so the next task starts after this callback returns.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().getSerialTaskManager().resumeNextTask();
            }
        });
    }

    @Override
    public void notifyProgress() {
        super.notifyProgress();
        this.sendOpenMessage();

    }

    @Override
    public void pause() {
        super.pause();
        // cancel and notifyError both come through here, so each of them also moves the serial
        // queue on.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ConfigManager.getInstance().getSerialTaskManager().resumeNextTask();
            }
        });
    }

    @Override
    public void start() {
        super.start();
        AccountTaskBase.onLoginSucceeded();
        // Sends an immediate progress notification, which also sends the open message when the
        // book record exists.
        notifyProgress();
    }
}
