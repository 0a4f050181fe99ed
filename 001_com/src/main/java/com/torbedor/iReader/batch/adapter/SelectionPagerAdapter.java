/*
 * Splits a chapter list into pager pages of 30 items, each shown by a SelectionItemFragment that
 * gets "index" and "chapterList" arguments. Page 0 holds the whole list, and page n from 1 upward
 * holds items (n−1)×30 through n×30−1. setChapters must be called before the pager asks for pages,
 * because getCount and page creation read the fields it sets. refreshPage tells a live page's list
 * adapter to redraw.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.SelectionItemFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectionPagerAdapter<T extends DownloadData> extends FragmentPagerAdapter {

    public int selectionType;
    public int pageCount;

    public List<T> chapters;

    public static final int PAGE_SIZE = 30;

    public SelectionPagerAdapter(int type) {
        selectionType = type;
    }

    /**
     * Example for position 2 with 65 chapters: indexes 30 to 59. Page 0 casts the stored list
     * itself to ArrayList, so setChapters needs an ArrayList for that page.
     */
    private Bundle createPageArguments(int position) {
        Bundle arg = new Bundle();
        arg.putInt("index", position);
        ArrayList<T> chapterList;
        if (position == 0) {
            chapterList = (ArrayList<T>) chapters;
        } else {
            chapterList = new ArrayList<T>();
            int end = Math.min(position * PAGE_SIZE, chapters.size());
            for (int i = (position - 1) * PAGE_SIZE; i < end; i++) {
                chapterList.add(chapters.get(i));
            }
        }
        arg.putSerializable("chapterList", chapterList);
        return arg;
    }

    @Override
    public BaseFragment createFragment(int position) {
        BaseFragment fragment = new SelectionItemFragment();
        fragment.setArguments(createPageArguments(position));
        return fragment;
    }

    /**
     * Returns quietly if the page has no info, fragment or view. It refreshes only when the root
     * view is a ListView whose adapter is a BaseAdapter.
     */
    public void refreshPage(int dataIndex) {
        if (fragmentInfos.get(dataIndex) == null) {
            return;
        }
        if (fragmentInfos.get(dataIndex).getFragment() == null) {
            return;
        }
        if (fragmentInfos.get(dataIndex).getFragment().getView() == null) {
            return;
        }
        View view = (fragmentInfos.get(dataIndex).getFragment().getView());
        if (view instanceof ListView) {
            ((BaseAdapter) ((ListView) view).getAdapter()).notifyDataSetChanged();
        }
    }

    public void setChapters(List<T> chapters) {
        this.chapters = chapters;
        int size = 0;
        if (chapters != null) {
            size = chapters.size();
        }

        // One page is for the full list, plus one page per full or partial block of 30. Example:
        // 65 gives 65/30 + 1 = 3, plus 1 for the remainder 5, so 4 pages: all, 1–30, 31–60 and
        // 61–65. Any size of 30 or less, including 0 or null, gives only the full-list page.
        if (size > PAGE_SIZE) {
            pageCount = size / PAGE_SIZE + 1;
            pageCount += (size % PAGE_SIZE != 0 ? 1 : 0);
        } else {
            pageCount = 1;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }


    @Override
    public CharSequence getPageTitle(int dataIndex) {
        if (dataIndex == 0) {
            return APP.getString(R.string.selections_all);
        } else {
            // Titles are 1-based ranges. Example with 65 chapters: page 3 starts at 61 and ends at
            // min(65, 90) = 65, giving "61-65". A page holding a single chapter shows just its
            // number.
            int startIndex = (dataIndex - 1) * PAGE_SIZE + 1;
            int end = Math.min(chapters == null ? 0 : chapters.size(), startIndex + PAGE_SIZE - 1);
            if (startIndex != end) {
                return startIndex + "-" + end;
            } else {
                return String.valueOf(startIndex);
            }
        }
    }

}
