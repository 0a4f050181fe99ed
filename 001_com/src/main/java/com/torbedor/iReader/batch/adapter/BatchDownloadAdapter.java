/*
 * Turns a list of ChapterBean into rows for a batch-download chooser, each row a vertical
 * LinearLayout wrapped in a ChapterRowHolder that receives the SelectionsPresenter. addData
 * appends chapters and then marks those already downloaded or already queued with check status 2.
 * setData replaces the contents without that marking. Holders take whatever listener is set at the
 * moment they are created, so setListener has to run before rows are built.
 */
package com.torbedor.iReader.batch.adapter;

import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.download2.ChapterRowHolder;
import app.batch.selection.SelectionsPresenter;
import app.util.StringUtil;

public class BatchDownloadAdapter extends BaseRecyclerAdapter<ChapterBean, ChapterRowHolder> {
    public SelectionsPresenter listener;

    public BatchDownloadAdapter() {}

    @Override
    public void addData(List<ChapterBean> data) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.addAll(data);
        
        // 初始化每个chapter的选择状态
        for (ChapterBean chapter : items) {
            // A downloadStatus of 4 is what sets isDownloaded here.
            boolean isDownloaded = chapter.downloadStatus == 4;
            boolean isDownloading = false;

            if (!StringUtil.isEmpty(chapter.getBookId()) && chapter instanceof ChapterBean){
                // A book id that does not parse as an int throws, the exception is swallowed, and
                // isDownloading stays false, so only the downloadStatus test can mark that
                // chapter.
                try {
                    int bookId = Integer.parseInt(chapter.getBookId());
                    isDownloading = BatchDownloaderManager.instance().isTaskExist(bookId,chapter.getChapterId(),chapter.getType());
                } catch (Exception e) {
                }
            }

            // Status 2 is only ever set here, never cleared, so a chapter that no longer qualifies
            // keeps whatever check status it already had.
            if (isDownloaded||isDownloading){
                chapter.mCheckStatus = 2;
            }
        }
    }

    @Override
    public void onBindViewHolder(final ChapterRowHolder holder, int position) {
        holder.bindView(holder, items.get(position));
    }

    public List<ChapterBean> getData() {
        return items;
    }

    @Override
    public ChapterRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout itemView = new LinearLayout(parent.getContext());
        itemView.setOrientation(LinearLayout.VERTICAL);
        // The row is padded 10dp on the left and 20dp on the right, with no vertical padding.
        itemView.setPadding(Util.dipToPixel(10), 0, Util.dipToPixel(20), 0);
        ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(layoutParams);
        ChapterRowHolder chapterRowHolder = new ChapterRowHolder(itemView, parent.getContext());
        chapterRowHolder.setPresenter(listener);
        return chapterRowHolder;
    }


    public void setListener(SelectionsPresenter listener) {
        this.listener = listener;
    }

    /**
     * Unlike addData, this does not recompute status 2, so chapters keep the check status they
     * arrive with, and no notify is issued.
     */
    public void setData(List<ChapterBean> chapters) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        items.addAll(chapters);
    }

}
