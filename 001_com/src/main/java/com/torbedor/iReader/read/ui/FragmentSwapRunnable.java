/*
 * Closes the current reader fragment if there is one and installs a new BookBrowserFragment that
 * is not started yet. It records the old file as pending and passes the stored response body to
 * the web downloader. The new fragment starts only when the activity receives message 123 for this
 * book's directory.
 */
package com.torbedor.iReader.read.ui;

import app.charge.JsActionHandler;

/**
 * 重新创建阅读 fragment 并发送下载命令
 */
class FragmentSwapRunnable implements Runnable {

    private final ChapterLoadRunnable loadRunnable;

    FragmentSwapRunnable(ChapterLoadRunnable runnable) {
        loadRunnable = runnable;
    }

    @Override
    public void run() {

        if (Activity_BookBrowser_TXT.getBookBrowserFragment(loadRunnable.infoListener.activity) != null) {
            loadRunnable.infoListener.activity.getCoverFragmentManager().finishFragment(Activity_BookBrowser_TXT.getBookBrowserFragment(loadRunnable.infoListener.activity), false);
        }

        Activity_BookBrowser_TXT.setBookBrowserFragment(loadRunnable.infoListener.activity, new BookBrowserFragment());
        // The old path is recorded before the download order, so message 123 finds it and deletes
        // the file.
        Activity_BookBrowser_TXT.setPendingFilePath(loadRunnable.infoListener.activity, loadRunnable.infoListener.filePath);

        JsActionHandler.webDownloader.handleDownloadOrderFull(loadRunnable.jsonObject, false, true);
    }
}
