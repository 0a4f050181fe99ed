package com.torbedor.iReader.plugin;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import tts2.TtsManager;

import fee.FeeListener;

import app.valvivio.ChapDownloadTask;
import app.valvivio.ConfigManager;

public class PluginRely$28 implements FeeListener {
    public final int val$bookType;
    public final BaseFragment val$fragment;

    public PluginRely$28(int i, BaseFragment baseFragment) {
        val$bookType = i;
        val$fragment = baseFragment;
    }

    @Override
    public void onFeeSuccess(ChapDownloadTask task) {
        // An already present file is opened directly, with no download.
        if (FILE.isExist(task.getFilePath())) {
            TtsManager.createBookAndOpen(task.getFilePath(), val$bookType, val$fragment);
            return;
        }
        // Otherwise the chapter is downloaded first; the callback opens it or reports failure.
        task.setCallback(new PluginRely$28$1( this, task));
        ConfigManager.getInstance().startTask(task);
    }

    @Override
    public void onFeeError() {
        // Hides the progress dialog and shows the same failure toast as a failed download.
        APP.hideProgressDialog();
        PluginRely.showToast(APP.getString(R.string.str_tts_failed));
    }
}
