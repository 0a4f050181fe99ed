/*
 * Holds a single bookmark and turns a flat list of bookmarks into a sectioned list for display.
 * addBookMarkTitle sorts the marks by chapter and percent, groups them per chapter, and puts a
 * synthetic title entry in front of each group. Title entries are marked by mBookID == -1 and the
 * style name "STYLE_BOOK_MARK_TITLE". getItemCount and remove work on the list that
 * addBookMarkTitle returns: getItemCount counts only the real marks, and remove also drops a title
 * when its last mark goes.
 */
package com.torbedor.iReader.read.Book;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.model.JsonSerializable;

import com.torbedor.iReader.JNI.core;

import app.cloudsync.CloudUtils;

import app.report.Styled;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtil;

public class BookMark implements JsonSerializable, Styled, Comparable<BookMark> {
    public String mSummary;
    public String mPositon;
    public String mBookUnique;
    public float mPercent;
    public long mDate;
    public int mStyle;
    public long mID;
    public long mBookID;
    public String mStyleName = "STYLE_BOOK_MARK";
    public int mChapterId;
    public String mChapterName;

    @Override
    public JSONObject getJSONObject() {
        // The sync key is built from the book's unique id and the position, so two marks at the
        // same spot share one key.
        String uniquecheck = CloudUtils.joinKey(mBookUnique, mPositon);
        JSONObject js = new JSONObject();
        try {
            js.put("uniquecheck", uniquecheck);
            // A null or empty summary is sent as "". If put throws a JSONException, the object is
            // returned only partly filled.
            js.put("marksummary", StringUtil.isEmpty(mSummary) ? "" : mSummary);
            js.put("markpostion", mPositon);
            js.put("markpercent", mPercent);
            js.put("markstyle", mStyle);
            js.put("marktime", mDate);
            js.put("chapterId", mChapterId);
            js.put("chaptername", mChapterName);
        } catch (JSONException e) {
        }

        return js;
    }

    @Override
    public String getStyleName() {
        return mStyleName;
    }

    public void setBookID(long mBookID) {
        this.mBookID = mBookID;
    }

    public void setChapterId(int mChapterId) {
        this.mChapterId = mChapterId;
    }

    public void setChapterName(String mChapterName) {
        this.mChapterName = mChapterName;
    }

    public void setDate(long mDate) {
        this.mDate = mDate;
    }

    public void setID(long mID) {
        this.mID = mID;
    }

    public void setPercent(float mPercent) {
        this.mPercent = mPercent;
    }

    public void setPositon(String mPositon) {
        this.mPositon = mPositon;
    }

    public void setStyle(int mStyle) {
        this.mStyle = mStyle;
    }

    public void setSummary(String mSummary) {
        this.mSummary = mSummary;
    }

    /**
     * Orders by chapter id first, then by percent within the chapter. For example, chapter 2 at
     * 10% sorts after chapter 1 at 90%, and equal chapter and percent give 0.
     */
    @Override
    public int compareTo(@NonNull BookMark another) {
        if (this.mChapterId > another.mChapterId || (this.mChapterId == another.mChapterId && this.mPercent > another.mPercent)) {
            return 1;
        } else if (this.mChapterId < another.mChapterId || (this.mChapterId == another.mChapterId && this.mPercent < another.mPercent)) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * The list passed in is sorted in place, but the method returns a new list. Null or empty
     * input is returned as it is.
     */
    public static List<BookMark> addBookMarkTitle(List<BookMark> bookMarkList) {
        if (bookMarkList != null && !bookMarkList.isEmpty()) {
            Collections.sort(bookMarkList, new Comparator<BookMark>() {
                @Override
                public int compare(BookMark a, BookMark b) {
                    // Null entries sort to the end, and the grouping loop then skips them.
                    if (a == null) {
                        return b == null ? 0 : 1;
                    }
                    return b == null ? -1 : a.compareTo(b);
                }
            });
            // LinkedHashMap keeps groups in the sorted order in which they first appear.
            Map<String, List<BookMark>> tmpMap = new LinkedHashMap<>();
            for (int i = 0, count = bookMarkList.size(); i < count; i++) {
                BookMark bookMark = bookMarkList.get(i);
                if (bookMark == null) {
                    continue;
                }
                // When a mark has no chapter id, the native core derives the chapter index from
                // the position string.
                String key = bookMark.mChapterName + "_" + (bookMark.mChapterId == 0 ? core.getPositionChapIndex(bookMark.mPositon) : bookMark.mChapterId);
                List<BookMark> list = tmpMap.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    tmpMap.put(key, list);
                }
                list.add(bookMark);
            }
            bookMarkList = new ArrayList<>();
            for (Map.Entry<String, List<BookMark>> entry : tmpMap.entrySet()) {
                List<BookMark> value = entry.getValue();
                if (value != null && value.size() > 0) {
                    String chapterName = value.get(0).mChapterName;
                    // A group whose first mark has no chapter name gets no title and is added
                    // bare.
                    if (!TextUtils.isEmpty(chapterName)) {
                        BookMark bookMark = new BookMark();
                        bookMark.mBookID = -1;
                        bookMark.mStyleName = "STYLE_BOOK_MARK_TITLE";
                        bookMark.mChapterName = chapterName;
                        bookMarkList.add(bookMark);
                    }
                    bookMarkList.addAll(value);
                }
            }
        }
        return bookMarkList;
    }

    public static int getItemCount(List<BookMark> bookMarkList) {
        int sum = 0;
        if (bookMarkList == null || bookMarkList.isEmpty()) {
            return sum;
        }
        for (int i = 0, count = bookMarkList.size(); i < count; i++) {
            // Compares by reference, so this count relies on title entries carrying the same
            // string constant that addBookMarkTitle assigns.
            if (bookMarkList.get(i).getStyleName() != "STYLE_BOOK_MARK_TITLE") {
                sum++;
            }
        }
        return sum;
    }

    /**
     * A title is removed along with the mark when that mark sits alone between two titles, or when
     * position equals count-1-headerCount. For example, removing index 1 from [T, A, T, B] leaves
     * [T, B].
     */
    public static void remove(List<BookMark> bookMarkList, int position, int headerCount) {
        if (bookMarkList == null || bookMarkList.isEmpty()) {
            return;
        }
        if (position < 0 || position >= bookMarkList.size()) {
            return;
        }
        boolean removeTitle = false;
        int count = bookMarkList.size();
        int titlePosition = position - 1;
        if (titlePosition >= 0) {
            BookMark prevBookMark = bookMarkList.get(titlePosition);
            if (prevBookMark != null && prevBookMark.mBookID == -1) {
                int nextPosition = position + 1;
                if (position != count - 1 - headerCount) {
                    if (nextPosition < count) {
                        BookMark nextBookMark = bookMarkList.get(nextPosition);
                        if (nextBookMark != null && nextBookMark.mBookID == -1) {
                            removeTitle = true;
                        }
                    }
                } else {
                    removeTitle = true;
                }
            }
        }
        // The mark is removed first. titlePosition is below position, so the title's index is
        // unchanged by that removal.
        bookMarkList.remove(position);
        if (removeTitle) {
            bookMarkList.remove(titlePosition);
        }
    }
}
