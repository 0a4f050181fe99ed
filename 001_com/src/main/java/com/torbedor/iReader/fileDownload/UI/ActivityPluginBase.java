/*
 * Base activity for download lists: it inflates a list layout, reads the "downloads" path array
 * from the launching intent, and hands download progress and item taps to subclasses. Messages
 * with code 99999 carry a DownloadTask, which is passed to the abstract onDownloadUpdated. A
 * tapped task opens one of two single-entry dialogs, cancel or delete/uninstall. Their choices
 * call the hooks onCancelTask and onDeleteTask, which are empty here. Closing goes through finish,
 * which adds a slide-right transition.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import download.list.DownloadListLoader;
import download.list.DownloadTask;

public abstract class ActivityPluginBase extends ActivityBase {
    public ListView pluginList;
    public float displayDensity;
    /**
     * Filled from the intent's "downloads" string array in initViews; it stays null when the
     * intent lacks that extra.
     */
    public String[] downloadPaths; // 下载文件的列表
    public DownloadListLoader themeDownloader;

    public View skinContainer; // 皮肤或字体本身的Layout
    /**
     * Goes through the overridden finish, so the slide-out transition also runs when this listener
     * closes the screen.
     */
    public View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Called from onCreate right after super.onCreate, so the layout and views set here exist
     * before any subclass code in its own onCreate runs.
     */
    public void initViews() {
        setContentView(R.layout.plugin_list_manager);
        skinContainer = findViewById(R.id.themell_skin_and_font);
        displayDensity = DeviceInfor.displayDensity(getApplicationContext());
        Intent it = getIntent();
        if (it != null) {
            downloadPaths = it.getStringArrayExtra("downloads");
        }
        initListView();
    }

    /**
     * 初始化ListView
     */
    public void initListView() {
        pluginList = (ListView) findViewById(R.id.plugin_main_list);

    }

    /**
     * Consumes only message code 99999, whose obj must be a DownloadTask; a null obj is still
     * reported as handled. Every other code goes to ActivityBase.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handleSuccess;
        switch (msg.what) {
            case 99999:
                if (msg.obj != null) {
                    onDownloadUpdated((DownloadTask) msg.obj);
                }
                handleSuccess = true;
                break;
            default:
                handleSuccess = false;
                break;
        }

        // Returns true for a consumed message, otherwise whatever ActivityBase returns.
        return handleSuccess ? handleSuccess : super
                .handleMessage(msg);
    }

    /**
     * 点击Item监听
     *
     * @param task
     */
    public void onTaskClicked(DownloadTask task) {
        // A null task is ignored; a progress status of exactly 4 gets the delete/uninstall dialog
        // and every other status gets the cancel dialog.
        if (task == null) {
            return;
        }
        if (task.progress.status != 4) {
            showCancelDialog(task);
        } else {
            showActionDialog(task);
        }
    }

    /**
     * Empty hook; subclasses override it to act when the cancel entry is chosen.
     */
    public void onCancelTask(DownloadTask task) {
    }

    /**
     * 下载进度监听
     *
     * @param downloadTask
     */
    public abstract void onDownloadUpdated(DownloadTask downloadTask);

    /**
     * Empty hook, called when the entry keyed 5 in the action dialog is chosen.
     */
    public void onDeleteTask(DownloadTask task) {
    }

    /**
     * Applies the right-slide animation after finishing, so every exit path, including
     * closeListener, uses it.
     */
    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /**
     * The helper is stored in the inherited mListDialogHelper field, and the click listener reads
     * that field at click time, so it uses whichever helper was built last.
     */
    private void showCancelDialog(final DownloadTask task) {
        ArrayMap<Integer, String> item = new ArrayMap<>();
        item.put(6, APP.getString(R.string.cancel_download));
        mListDialogHelper = new ListDialogHelper(this, item);
        OnZYItemClickListener opListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog,
                                    AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                mListDialogHelper.updateView(arg2);
                // Only an id of 6, the key of the single entry put above, triggers onCancelTask.
                if ((int) arg3 == 6) {
                    onCancelTask(task);
                }
            }
        };
        ZYDialog mZYDialog = mListDialogHelper.buildDialog(this,
                opListener);
        mZYDialog.show();
    }

    private void showActionDialog(final DownloadTask task) {
        ArrayMap<Integer, String> item = new ArrayMap<>();
        // Task type 6 labels the entry as file deletion and type 17 as plugin uninstall; any other
        // type leaves the map empty, so the dialog has no entries.
        switch (task.type) {
            case 6:
                item.put(5, APP.getString(R.string.market_delete_file));
                break;
            case 17:
                item.put(5, APP.getString(R.string.plugin_uninstall));
                break;
        }
        mListDialogHelper = new ListDialogHelper(this, item);
        OnZYItemClickListener opListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog,
                                    AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                mListDialogHelper.updateView(arg2);
                // Both labels share key 5, so either one leads to onDeleteTask.
                if ((int) arg3 == 5) {
                    onDeleteTask(task);
                }
            }
        };
        ZYDialog mZYDialog = mListDialogHelper.buildDialog(this,
                opListener);
        mZYDialog.show();
    }

    public void setToolbarTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void assembleToolbar() {
        // Only reapplies the toolbar theme; ActivitySkin overrides this with a version that sets a
        // title instead.
        mToolbar.onThemeChanged(true);
    }
}
