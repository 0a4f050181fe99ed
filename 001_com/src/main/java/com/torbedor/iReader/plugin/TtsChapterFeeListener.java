/*
 * Opens a chapter for text-to-speech once its fee step succeeds. If the chapter file already
 * exists, it opens it directly. Otherwise it attaches a TtsChapterDownloadCallback, which opens
 * the file after download with this listener's book id and fragment. On an error, it hides the
 * progress dialog and shows a failure toast.
 */
package com.torbedor.iReader.plugin;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import tts2.TtsManager;

import fee.FeeListener;

import app.valvivio.ChapDownloadTask;
import app.valvivio.ConfigManager;

public class TtsChapterFeeListener implements FeeListener {
    public final int bookId;
    public final BaseFragment fragment;

    public TtsChapterFeeListener(int bookId, BaseFragment fragment) {
        this.bookId = bookId;
        this.fragment = fragment;
    }

    @Override
    public void onFeeSuccess(ChapDownloadTask task) {
        if (FILE.isExist(task.getFilePath())) {
            TtsManager.createBookAndOpen(task.getFilePath(), bookId, fragment);
            return;
        }
        // The callback must be set before startTask so the finished download reaches it.
        task.setCallback(new TtsChapterDownloadCallback( this, task));
        ConfigManager.getInstance().startTask(task);
    }

    @Override
    public void onFeeError() {
        APP.hideProgressDialog();
        PluginRely.showToast(APP.getString(R.string.str_tts_failed));
    }
}
