package com.torbedor.iReader.plugin;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import callback.CallbackTask;
import callback.DownloadCallback;

import tts2.TtsManager;

import app.valvivio.ChapDownloadTask;

public class TtsChapterDownloadCallback implements DownloadCallback {
    public final TtsChapterFeeListener feeListener;
    public final ChapDownloadTask chapterTask;

    public TtsChapterDownloadCallback(TtsChapterFeeListener feeListener, ChapDownloadTask chapterTask) {
        this.feeListener = feeListener;
        this.chapterTask = chapterTask;
    }

    @Override
    public void update(CallbackTask task, boolean isSucc, Object msg) {
        // Runs when the download started by the outer listener finishes. On success, the file is
        // opened with that listener's book id and fragment.
        if (isSucc) {
            TtsManager.createBookAndOpen(chapterTask.getFilePath(), feeListener.bookId, feeListener.fragment);
        } else {
            // Failure handling matches onFeeError: dismiss the progress dialog and show the TTS
            // failure toast.
            APP.hideProgressDialog();
            PluginRely.showToast(APP.getString(R.string.str_tts_failed));
        }
    }
}
