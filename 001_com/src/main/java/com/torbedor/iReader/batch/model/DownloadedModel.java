package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import java.util.List;

/**
 * Loads the list of downloaded books for the "downloaded" tab and deletes downloaded books.
 * Results reach the IDownloadListener on the main thread.
 */
public abstract class DownloadedModel<T extends DownloadData> {

    public static final String KEY_DOWNLOADED = "downloaded";

    public interface IDownloadListener<T> {
        /**
         * @param storageSpace the free space left on the storage, formatted for display
         */
        void onLoadBookList(List<T> books, String storageSpace);

        void onLoadBookListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }

    public IDownloadListener<T> listener;
    public List<T> books;

    public DownloadedModel(IDownloadListener<T> listener) {
        this.listener = listener;
    }

    public abstract void loadBookList();

    public abstract void deleteBook(DownloadData data);

    public abstract void deleteBookList(List<DownloadData> dataList);

    /**
     * The list saved by onSaveInstanceState, or null.
     */
    public List<T> restoreData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return null;
        }
        books = (List<T>) savedInstanceState.getSerializable(KEY_DOWNLOADED);
        return books;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (books != null) {
            outState.putSerializable(KEY_DOWNLOADED, new java.util.ArrayList<T>(books));
        }
    }
}
