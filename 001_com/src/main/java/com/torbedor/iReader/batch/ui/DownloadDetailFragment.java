/*
 * Shows the download details of one volume or comic as a RecyclerView list, with a manage bar on
 * top and a delete bar below. The constructor creates the presenter, which owns the data and calls
 * back into refreshData, updateCheckedCount, setAllChecked, showDeleteProgress and showEmptyView.
 * Entering or leaving manage mode animates every visible row: its content slides sideways while
 * its checkbox scales and fades. The adapter's edit mode and the delete bar's counters change only
 * when the first visible row's animation ends. Deletes, whether of the checked rows or of one
 * item, go through a confirmation dialog before the presenter is asked to delete.
 */
package com.torbedor.iReader.batch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.adapter.DownloadDetailAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

import app.batch.selection.DownloadDetailPresenter;

/**
 * 某本书的分卷（或某本漫画）的下载详情
 */
public class DownloadDetailFragment extends BaseFragment<DownloadDetailPresenter> {

    public static final String                           TAG = DownloadDetailFragment.class.getSimpleName();

    /**
     * The view fields are null until onViewCreated assigns them, which is why refreshData checks
     * deleteView and manageView before using them.
     */
    public               RecyclerView                    recyclerView;
    public               DownloadDetailAdapter           adapter;
    public               ManageView                      manageView;
    public               DeleteView                      deleteView;
    public               EmptyView                       emptyView;

    public DownloadDetailFragment() {
        // The presenter is set in the constructor so that mPresenter already exists when
        // onViewCreated hands it to the adapter and to the dialog callbacks.
        setPresenter(new DownloadDetailPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler_view_album_detail);
        manageView = view.findViewById(R.id.manage_view_album_detail);
        deleteView = view.findViewById(R.id.delete_view);
        // Unlike the other three views, the empty view is found through the fragment's own
        // findViewById and then cast.
        emptyView = (EmptyView) findViewById(R.id.download_detail_empty_view);
        // The adapter receives the presenter so that row-level events reach the same presenter
        // this fragment uses.
        adapter = new DownloadDetailAdapter<DownloadData>(getActivity(), mPresenter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        //状态一进来就是编辑状态，
        manageView.setManageMode(true);

        //管理器监听
        manageView.setListener(new ManageView.ManageViewListener() {
            @Override
            public void onStartAll() {
            }

            @Override
            public void onPauseAll() {
            }

            @Override
            public void onManageStart() {
                animateCheckBoxesIn();
            }

            @Override
            public void onManageFinish() {
                animateCheckBoxesOut();
            }


            @Override
            public void onClear() {

            }
        });

        //底部全选按钮监听
        deleteView.setSelectionListener(new DeleteView.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(boolean isSelected) {
                // The adapter's data is updated first; the loop below then sets the checkbox state
                // on rows already on screen, using 1 for selected and 0 for not.
                adapter.setAllChecked(isSelected);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int startPosition = manager.findFirstVisibleItemPosition();
                int endPosition = manager.findLastVisibleItemPosition();

                // For example, if rows 3 to 9 are visible, those seven checkboxes change at once,
                // and rows whose view is null are skipped.
                for (int i = startPosition; i <= endPosition; i++) {
                    View targetView = manager.findViewByPosition(i);
                    if (targetView != null) {
                        ThreeStateCheckBox checkBox = targetView.findViewById(R.id.cb_download);
                        int state = isSelected ? 1 : 0;
                        checkBox.setState(state);
                    }
                }
                // The full rebind runs 200 ms later, so the visible checkboxes change before every
                // row is bound again from the adapter's data.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 200);
            }
        });
        // The delete bar starts hidden, and animateCheckBoxesIn shows it when manage mode begins.
        deleteView.setVisibility(View.GONE);

        //底部删除按钮监听
        deleteView.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked list is final because the dialog callback uses it later; with
                // nothing checked, no dialog appears.
                final List<DownloadData> list = adapter.getCheckedItems();
                if (list.isEmpty()) {
                    return;
                }
                // The dialog has an empty title, and its message is formatted with the number of
                // checked items.
                APP.showDialog("", getResources().getString(R.string.download_detail_delete_items_num, list.size()), R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int msgwhat, Object msg) {
                        // Only event code 11 goes on to delete; 12 and every other code return
                        // without doing anything.
                        if (msgwhat == 12) {
                            return;
                        }
                        if (msgwhat != 11) {
                            return;
                        }
                        mPresenter.deleteChapters(list);
                    }
                }, null);
            }
        });

    }

    @Override
    public void assembleToolbar() {
        // The toolbar title comes from the presenter.
        mToolbar.setTitle(mPresenter.getTitle());
        mToolbar.setPadding(mToolbar.getPaddingLeft(), mToolbar.getPaddingTop(), mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No message is handled here; every message goes to the base class.
        switch (msg.what) {

            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public boolean onBackPress() {
        // If the back press comes while managing, it leaves manage mode at once without the row
        // animations and returns true so the base class does not handle it; otherwise the base
        // class decides.
        if (manageView.isActive()) {
            manageView.toggleManage();
            deleteView.reset();
            adapter.setEditMode(false);
            deleteView.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPress();
    }

    //状态从一般到管理状态
    private void animateCheckBoxesIn() {
        // The loop covers only rows on screen, since rows bound later take their look from the
        // adapter's edit mode.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View targetView = manager.findViewByPosition(i);
            if (targetView != null) {
                final ThreeStateCheckBox checkBox = targetView.findViewById(R.id.cb_download);
                final LinearLayout contentLayout = targetView.findViewById(R.id.ll_download_content);
                checkBox.setVisibility(View.VISIBLE);
                // The checkbox is made visible at alpha 0 so it cannot show at full opacity during
                // its 100 ms start delay.
                checkBox.setAlpha(0f);

                // The content slides right by the download_manage_view_height dimension in pixels,
                // making room for the checkbox.
                ObjectAnimator manageViewAlphaAnimator = ObjectAnimator.ofFloat(contentLayout, "translationX", 0f, getResources().getDimensionPixelSize(R.dimen.download_manage_view_height));
                ObjectAnimator checkboxScaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 0f, 1f);
                ObjectAnimator checkboxScaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 0f, 1f);
                ObjectAnimator checkboxAlphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 0f, 1f);

                checkboxScaleXAnimator.setStartDelay(100);
                checkboxScaleYAnimator.setStartDelay(100);
                checkboxAlphaAnimator.setStartDelay(100);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(manageViewAlphaAnimator, checkboxScaleXAnimator, checkboxScaleYAnimator, checkboxAlphaAnimator);
                // setDuration applies to each child while keeping the start delays, so the content
                // moves from 0 to 200 ms and the checkbox grows from 100 to 300 ms.
                animatorSet.setDuration(200);
                final int position = i;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Each row's set sets the presenter flag to true at its start and to false
                        // at its end, so with several rows it flips once per row.
                        mPresenter.setChecked(true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the first visible row's animation switches the adapter to edit mode
                        // and sets the bar's count to 0, so this runs once per transition rather
                        // than once per row.
                        if (position == firstVisibleItem) {
                            adapter.setEditMode(true);
                            deleteView.updateSelectionInfo(0, 2);
                        }
                        checkBox.setVisibility(View.VISIBLE);
                        mPresenter.setChecked(false);

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        checkBox.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animatorSet.start();
            }
        }
        // The delete bar is made visible first, then slides up from 53 dp below its resting place
        // to 0 over 200 ms.
        deleteView.setVisibility(View.VISIBLE);

        ObjectAnimator downloadButtonAlphaAnimator = ObjectAnimator.ofFloat(deleteView, "translationY",
                Util.dipToPixel(IreaderApplication.c(), 53), 0f);
        downloadButtonAlphaAnimator.setDuration(200);
        downloadButtonAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility is set again on both end and cancel, so the bar stays shown even if
                // the slide is interrupted.
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                deleteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        downloadButtonAlphaAnimator.start();
    }

    //状态从管理到一般状态
    private void animateCheckBoxesOut() {
        // This reverses animateCheckBoxesIn over the same visible rows, but with no start delay,
        // so checkbox and content both animate over the same 200 ms.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItem = manager.findFirstVisibleItemPosition();
        int lastVisibleItem = manager.findLastVisibleItemPosition();
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            View targetView = manager.findViewByPosition(i);
            if (targetView != null) {
                final ThreeStateCheckBox checkBox = targetView.findViewById(R.id.cb_download);
                final LinearLayout contentLayout = targetView.findViewById(R.id.ll_download_content);
                ObjectAnimator checkboxScaleXAnimator = ObjectAnimator.ofFloat(checkBox, "scaleX", 1f, 0f);
                ObjectAnimator checkboxScaleYAnimator = ObjectAnimator.ofFloat(checkBox, "scaleY", 1f, 0f);
                ObjectAnimator checkboxAlphaAnimator = ObjectAnimator.ofFloat(checkBox, "alpha", 1f, 0f);
                ObjectAnimator manageViewAlphaAnimator = ObjectAnimator
                        .ofFloat(contentLayout, "translationX", getResources().getDimensionPixelSize(R.dimen.download_manage_view_height), 0);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(checkboxScaleXAnimator, checkboxScaleYAnimator, checkboxAlphaAnimator, manageViewAlphaAnimator);
                animatorSet.setDuration(200);

                final int position = i;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mPresenter.setChecked(true);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // As on entry, only the first visible row's animation ends edit mode,
                        // clears the adapter's checked count and resets the delete bar.
                        if (position == firstVisibleItem) {
                            adapter.setEditMode(false);
                            adapter.resetCheckedCount();
                            deleteView.reset();
                        }
                        mPresenter.setChecked(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
            }
        }

        // The bar slides down 53 dp over 200 ms and is set to GONE only when the slide ends; a
        // cancelled slide leaves it visible.
        ObjectAnimator downloadButtonAlphaAnimator = ObjectAnimator.ofFloat(deleteView, "translationY",
                0f, Util.dipToPixel(IreaderApplication.c(), 53));
        downloadButtonAlphaAnimator.setDuration(200).addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deleteView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        downloadButtonAlphaAnimator.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Single-item form of the bulk delete: it uses the same event-code check, then asks the
     * presenter to delete just this one item.
     */
    public void confirmDelete(final DownloadData data) {
        String strMessage = getResources().getString(R.string.download_detail_delete_items);
        APP.showDialog("", strMessage, R.array.alert_btn_delete, new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgwhat, Object msg) {
                if (msgwhat == 12) {
                    return;
                }
                if (msgwhat != 11) {
                    return;
                }
                mPresenter.deleteChapter(data);
            }
        }, null);

    }

    public void onLoadFailed(Exception e) {

    }

    /**
     * Used when there is nothing left to list: the bars and the list are hidden, the empty view is
     * shown, and then finish() is called.
     */
    public void showEmptyView() {
        deleteView.setVisibility(View.GONE);
        manageView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * true shows a progress dialog with the delete message, and false hides it.
     */
    public void showDeleteProgress(boolean isShow){
        if(isShow){
            showProgressDialog(getString(R.string.message_delete_process));
        }else{
            hideProgressDialog();
        }
    }

    public void updateCheckedCount(int checkedCount) {
        // Negative counts are ignored, while zero still updates the bar.
        if(checkedCount >= 0){
            deleteView.updateSelectionInfo(checkedCount,2);
        }
    }

    public void setAllChecked(boolean isAllChecked){
        // This changes only the bar's all-selected state; the adapter's checks are left as they
        // are.
        deleteView.setAllSelected(isAllChecked);
    }

    public void refreshData(List<? extends DownloadData> dataList,int allChapterCount,String allChapterSize){
        if(deleteView == null || manageView == null){
            return;
        }

        //当前就是全选状态，刷新的时候把全部数据都选上
        if(deleteView.getVisibility() == View.VISIBLE && deleteView.isAllSelected()){
            deleteView.updateSelectionInfo(dataList.size(),2);
        }
        // The all-selected flag is passed to setData whether or not the bar is visible, so new
        // rows arrive checked while select-all is on.
        adapter.setData(dataList,deleteView.isAllSelected());
        adapter.notifyDataSetChanged();
        // The checked count is read from the adapter before resetCheckedCount clears it, so the
        // bar shows the count produced by this setData.
        deleteView.updateSelectionInfo(adapter.getCheckedCount(),2);
        adapter.resetCheckedCount();

        // The manage bar shows the chapter total and size passed in, along with the presenter's
        // request type.
        manageView.setChapterInfo(allChapterCount, allChapterSize, mPresenter.getReqType());
    }
}
