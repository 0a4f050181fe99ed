package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

/**
 * Widget the business module lays over the reading page; the reader tells it about the book and
 * about paging, menus and window changes.
 */
public interface IReadWidget {

    void initDataManager(String bookId, String filePath);

    void setBookName(String bookName);

    void setFileName(String fileName);

    void refresh(String chapterIndex);

    void onPaging();

    void closeMenu();

    void showReadingPendantView();

    void hideReadingPendantView();

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean isInMultiWindow);

    void finish();
}
