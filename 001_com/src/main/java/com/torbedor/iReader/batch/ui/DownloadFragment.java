package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadedAdapter;
import com.torbedor.iReader.batch.adapter.DownloadingAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.batch.selection.DownloadPresenter;
import app.download2.DownloadPanel;
import batchview.IDownloadView;

/**
 * The download manager page: a "downloaded" tab with the downloaded books (manage mode selects
 * books for deletion) and a "downloading" tab with the unfinished chapter downloads (start all,
 * pause all, clear). The presenter fills both tabs.
 */
public class DownloadFragment extends BaseFragment<DownloadPresenter> {

    public static final String TAG = DownloadFragment.class.getSimpleName();

    public ViewPager viewPager;
    public DownloadPanel downloadedPanel;
    public DownloadPanel downloadingPanel;
    public DownloadedAdapter<DownloadData> downloadedAdapter;
    public DownloadingAdapter<DownloadData> downloadingAdapter;

    public DownloadFragment() {
        setPresenter(new DownloadPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloadedAdapter = new DownloadedAdapter<DownloadData>(getActivity(), mPresenter);
        downloadedPanel = new DownloadPanel(getActivity(), DownloadPanel.STATUS_LABEL_1, downloadedAdapter);
        downloadingAdapter = new DownloadingAdapter<DownloadData>(mPresenter);
        downloadingAdapter.setListener(new IDownloadView() {
            @Override
            public void onItemClick(DownloadData data) {
                mPresenter.handleDownloadAction(data);
            }

            @Override
            public void onClearClick(DownloadData data) {
                mPresenter.clearDownload(data);
            }
        });
        downloadingPanel = new DownloadPanel(getActivity(), DownloadPanel.STATUS_LABEL_2, downloadingAdapter);

        setupDownloadedPanel();
        setupDownloadingPanel();

        List<DownloadPanel> panels = new ArrayList<>(2);
        panels.add(DownloadPagerAdapter.TAB_DOWNLOADED, downloadedPanel);
        panels.add(DownloadPagerAdapter.TAB_DOWNLOADING, downloadingPanel);
        viewPager = new ViewPager(getActivity());
        // A ViewPager needs an id to restore its page.
        viewPager.setId(View.generateViewId());
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.setAdapter(new DownloadPagerAdapter(panels, DownloadPagerAdapter.TAB_DOWNLOADING));
        return viewPager;
    }

    private void setupDownloadedPanel() {
        downloadedPanel.setEnableEdit(true);
        final DeleteView deleteView = downloadedPanel.getDeleteView();
        downloadedPanel.getManageView().setManageMode(true);
        downloadedPanel.getManageView().setListener(new ManageView.ManageViewListener() {
            @Override
            public void onManageStart() {
                setManaging(true);
            }

            @Override
            public void onManageFinish() {
                setManaging(false);
            }

            @Override
            public void onClear() {
            }

            @Override
            public void onStartAll() {
            }

            @Override
            public void onPauseAll() {
            }
        });
        deleteView.setSelectionListener(new DeleteView.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(boolean isAllChecked) {
                downloadedAdapter.setAllChecked(isAllChecked);
                downloadedAdapter.notifyDataSetChanged();
            }
        });
        deleteView.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.confirmDeleteBooks(downloadedAdapter.getCheckedItems());
            }
        });
    }

    private void setupDownloadingPanel() {
        downloadingPanel.getManageView().setManageMode(false);
        downloadingPanel.getManageView().setListener(new ManageView.ManageViewListener() {
            @Override
            public void onManageStart() {
            }

            @Override
            public void onManageFinish() {
            }

            @Override
            public void onClear() {
                mPresenter.clearAllTasks();
            }

            @Override
            public void onStartAll() {
                mPresenter.startAll();
            }

            @Override
            public void onPauseAll() {
                mPresenter.pauseAll();
            }
        });
    }

    /**
     * In manage mode the downloaded books get check boxes and the delete bar shows.
     */
    private void setManaging(boolean managing) {
        downloadedPanel.setDeleteMode(managing);
        downloadedAdapter.setEditMode(managing);
        mPresenter.setSelectMode(managing);
        DeleteView deleteView = downloadedPanel.getDeleteView();
        if (!managing) {
            deleteView.reset();
        }
        deleteView.setVisibility(managing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();
        if (mToolbar != null) {
            String title = mPresenter.getTitle();
            mToolbar.setTitle(title == null ? APP.getString(R.string.download) : title);
        }
    }

    @Override
    public boolean onBackPress() {
        if (downloadedPanel != null && downloadedPanel.isDeleteMode()) {
            downloadedPanel.getManageView().toggleManage();
            setManaging(false);
            return true;
        }
        return super.onBackPress();
    }

    public <T extends DownloadData> void showDownloaded(List<T> books, String storageSpace) {
        downloadedAdapter.setData((List<DownloadData>) books, false);
        downloadedAdapter.notifyDataSetChanged();
        downloadedPanel.getEmptyView().setVisibility(View.GONE);
        downloadedPanel.getManageView().setBookInfo(books.size(), storageSpace, 0);
    }

    public void showDownloadedEmpty() {
        downloadedAdapter.setData(new ArrayList<DownloadData>(), false);
        downloadedAdapter.notifyDataSetChanged();
        downloadedPanel.getEmptyView().setVisibility(View.VISIBLE);
        if (downloadedPanel.isDeleteMode()) {
            downloadedPanel.getManageView().toggleManage();
            setManaging(false);
        }
    }

    public void showDeleteProgress(boolean show) {
        if (show) {
            showProgressDialog(APP.getString(R.string.dealing_tip));
        } else {
            hideProgressDialog();
        }
    }

    public <T extends DownloadData> void showDownloading(List<T> books) {
        downloadingAdapter.clear();
        downloadingAdapter.setItems((List<DownloadData>) books);
        downloadingAdapter.notifyDataSetChanged();
        downloadingPanel.getEmptyView().setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
        downloadingPanel.getManageView().setChapterInfo(books.size(), "", 0);
    }

    public void showDownloadingEmpty() {
        downloadingAdapter.clear();
        downloadingAdapter.notifyDataSetChanged();
        downloadingPanel.getEmptyView().setVisibility(View.VISIBLE);
        downloadingPanel.getManageView().setChapterInfo(0, "", 0);
    }

    /**
     * @param paused true when nothing downloads, so the button offers "start all"
     */
    public void updatePauseOrStartButton(boolean paused) {
        downloadingPanel.getManageView().setPaused(paused);
    }

    public void updateDownloadingItem(String bookId, int chapterId, int status, int extra) {
        downloadingAdapter.updateStatus(bookId, chapterId, status, extra);
        if (downloadingAdapter.getItemCount() == 0) {
            downloadingPanel.getEmptyView().setVisibility(View.VISIBLE);
        }
    }

    public void updateDeleteCount(int checkedCount) {
        downloadedPanel.setSelectedCount(checkedCount);
        downloadedPanel.getDeleteView().updateSelectionInfo(checkedCount, 1);
    }

    public void setDeleteViewChecked(boolean checked) {
        downloadedPanel.getDeleteView().setAllSelected(checked);
    }

    public DownloadPanel getDownloadingTab() {
        return downloadingPanel;
    }
}
