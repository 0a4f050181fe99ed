/*
 * Lists download tasks in an expandable list split into a downloading group and a downloaded
 * group, and lets the user pause, resume, cancel, delete, install or open them. onCreate builds
 * the adapter and fills it once from FileDownloadManager; progress callbacks and onResume then
 * refresh only the rows on screen. DownloadGroupAdapter owns the groups and keeps each task in one
 * group at most, matched by file path, by removing it before every insert. When a visible row's
 * task reaches status 4 it is moved into the downloaded group, and updateEmptyView recomputes
 * which groups to expand or whether to show the empty placeholder. DownloadItemHolder binds one
 * row and routes its clicks back to the manager and the package helpers.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;

import download.list.DownloadTask;
import app.download.DownloadInfo2;
import app.util.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ActivityDownload extends ActivityPluginBase {
    /**
     * Created in onCreate; every grouping call below assumes it exists.
     */
    public DownloadGroupAdapter adapter;
    public ExpandableListView listView;

    @Override
    public void assembleToolbar() {
        setToolbarTitle(getString(R.string.market_manage));
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        super.finish();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list view and adapter must be in place before loading, because loading ends with
        // updateEmptyView, which expands groups on listView.
        setContentView(R.layout.plugin_list_apk_download_manager);
        initListView();
        listView = (ExpandableListView) findViewById(R.id.apkList);
        adapter = new DownloadGroupAdapter();
        listView.setAdapter(adapter);
        loadDownloadTasks();
    }

    @Override
    public void onResume() {
        // Rows may have changed while the screen was hidden, so the visible rows re-read their
        // task state.
        super.onResume();
        refreshItems();
    }

    private void loadDownloadTasks() {
        // A null result is treated as no tasks, which leads to the empty placeholder.
        ArrayList<DownloadTask> info = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys(6);
        int count = info == null ? 0 : info.size();
        for (int i = 0; i < count; i++) {
            DownloadTask item = info.get(i);
            // Status 4 goes to the downloaded group; any other status, including unknown ones,
            // goes to the downloading group.
            switch (item.progress.status) {
                case 4: {
                    adapter.addToGroup(DownloadGroup.STATUS_DOWNLOADED, getString(R.string.download_text_downloaded), item);
                    break;
                }
                default: {
                    adapter.addToGroup(DownloadGroup.STATUS_DOWNLOADING, getString(R.string.download_text_downloading), item);
                    break;
                }
            }
        }
        // Expansion and placeholder are settled once after all tasks are added instead of once per
        // task.
        updateEmptyView();
    }

    private void addTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        // Only the status-4 path refreshes the empty view here.
        switch (task.progress.status) {
            case 4: {
                adapter.addToGroup(DownloadGroup.STATUS_DOWNLOADED, getString(R.string.download_text_downloaded), task);
                updateEmptyView();//更新一次EmptyView
                break;
            }
            default: {
                adapter.addToGroup(DownloadGroup.STATUS_DOWNLOADING, getString(R.string.download_text_downloading), task);
                break;
            }
        }
    }

    private void updateEmptyView() {
        // A missing group gives index -1; getChildrenCount swallows the index error and returns 0,
        // and a group is expanded only when its count is non-zero, so -1 never reaches
        // expandGroup. Example: two downloading tasks and no downloaded group give counts 2 and 0,
        // so only index 0 expands.
        int donwloadedPosition = adapter.findGroupIndex(DownloadGroup.STATUS_DOWNLOADED);
        int downloadingPosition = adapter.findGroupIndex(DownloadGroup.STATUS_DOWNLOADING);
        int downloading_count = adapter.getChildrenCount(downloadingPosition);
        int downloaded_count = adapter.getChildrenCount(donwloadedPosition);
        if (downloading_count != 0 && downloaded_count != 0) {
            listView.expandGroup(downloadingPosition);
            listView.expandGroup(donwloadedPosition);
        } else if (downloading_count != 0 && downloaded_count == 0) {
            listView.expandGroup(downloadingPosition);
        } else if (downloading_count == 0 && downloaded_count != 0) {
            listView.expandGroup(donwloadedPosition);
        }
        // With both counts at zero the placeholder replaces the list; otherwise the list is shown
        // and redrawn.
        if (downloaded_count == 0 && downloading_count == 0) {
            findViewById(R.id.download_task_is_none).setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.download_task_is_none).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshItems() {
        // Only rows currently attached are scanned; group headers carry no tag and are skipped.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = listView.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                DownloadItemHolder holder = (DownloadItemHolder) v.getTag();
                DownloadItemHolder.refreshStatus(holder);
            }
        }
    }

    @Override
    public void onCancelTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        int status = task.progress.status;
        // Only statuses 0 to 3 can be cancelled; a finished task (status 4) is left alone here.
        if (status == 0 || status == 1 || status == 2 || status == 3) {
            FileDownloadManager.getInstance().cancel(task.getSavePath(), true);
            // Takes the task out of its group by file path and drops any group left empty before
            // the view is refreshed.
            adapter.removeEmptyGroups(task);
            ArrayMap<String, String> eventParamsCancel = new ArrayMap<String, String>();
            eventParamsCancel.put("app_name", task.name);
            eventParamsCancel.put("pos", "下载管理/游戏中心");
            BEvent.event("cancel_down", eventParamsCancel);
            updateEmptyView();
        }
    }

    @Override
    public void onDownloadUpdated(DownloadTask task) {
        // Matches on file path among visible rows only, refreshes the first match and stops; an
        // off-screen task is picked up when its row is next bound.
        int count = listView.getChildCount();
        for (int i = 0; i < count; i++) {
            Object tag = listView.getChildAt(i).getTag();
            if (tag != null) {
                DownloadItemHolder holder = (DownloadItemHolder) tag;
                if (task != null && task.progress.filePath.equals(DownloadItemHolder.getTask(holder).progress.filePath)) {
                    DownloadItemHolder.refreshStatus(holder);
                    return;
                }
            }
        }
    }

    @Override
    public void onDeleteTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        // Only tasks of type 6 are deleted; the download is cancelled before its file is removed.
        if (task.type == 6) {
            FileDownloadManager.getInstance().cancel(task.getSavePath(), true);
            FILE.delete(task.getSavePath());
            adapter.removeEmptyGroups(task);
            updateEmptyView();
            ArrayMap<String, String> eventParamsDelete = new ArrayMap<String, String>();
            eventParamsDelete.put("app_name", task.name);
            eventParamsDelete.put("pos", "下载管理/游戏中心");
            BEvent.event("delete_file", eventParamsDelete);
        }
    }

    /**
     * Holder of child view
     */
    public class DownloadItemHolder {
        /**
         * The task last bound to this row; both listeners read it at event time, so rebinding the
         * row redirects them without reattaching.
         */
        public DownloadTask task;
        public ImageView iconView;
        public TextView nameView;
        public UIDownloadStatuTextView statusView;
        public TextView sizeView;
        /**
         * A long press logs the task and hands it to the activity's onTaskClicked, consuming the
         * event.
         */
        public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ArrayMap<String, String> eventParamsCancel = new ArrayMap<String, String>();
                eventParamsCancel.put("app_name", task.name);
                eventParamsCancel.put("pos", "下载管理/游戏中心");
                BEvent.event("press_app", eventParamsCancel);

                getOuterActivity().onTaskClicked(task);
                return true;
            }
        };

        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any unfinished task the click toggles it through changeStatus; the event
                // name is chosen from the status before the toggle, so status 1 logs a suspend and
                // any other status logs a continue.
                if (task.progress.status != 4) {
                    String s = task.progress.status != 1 ? "continue_down_app" : "suspend_down_app";
                    FileDownloadManager.getInstance().changeStatus(task.progress.filePath);

                    ArrayMap<String, String> eventParamsCancel = new ArrayMap<String, String>();
                    eventParamsCancel.put("app_name", task.name);
                    eventParamsCancel.put("pos", "下载管理/游戏中心");
                    BEvent.event(s, eventParamsCancel);
                } else {
                    Context context = ActivityDownload.this.getApplicationContext();
                    // A finished task without extra info does nothing on click.
                    if (task.extra != null) {
                        String pkgName = task.extra.getPackageName();
                        // The installed check includes the version code, so an older installed
                        // version falls through to the install branch.
                        if (PackageUtils.isVersionInstalled(context, pkgName, task.extra.getVersionCode())) { //是否已经安装过
                            ArrayMap<String, String> eventParamsCancel = new ArrayMap<String, String>();
                            eventParamsCancel.put("app_name", task.name);
                            eventParamsCancel.put("pos", "下载管理/游戏中心");
                            BEvent.event("open_app", eventParamsCancel);

                            PackageUtils.launchApp(context, pkgName);//打开应用
                        } else if (PackageUtils.isValidApk(ActivityDownload.this.getApplicationContext(), task.progress.filePath)) {
                            ArrayMap<String, String> eventParamsCancel = new ArrayMap<String, String>();
                            eventParamsCancel.put("app_name", task.name);
                            eventParamsCancel.put("pos", "下载管理/游戏中心");
                            BEvent.event("install_app", eventParamsCancel);

                            PackageUtils.installApk(ActivityDownload.this.getApplicationContext(), task.progress.filePath);//安装应用
                        } else {
                            // 下载有问题,重新下载
                            DownloadTask task_ = task;
                            // The progress is reset and the download restarted, then the task is
                            // re-added, which removes its old entry by file path and files it
                            // under the group matching its new status.
                            task_.progress.reset();
                            FileDownloadManager.getInstance().start(task.progress.filePath);
                            ActivityDownload.addTaskToList(getOuterActivity(), DownloadItemHolder.this.task);
                            ActivityDownload.getAdapter(ActivityDownload.this).notifyDataSetChanged();
                            APP.showToast(R.string.market_install_file_error);
                        }
                    }
                }
            }
        };

        /**
         * Called on every getChildView, so views are looked up and listeners attached again for
         * each bind; status 6 is the label used when the finished app is already installed.
         */
        private void initViews(View root) {
            nameView = (TextView) root.findViewById(R.id.download_item_Name);
            statusView = (UIDownloadStatuTextView) root.findViewById(R.id.tv_download_item_Status);
            sizeView = (TextView) root.findViewById(R.id.download_item_Size);
            statusView.setOnClickListener(clickListener);
            root.setOnClickListener(clickListener);
            root.setOnLongClickListener(longClickListener);
            //添加自定义状态
            statusView.addStatusText(4, ActivityDownload.this.getString(R.string.market_install));
            statusView.addStatusText(6, ActivityDownload.this.getString(R.string.market_open));
            statusView.addStatusText(10000, ActivityDownload.this.getString(R.string.plugin_down));
        }

        /**
         * A null task is stored but leaves the row's views untouched.
         */
        private void updateTaskInfo(DownloadTask task) {
            this.task = task;
            if (task == null) {
                return;
            }
            sizeView.setVisibility(View.VISIBLE);
            String text = this.task.showSize;
            nameView.setText(this.task.name);
            sizeView.setText(text);

            double progress = DownloadInfo2.calcRatio(task.progress.totalSize, task.progress.downloadedSize);
            int status = task.progress.status;
            // 已下载且已安装时显示为“打开”
            if (status == 4 && task.extra != null) {
                if (PackageUtils.isVersionInstalled(ActivityDownload.this.getApplicationContext(), task.extra.getPackageName(), task.extra.getVersionCode())) {
                    status = 6;
                }
            }

            statusView.setStatus(status, progress, false);
        }

        private void updateStatusView() {
            // This is the path the refresh loops use; once the task reports status 4 it is
            // re-added, which moves it from the downloading group into the downloaded group.
            int status = task.progress.status;
            double progress = DownloadInfo2.calcRatio(task.progress.totalSize, task.progress.downloadedSize);
            statusView.setStatus(status, progress, false);
            if (task.progress.status == 4) {
                ActivityDownload.addTaskToList(ActivityDownload.this, task);
            }
        }

        /**
         * Static wrappers expose the holder's private steps to the activity and adapter.
         */
        public static DownloadTask getTask(DownloadItemHolder instance) {
            return instance.task;
        }

        public static void setupViews(DownloadItemHolder instance, View root) {
            instance.initViews(root);
        }

        public static void bindTask(DownloadItemHolder instance, DownloadTask task) {
            instance.updateTaskInfo(task);
        }

        /**
         * 刷新Item的状态
         */
        public static void refreshStatus(DownloadItemHolder instance) {
            instance.updateStatusView();
        }

        final ActivityDownload getOuterActivity() {
            return ActivityDownload.this;
        }
    }

    /**
     * Group 的 data container
     */
    public class DownloadGroup {
        /**
         * Kept sorted newest first by insertTask.
         */
        public ArrayList<DownloadTask> tasks;
        public String title;
        public int status;
        /**
         * Group keys; the smaller value also sorts first, so downloading is listed above
         * downloaded.
         */
        public static final int STATUS_DOWNLOADING = 1;
        public static final int STATUS_DOWNLOADED = 2;

        /**
         * Matches by file path and removes only the first hit; returns true only when something
         * was removed, which tells removeEmptyGroups to stop searching.
         */
        private boolean removeTaskById(DownloadTask task_) {
            boolean ret = false;
            int index = -1;
            int count = tasks.size();
            for (int i = 0; i < count; i++) {
                DownloadTask task = tasks.get(i);
                if (task.progress.filePath.equals(task_.progress.filePath)) {
                    index = i;
                    break;
                }
            }
            if (index != -1 && tasks.remove(index) != null) {
                ret = true;
            }
            return ret;
        }

        private void insertTask(DownloadTask task) {
            // Each insert re-sorts by startTime descending; the list is never null since the
            // constructor creates it.
            tasks.add(task);
            if (tasks != null && tasks.size() > 1) {
                //按照时间倒序排列，最新的放到前面来
                Collections.sort(tasks,
                        new Comparator<DownloadTask>() {
                            @Override
                            public int compare(DownloadTask infoA, DownloadTask infoB) {
                                // Example: startTime 200 against 100 returns -1, putting the 200
                                // task first; equal times return 0.
                                return infoA.startTime < infoB.startTime ? 1 : (infoA.startTime > infoB.startTime ? -1 : 0);
                            }
                        });
            }
        }

        public DownloadGroup(String title, int status) {
            this.status = status;
            this.title = title;
            tasks = new ArrayList<DownloadTask>();
        }

        public static ArrayList getTasks(DownloadGroup instance) {
            return instance.tasks;
        }

        public static String getTitle(DownloadGroup instance) {
            return instance.title;
        }

        public static int getStatus(DownloadGroup instance) {
            return instance.status;
        }

        public static boolean removeFromGroup(DownloadGroup instance, DownloadTask task) {
            return instance.removeTaskById(task);
        }

        public static void addTask(DownloadGroup instance, DownloadTask task) {
            instance.insertTask(task);
        }
    }

    /**
     * 下载列表 ExpandableListView 的adapter
     */
    public class DownloadGroupAdapter extends BaseExpandableListAdapter {
        /**
         * Order follows group status through addGroup.
         */
        public ArrayList<DownloadGroup> groups = null;

        public DownloadGroupAdapter() {
            super();
            groups = new ArrayList<ActivityDownload.DownloadGroup>();
        }

        /**
         * The comparator never returns 0, and groups are keyed by distinct status values, so
         * sorting leaves status 1 before status 2.
         */
        private void addGroup(DownloadGroup group) {
            groups.add(group);
            //较小的status往前排
            Collections.sort(groups,
                    new Comparator<DownloadGroup>() {
                        @Override
                        public int compare(DownloadGroup arg0, DownloadGroup arg1) {
                            return DownloadGroup.getStatus(arg0) > DownloadGroup.getStatus(arg1) ? 1 : -1;
                        }
                    });
        }

        /**
         * Linear scan by status; -1 means no such group yet.
         */
        private int findGroupIndex(int groupStatus) {
            int count = getGroupCount();
            for (int i = 0; i < count; i++) {
                DownloadGroup group = groups.get(i);
                if (groupStatus == DownloadGroup.getStatus(group)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * First removes the task from the first group that holds it, then deletes every group left
         * with no children. Example: if the task was the only child of the downloading group, that
         * group disappears.
         */
        private void removeEmptyGroups(DownloadTask task_) {
            int count = getGroupCount();
            int index = 0;
            for (; index < count; index++) {
                DownloadGroup group = (DownloadGroup) getGroup(index);
                if (DownloadGroup.removeFromGroup(group, task_)) {
                    break;
                }
            }
            ArrayList<Integer> removedPositions = new ArrayList<Integer>();
            for (int i = 0; i < count; i++) {
                if (getChildrenCount(i) == 0) {
                    removedPositions.add(i);
                }
            }
            count = removedPositions.size();
            for (int i = 0; i < count; i++) {
                removeGroupAt(removedPositions.get(i));
            }
        }

        private void removeGroupAt(int groupPosition) {
            // A position past the end is ignored.
            if (groupPosition >= getGroupCount()) {
                return;
            }
            groups.remove(groupPosition);
        }

        /**
         * Removing first keeps a task in one group at most when it moves; the target group is
         * created on first use.
         */
        private void addToGroup(int groupStatus, String groupTitle, DownloadTask task) {
            removeEmptyGroups(task);
            int index = findGroupIndex(groupStatus);
            DownloadGroup group = null;
            if (index == -1) {
                group = new DownloadGroup(groupTitle, groupStatus);
                addGroup(group);
            } else {
                group = (DownloadGroup) getGroup(index);
            }
            DownloadGroup.addTask(group, task);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // An out-of-range group or child position yields null instead of throwing.
            Object ret = null;
            try {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList tasks = DownloadGroup.getTasks(group);
                if (tasks != null) {
                    ret = tasks.get(childPosition);
                }
            } catch (IndexOutOfBoundsException e) {
            }
            return ret;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag; a new row gets a new holder, and
            // the tag is set either way for the refresh loops.
            DownloadItemHolder holder = null;
            if (convertView != null) {
                holder = (DownloadItemHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item, null);
                holder = new DownloadItemHolder();
            }
            convertView.setTag(holder);
            DownloadItemHolder.setupViews(holder, convertView);
            Object task = getChild(groupPosition, childPosition);
            // If no child is found the bind is skipped and the row keeps its earlier content.
            if (task != null) {
                DownloadItemHolder.bindTask(holder, (DownloadTask) task);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // An out-of-range position, including -1 from findGroupIndex, counts as 0 children.
            int count = 0;
            try {
                DownloadGroup group = groups.get(groupPosition);
                ArrayList tasks = DownloadGroup.getTasks(group);
                if (tasks != null) {
                    count = tasks.size();
                }
            } catch (IndexOutOfBoundsException e) {
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Positions at or past the end give null, which getGroupView checks before setting the
            // title.
            if (groupPosition >= getGroupCount()) {
                return null;
            }
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Header views get no tag, which is how the refresh loops tell them apart from task
            // rows.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.plugin_download_apk_list_group, null);
            }
            TextView txtGroup = ((TextView) convertView.findViewById(R.id.apk_download_tv));
            DownloadGroup group = (DownloadGroup) getGroup(groupPosition);
            if (group != null) {
                txtGroup.setText(DownloadGroup.getTitle(group));
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Lets inner classes add a task or reach the adapter through an explicit activity instance.
     */
    public static void addTaskToList(ActivityDownload instance, DownloadTask task) {
        instance.addTask(task);
    }

    public static DownloadGroupAdapter getAdapter(ActivityDownload instance) {
        return instance.adapter;
    }
}
