/*
 * Shows downloadable reader skins in a grid and opens a detail page for the tapped skin. On
 * creation it first fills the grid from locally recorded file tasks whose applyVersion passes a
 * numeric threshold. It then requests the remote theme list. Both results go through
 * processSkinList, which puts a built-in default entry first and fills in missing categories. If
 * the skin name stored in the reader config matches no entry, the theme mode is reset and
 * downloadCallback writes the default skin title back to the config.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ThemeListRecyclerAdapter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import reader.callback.TaskCallback;
import download.list.DownloadListLoader;
import download.list.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySkin extends ActivityPluginBase {

    public static final String SKIN_POS_KEY = "skin_pos";
    /**
     * Used both to build the built-in first list entry and as the skin name written back to the
     * config after a reset.
     */
    public final String defaultSkinTitle = APP.getString(R.string.theme_default_title);
    /**
     * Rebuilt from scratch on each processSkinList call; the adapter receives a separate list
     * holding the same task objects.
     */
    public ArrayList<DownloadTask> skinList = new ArrayList<>();
    public RecyclerView recyclerView;
    public ThemeListRecyclerAdapter adapter;

    /**
     * Set when an item is opened and cleared only in onCustomMultiWindowChanged; while set, it
     * receives download updates through onDownloadUpdated.
     */
    public ThemeDetailFragment detailFragment;

    /**
     * Fallback preview images, used only for grid position 0 when that task has no preview data.
     */
    public final String previewImageUrl1 = "http://img.bookcdn.example/group6/M00/4A/40/CmQUOFmc9RyEY_S2AAAAACnPXQw752295297.jpg?v=_MDIQKNc&t=CmQUOFmc9Rw.";
    public final String previewImageUrl2 = "http://img.bookcdn.example/group6/M00/11/F2/CmRaIVmc9VGERaaIAAAAAPIPU0s019048260.jpg?v=MzWqlIte&t=CmRaIVmc9VE.";
    public final String previewImageUrl3 = "http://img.bookcdn.example/group6/M00/BE/58/CmQUNlonXZ2EOM3rAAAAADY60y8964647828.jpg?v=WeMyM-6d&t=CmQUNlonXZ0.";
    /**
     * Threshold compared against each local task's applyVersion in getLargeFileProperties; it must
     * stay a string that BigDecimal can parse.
     */
    public final String minFileSize = "\u0031\u002e\u0036\u0030\u0030\u0030\u0030\u0030\u0030\u0033\u0045\u0037";

    /**
     * setContentView replaces the layout chosen by the base initViews, so initRecycler must come
     * after it to find recycler_list. The local list is shown synchronously before the network
     * request, so the grid is filled while the remote list loads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_theme_list);
        initRecycler();
        showOrLoadList(true, processSkinList(getLargeFileProperties()));
        requestThemeList();
    }

    /**
     * Returns null when the manager has no tasks, otherwise a possibly empty list of the tasks
     * whose applyVersion is numerically at least minFileSize; null tasks and null versions are
     * skipped.
     */
    private ArrayList<DownloadTask> getLargeFileProperties() {
        ArrayList<DownloadTask> properties = FileDownloadManager.getInstance().getFilePropertys(2);
        if (properties == null || properties.size() == 0) {
            return null;
        }
        ArrayList<DownloadTask> temp = new ArrayList<>();
        BigDecimal size = new BigDecimal(minFileSize);
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i) != null && properties.get(i).applyVersion != null) {
                // BigDecimal.compareTo compares by value, so "2.0" and "2" rank equally; a
                // non-numeric applyVersion makes the constructor throw NumberFormatException.
                if (new BigDecimal(properties.get(i).applyVersion).compareTo(size) >= 0) {
                    temp.add(properties.get(i));
                }
            }
        }
        return temp;
    }

    private void initRecycler() {
        recyclerView = findViewById(R.id.recycler_list);
        adapter = new ThemeListRecyclerAdapter(this);
        // Tablets get three columns, other devices two.
        int spanCount = DeviceInfor.isTabletDevice() ? 3 : 2;
        GridLayoutManager manager = new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false);
        adapter.setListener(itemClickListener);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Passed to ThemeManager when processSkinList resets the theme; only onSuccess acts, setting
     * the config's reader skin to defaultSkinTitle.
     */
    public TaskCallback downloadCallback = new TaskCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess() {
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(defaultSkinTitle);
        }

        @Override
        public void onError() {

        }
    };

    @Override
    public void onDownloadUpdated(DownloadTask downloadTask) {
        if (detailFragment != null) {
            detailFragment.onThemeUpdated(downloadTask);
        }
    }

    /*                     网络请求区域                   */

    private void requestThemeList() {
        // Cancelling the progress dialog cancels the list loader, if one has been created.
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                if (themeDownloader != null) {
                    themeDownloader.cancel();
                }
            }
        }, null);

        themeDownloader = new DownloadListLoader(loadListener);
        // The result of this request arrives in loadListener.
        themeDownloader.loadUrl(URL.URL_THEME, 2);
    }

    public DownloadListLoader.LoadFinishListener loadListener = new DownloadListLoader.LoadFinishListener() {

        @Override
        public void onLoadFinish(int status, final ArrayList<DownloadTask> branches) {
            // Status 0 shows the network error toast and closes the dialog. Status 5 shows a
            // toast, replaces the grid with the default entry plus the remote list, and closes the
            // dialog. Any other status changes nothing, so the dialog stays open.
            switch (status) {
                case 0:
                    APP.showToast(R.string.network_general_error);
                    APP.hideProgressDialog();
                    break;
                case 5:
                    APP.showToast(R.string.theme_list_over);
                    // Passed with local false, so the adapter update is posted to the UI thread.
                    showOrLoadList(false, processSkinList(branches));
                    APP.hideProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replaces all adapter items and redraws the whole grid.
     */
    private void updateAdapterData(ArrayList<DownloadTask> list) {
        adapter.setItems(list);
        adapter.notifyDataSetChanged();
    }

    public ThemeListRecyclerAdapter.OnItemClickListener2 itemClickListener = new ThemeListRecyclerAdapter.OnItemClickListener2() {
        @Override
        public void onItemClick(View viewroot, int pos, DownloadTask mData) {
            // Detail pages are refused in multi-window mode, matching onCustomMultiWindowChanged,
            // which closes an open one when that mode starts.
            if (APP.isInMultiWindowMode) {
                APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
                return;
            }
            Bundle bundle = new Bundle();
            ArrayList<String> list = parsePreviewUrls(mData.previewImg, pos);
            bundle.putString("title", mData.name);
            bundle.putStringArrayList("url", list);
            // filePath is added only when the task has progress data.
            if (mData.progress != null) {
                bundle.putString("filePath", mData.progress.filePath);
            }

            // Keeping this reference lets onDownloadUpdated and onCustomMultiWindowChanged reach
            // the fragment later.
            detailFragment = ThemeDetailFragment.newInstanceWithArgs(bundle);
            getCoverFragmentManager().startFragment(detailFragment);

            // The click event records the page and the tapped theme name.
            ArrayMap<String, String> cv = new ArrayMap<>();
            cv.put("page_type", "theme_setting");
            cv.put("page_name", "主题设置");
            cv.put("cli_res_type", "theme");
            cv.put("cli_res_name", mData.name);
            BEvent.clickEvent(cv, true, null);
        }
    };

    /**
     * previewImg is read as a JSON array whose elements each become one URL through optString; a
     * two-element array gives a list of two. A malformed string logs an error and yields an empty
     * list. An empty previewImg yields the three fallback URLs at position 0 and null at any other
     * position.
     */
    private ArrayList<String> parsePreviewUrls(String previewImg, int pos) {
        if (TextUtils.isEmpty(previewImg)) {
            if (pos == 0) {
                ArrayList<String> imgList = new ArrayList<String>();
                imgList.add(previewImageUrl1);
                imgList.add(previewImageUrl2);
                imgList.add(previewImageUrl3);
                return imgList;
            }
        } else {
            ArrayList<String> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(previewImg);
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    list.add(array.optString(i));
                }
            } catch (
                    JSONException e) {
                LOG.e("previewImg json exception");
            }
            return list;
        }
        return null;
    }

    /**
     * With local true the adapter is updated on the calling thread, as in onCreate; otherwise the
     * update is posted with runOnUiThread, so it reaches the adapter on the UI thread whichever
     * thread called.
     */
    private void showOrLoadList(final boolean local, final ArrayList<DownloadTask> list) {
        if (local) {
            updateAdapterData(list);
        } else {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    updateAdapterData(list);
                }
            };
            runOnUiThread(runnable);
        }
    }

    private ArrayList<DownloadTask> processSkinList(ArrayList<DownloadTask> list) {
        // Clearing first keeps the local pass and the later remote pass from stacking entries.
        skinList.clear();

        // The built-in default entry is always at index 0, so the returned list is never empty.
        skinList.add(0, new DownloadTask(2, null,
                2304, null, null, defaultSkinTitle, "", "1.0", null, null, 0.0, defaultSkinTitle, false, null, APP.getString(R.string.theme_default_category), null));
        if (list != null && list.size() > 0) {
            skinList.addAll(list);
        }

        ArrayList<DownloadTask> temp = new ArrayList<>();
        boolean hasLocalSkin = false;
        for (int i = 0, size = skinList.size(); i < size; i++) {
            DownloadTask task = skinList.get(i);
            // Tasks without a category get the "other" category string; this changes the task
            // objects themselves, not copies.
            if (TextUtils.isEmpty(task.category)) {
                task.category = APP.getString(R.string.theme_other_category);
            }
            temp.add(task);
            // Exact name match against the skin saved in the general config.
            if (!TextUtils.isEmpty(task.name) && task.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                hasLocalSkin = true;
            }
        }
        // Runs on every call, including the local pass in onCreate, so a stored skin missing from
        // the local list triggers a reset before the remote list arrives.
        if (!hasLocalSkin) {
            //皮肤已经被删除，需要重置默认皮肤
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Resets to theme mode 0; downloadCallback's onSuccess then writes
                    // defaultSkinTitle to the config.
                    ThemeManager.getInstance().setThemeMode(0, null, downloadCallback);
                }
            });
        }
        return temp;
    }

    @Override
    public void assembleToolbar() {
        // Replaces the base version, which only reapplied the toolbar theme, with a fixed title.
        mToolbar.setTitle(APP.getString(R.string.theme_title));
    }

    /**
     * When multi-window mode turns on, an open detail fragment is closed with a toast and the
     * reference is dropped; turning the mode off changes nothing here.
     */
    @Override
    public void onCustomMultiWindowChanged(boolean newModeState) {
        super.onCustomMultiWindowChanged(newModeState);
        if (newModeState && detailFragment != null) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            getCoverFragmentManager().finishFragmentWithAnimation(detailFragment);
            detailFragment = null;
        }
    }

    /**
     * Code 910035 redraws the grid and 910036 shows a network error toast; other codes go to
     * ActivityPluginBase, which forwards code 99999 to onDownloadUpdated.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handleSuccess = false;
        switch (msg.what) {
            case 910035:
                adapter.notifyDataSetChanged();
                handleSuccess = true;
                break;
            case 910036:
                APP.showToast(R.string.download_net_error_tips);
                handleSuccess = true;
                break;
        }
        return handleSuccess ? handleSuccess : super
                .handleMessage(msg);
    }
}
