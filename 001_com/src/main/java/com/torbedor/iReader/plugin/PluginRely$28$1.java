package com.torbedor.iReader.plugin;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import callback.CallbackTask;
import callback.DownloadCallback;

import tts2.TtsManager;

import app.valvivio.ChapDownloadTask;

public class PluginRely$28$1 implements DownloadCallback {
    public final PluginRely$28 this$0;
    public final ChapDownloadTask val$task;

    public PluginRely$28$1(PluginRely$28 this$0, ChapDownloadTask task) {
        this.this$0 = this$0;
        val$task = task;
    }

    @Override
    public void update(CallbackTask task, boolean isSucc, Object msg) {
        // Runs when the download started by the outer listener finishes. On success, the file is
        // opened with that listener's book type and fragment.
        if (isSucc) {
            TtsManager.createBookAndOpen(val$task.getFilePath(), this$0.val$bookType, this$0.val$fragment);
        } else {
            // Failure handling matches onFeeError: dismiss the progress dialog and show the TTS
            // failure toast.
            APP.hideProgressDialog();
            PluginRely.showToast(APP.getString(R.string.str_tts_failed));
        }
    }
}
