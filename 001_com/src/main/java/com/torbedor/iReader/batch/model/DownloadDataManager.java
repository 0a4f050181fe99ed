/*
 * Tracks which DownloadData entries are chosen for batch download, keeping running totals of
 * selected entries, selected entries that still need buying, and their combined file size. check()
 * rebuilds these totals from the entries' status, and checkAll() then sets a 30-entry page (or
 * every entry for page 0) and adjusts the totals step by step through adjustSelection. Selecting
 * stops once the need-buy count reaches MAX_SELECT. The remaining methods copy purchase state,
 * download state and the download queue into the entries, and some of them rewrite the totals as
 * they go.
 */
package com.torbedor.iReader.batch.model;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.message.data.Page;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import album.download.ChapterDownloadTask;

import app.util.StringUtil;

public class DownloadDataManager<T extends DownloadData> {
    public static final String TAG = "DownloadDataManager";
    /**
     * The cap is checked against mNeedBuyCount only, so entries that are already bought can be
     * selected beyond it.
     */
    public static final int MAX_SELECT = 800;

    /**
     * The three totals are changed step by step by adjustSelection and rebuilt by check(); they
     * are public and have setters, so callers can also overwrite them directly.
     */
    public int mSelectCount = 0;
    public int mNeedBuyCount = 0;
    public long mSelectStorageSpace = 0;
    public List<T> dataList;

    /**
     * A null list is replaced by an empty one, so every method can iterate dataList without a null
     * check.
     */
    public DownloadDataManager(List<T> dataList) {
        if (dataList != null) {
            this.dataList = dataList;
        } else {
            this.dataList = new ArrayList<>();
        }
    }

    private boolean isAssetData(T data) {
        return data.isAsset();
    }

    /**
     * 根据选择的状态，调节选择的信息
     *
     * @param checkAll            true 为选中，false 为取消选中
     * @param isAsset             选择的数据是否已购买
     * @param chapterStorageSpace 选择(章节或专辑)的存储空间
     */
    private void adjustSelection(boolean checkAll, boolean isAsset, String chapterStorageSpace) {
        // On deselect each counter is reduced only while it is positive, so the counts never drop
        // below zero. File sizes are decimal byte strings: an empty string counts as 0, and a
        // non-numeric one makes Long.parseLong throw NumberFormatException.
        if (!checkAll) {
            if (mSelectCount > 0) {
                mSelectCount--;
            }

            // 已购买的数据，购买数量不需要更新
            if (!isAsset && mNeedBuyCount > 0) {
                mNeedBuyCount--;
            }

            if (mSelectStorageSpace > 0) {
                mSelectStorageSpace = mSelectStorageSpace - (StringUtil.isEmpty(chapterStorageSpace) ? 0 : Long.parseLong(chapterStorageSpace));
            }
        } else {
            mSelectCount++;

            // 已购买的数据，购买数量不需要更新
            if (!isAsset) {
                mNeedBuyCount++;
            }

            // Example: totals of (3 selected, 2 to buy, 5000 bytes) plus an unbought chapter of
            // size "1048576" become (4, 3, 1053576).
            mSelectStorageSpace = mSelectStorageSpace + (StringUtil.isEmpty(chapterStorageSpace) ? 0 : Long.parseLong(chapterStorageSpace));
        }
    }

    /**
     * 是否可以选择该章节
     */
    public boolean canSelect() {
        //因为只有未购买的才需要购买，才需要计算在最大选章数内
        return mNeedBuyCount < MAX_SELECT;
    }

    /**
     * 保存的选中信息，更新全部章节的选中信息
     */
    public void check() {
        // The totals are recomputed from scratch. An entry counts when mCheckStatus is 1 and
        // getCheckedStatus() is not 2, the downloaded state in the status javadoc below.
        mSelectCount = 0;
        mNeedBuyCount = 0;
        mSelectStorageSpace = 0;
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            // 下载完成的去掉
            if (data.getCheckedStatus() == 2) {
                continue;
            }

            if (data.mCheckStatus == 1) {
                mSelectCount++;
                mSelectStorageSpace += StringUtil.isEmpty(data.getFileSize()) ? 0 : Long.parseLong(data.getFileSize());
                // 未购买的章节计入需购买数
                if (!isAssetData((T) data)) {
                    mNeedBuyCount++;
                }
            }
        }
    }

    /**
     * 按页全选或取消全选，pageNum 为 0 时操作全部章节
     */
    public void checkAll(int pageNum, boolean ischecked) {
        int start = 0;
        int end = 0;

        // The totals are rebuilt first so that the step-by-step changes below start from exact
        // values.
        check();

        if (pageNum == 0) {
            start = 0;
            end = dataList.size();
        } else {
            // Pages hold 30 entries, so page 2 covers indices 30–59. With 45 entries, end =
            // min(45, 60) = 45. A page past the end gives start >= end, and the loop does nothing.
            start = (pageNum - 1) * 30;
            end = Math.min(dataList.size(), (pageNum) * 30);
        }

        for (int i = start; i < end; i++) {
            DownloadData data = dataList.get(i);

            // 下载完成的去掉
            if (data.getCheckedStatus() == 2) {
                continue;
            }

            // 已达最大选择数时提示并停止
            if (!canSelect() && ischecked) {
                PluginRely.showToast(R.string.select_max_num);
                break;
            }

            boolean wasSelected = data.mCheckStatus == 1;
            if (i >= start && i < end) {
                data.mCheckStatus = (ischecked) ? 1 : 0;
            }

            // The totals change only when an entry really switches state, so selecting entries
            // that are already selected is not counted twice.
            if (wasSelected != (data.mCheckStatus == 1)) {
                adjustSelection(ischecked, isAssetData((T) data), data.getFileSize());
            }
        }
    }

    /**
     * 获取章节列表
     */
    public List<T> getChapterList() {
        return dataList;
    }

    /**
     * 获取该页的选中状态
     *
     * @param pageNum 页码 0:获取全部数据选中状态  >0 按页码获取 30条数据的选中状态
     * @return 0 未选中，1 已选中，2 已下载
     */
    public int getCheckedStatus(int pageNum) {
        // Returns 0 for an empty list. For a non-empty list, the scan skips entries whose
        // getCheckedStatus() is 2, treats 1 as selected, and stops at the first entry with any
        // other value. Examples: statuses [2,1,1] give 1, [2,2] give 2, and [1,0] give 0. A page
        // beyond the end scans nothing and so returns 2.
        int start;
        int end;

        if (dataList.size() == 0) {
            return 0;
        }

        if (pageNum == 0) {
            start = 0;
            end = dataList.size();
        } else {
            start = (pageNum - 1) * 30;
            end = Math.min(dataList.size(), (pageNum) * 30);
        }

        boolean isSelectedAll = true;
        boolean isDownfinissedAll = true;

        // 遍历一页数据的所有选中下载状态
        for (int i = start; i < end; i++) {
            DownloadData data = dataList.get(i);
            if (data.getCheckedStatus() == 2) {
                continue;
            } else if (data.getCheckedStatus() == 1) {
                isDownfinissedAll = false;
                continue;
            } else {
                isDownfinissedAll = false;
                isSelectedAll = false;
                break;
            }
        }

        // 已达最大选择数时视为全选
        if ((pageNum == 0) && !canSelect()) {
            return 1;
        }

        // 所有数据全部下载的状态
        if (isDownfinissedAll) {
            return 2;
        }

        // 所有数据全选的状态
        if (isSelectedAll) {
            return 1;
        }

        return 0;
    }

    /**
     * Recounts selected and need-buy entries using the same rules as check(). It stores the
     * need-buy count in mNeedBuyCount but leaves mSelectCount untouched, and returns {selected,
     * needBuy}.
     */
    public int[] getHotFixSelectCount() {
        int selectCount = 0;
        // 重新统计选中数量与需购买数量
        mNeedBuyCount = 0;
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            // 下载完成的去掉
            if (data.getCheckedStatus() == 2) {
                continue;
            }

            if (data.mCheckStatus == 1) {
                selectCount++;
                // 未购买的章节计入需购买数
                if (!isAssetData((T) data)) {
                    mNeedBuyCount++;
                }
            }
        }
        return new int[]{selectCount, mNeedBuyCount};
    }

    /**
     * Recomputes the selected storage in bytes without writing mSelectStorageSpace.
     */
    public long getHotFixSelectStorageSpace() {
        long selectStorageSpace = 0;
        // 重新统计选中章节的存储空间
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            // 下载完成的去掉
            if (data.getCheckedStatus() == 2) {
                continue;
            }

            if (data.mCheckStatus == 1) {
                selectStorageSpace += StringUtil.isEmpty(data.getFileSize()) ? 0 : Long.parseLong(data.getFileSize());
            }
        }
        return selectStorageSpace;
    }

    /**
     * 根据页数返回章节
     */
    public Map<Integer, List<ChapterBean>> getDataMap(Page page, List<ChapterBean> chapterList) {
        // Splits chapterList into 30-chapter pages keyed from 1 to page.mTotalPage. Example: 65
        // chapters and mTotalPage 3 give pages of 30, 30 and 5. Keys beyond the available chapters
        // get empty lists, and chapters beyond mTotalPage*30 are left out.
        HashMap<Integer, List<ChapterBean>> mDataMap = new HashMap<>();
        for (int i = 1; i <= page.mTotalPage; i++) {
            List<ChapterBean> list = new ArrayList<ChapterBean>();
            int start = 0;
            int end = 0;
            if (i == 1) {
                start = 0;
                end = Math.min(chapterList.size(), (i) * 30);
            } else {
                start = (i - 1) * 30;
                end = Math.min(chapterList.size(), (i) * 30);
            }
            for (int j = start; j < end; j++) {
                list.add(chapterList.get(j));
            }
            mDataMap.put(i, list);
        }
        return mDataMap;
    }

    /**
     * 获取该专辑需要购买的总章节数
     */
    public int getNeedBuyCount() {
        // Recomputes the need-buy count and also stores it in mNeedBuyCount.
        mNeedBuyCount = 0;
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            // 下载完成的去掉
            if (data.getCheckedStatus() == 2) {
                continue;
            }

            if (data.mCheckStatus == 1) {
                // 未购买的章节计入需购买数
                if (!isAssetData((T) data)) {
                    mNeedBuyCount++;
                }
            }
        }
        return mNeedBuyCount;
    }

    public int getSelectCount() {
        return mSelectCount;
    }

    public long getSelectStorageSpace() {
        return mSelectStorageSpace;
    }

    public void setNeedBuyCount(int needBuyCount) {
        mNeedBuyCount = needBuyCount;
    }

    public void setSelectCount(int selectCount) {
        mSelectCount = selectCount;
    }

    public void setSelectStorageSpace(long selectStorageSpace) {
        mSelectStorageSpace = selectStorageSpace;
    }

    /**
     * 更新是否已购买
     *
     * @param assetList 已购买的章节
     */
    public void updateAsset(List<Integer> assetList) {
        // Sets the asset flag on every entry, true only if its chapter id is in assetList. A null
        // assetList marks every entry as not bought.
        for (int i = 0; i < dataList.size(); i++) {
            if (assetList != null && assetList.contains(dataList.get(i).getChapterId())) {
                dataList.get(i).setAsset(true);
            } else {
                dataList.get(i).setAsset(false);
            }
        }
    }

    /**
     * 更新是否已购买
     *
     * @param bookId    专辑id
     * @param chapterId 已购买的章节
     */
    public void updateAssetStatus(String bookId, int chapterId) {
        // Marks only the first entry that matches checkEquals.
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            if (data.checkEquals(bookId, chapterId)) {
                data.setAsset(true);
                break;
            }
        }
    }

    /**
     * 更新章节下载状态
     *
     * @param bookId    需要更新下载状态的章节所属专辑
     * @param chapterId 需要更新下载状态的章节id
     */
    public void updateDownloadStatus(String bookId, int chapterId) {
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            if (data.checkEquals(bookId, chapterId)) {
                data.setDownloaded();
                break;
            }
        }
    }

    /**
     * 在onResume调用,同步下载中的状态到列表
     */
    public void updateDownloadStatusOnResume() {
        // Only ChapterBean entries with a non-empty book id are synced, and the book id must parse
        // as an int. Any exception is logged and the loop goes on to the next entry. A downloaded
        // chapter gets status 2. Otherwise, a task already queued in the downloader also gives
        // status 2, so it cannot be reselected.
        for (T data : dataList) {
            if (StringUtil.isEmptyNull(data.getBookId())) {
                continue;
            }
            try {
                if (data instanceof ChapterBean) {
                    int bookId = Integer.parseInt(data.getBookId());
                    boolean isDownloaded = BatchDownloaderManager.instance().isDownloaded(bookId, data.getChapterId(), data.getType());
                    if (isDownloaded) {
                        data.setDownloaded();
                        data.mCheckStatus = 2;
                    } else {
                        boolean isTaskExist = BatchDownloaderManager.instance().isTaskExist(bookId, data.getChapterId(), data.getType());
                        //不直接赋值为无选择状态，是因为，此时的章节是可能正在下载中的。
                        data.setNeedsDownload();
                        //如果不是，还要看看下载器有没有在下载
                        if (data.getCheckedStatus() != 2) {
                            // When there is no queued task, a previous status of 2 is reset to 0,
                            // and any other status is kept.
                            data.mCheckStatus = isTaskExist ? 2 : data.getCheckedStatus();
                        } else {
                            data.mCheckStatus = isTaskExist ? 2 : 0;
                        }
                    }
                }
            } catch (Exception e) {
                LOG.E(TAG, "error " + e.getMessage());
            }
        }
    }

    /**
     * 过滤掉已经在下载队列的任务
     */
    public void updateSelectionStatus(List<ChapterDownloadTask> downloadingList, boolean checkAll) {
        // A null list leaves everything unchanged. For each queued task, the first matching entry
        // is set to 2 (when checkAll is true) or 0, and the totals are reduced once as a
        // deselection.
        if (downloadingList == null) {
            return;
        }
        //过滤在下载队列里的任务
        for (ChapterDownloadTask downloadTask : downloadingList) {
            for (T data : dataList) {
                if (data.checkEquals(downloadTask.bookId, downloadTask.chapterId)) {
                    data.mCheckStatus = (checkAll) ? 2 : 0;
                    adjustSelection(false, isAssetData(data), data.getFileSize());
                    break;
                }
            }
        }
    }

    /**
     * 过滤掉已经在下载队列的任务
     *
     * @param bookId    专辑id
     * @param chapterId 章节id
     */
    public void updateSelectionStatus(int bookId, int chapterId) {
        // Clears the first entry that matches the int book id and chapter id, and reduces the
        // totals once.
        for (int i = 0; i < dataList.size(); i++) {
            DownloadData data = dataList.get(i);
            if (data.checkEquals(bookId, chapterId)) {
                data.mCheckStatus = 0;
                adjustSelection(false, isAssetData((T) data), data.getFileSize());
                break;
            }
        }
    }
}
