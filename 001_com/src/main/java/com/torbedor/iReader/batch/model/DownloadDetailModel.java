package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * Loads and deletes the downloaded chapters of one book or album for the detail page. Results
 * go to an IDownloadDetailListener.
 */
public abstract class DownloadDetailModel<T extends DownloadData> {

    public interface IDownloadDetailListener<T> {
        /**
         * Something changed in the downloads; the list should be loaded again.
         */
        void refreshView();

        /**
         * @param totalCount number of chapters in the list
         * @param albumStatus total size of the listed files, formatted for display
         */
        void onLoadChapterList(List<T> chapterList, int totalCount, String albumStatus);

        void onLoadChapterListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }

    public abstract void loadChapterListById(String albumId, int downloadType);

    public abstract void deleteChapter(T chapterData);

    public abstract void deleteChapterList(List<T> chapters);

    /**
     * Releases what the model registered while loading.
     */
    public abstract void recycle();
}
