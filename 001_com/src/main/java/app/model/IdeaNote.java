/*
 * Base for notes and highlights on top of BaseIdea: it stores text, range and chapter position in
 * public fields, answers user details from the current account and plugin settings, and orders
 * notes by chapter plus in-chapter percent. The static helpers work on display lists: addTitle
 * sorts and groups notes by chapter, inserting a title row before each group, and remove deletes a
 * row together with a title left with nothing under it, with title rows marked by bookId -1.
 */
package app.model;

import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.report.Styled;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class IdeaNote extends BaseIdea implements JsonSerializable,
        UiTyped, Serializable, Comparable<IdeaNote>, Styled {
    public static final int VIEW_TYPE_DEFAULT = -1;
    public static final int VIEW_TYPE_LOCAL_NOTE_HIGHLIGHT = 2;
    public static final int VIEW_TYPE_LOCAL_NOTE_PERCENT = 3;
    public static final int VIEW_TYPE_LOCAL_NOTE_NONE = 4;
    public static final int VIEW_TYPE_WONDERFUL_NOTE = 5;
    public static final int VIEW_TYPE_WONDERFUL_NOTE_SWITCH = 6;
    public long id = 0;
    public String remark;
    /**
     * Transient, so Java serialization does not write it and it is null on a deserialized object.
     */
    public transient Spanned remarkFormat;
    public String summary;
    public String unique;
    public String remarkSimpleFormat;
    public String positionS;
    public String positionE;
    public boolean mIsRemarkSpread;
    public boolean mIsSummarySpread;

    public boolean isOpen;
    public int startChapterIndex;
    public float startPercentInChapter;
    public int endChapterIndex;
    public float endPercentInChapter;
    public long style;
    public long bookId;
    public String chapterName;
    public String openNoteId;
    public int floor;
    public int notesType = 0;
    public String mStyleName = "STYLE_BOOK_LINE";
    public static final long serialVersionUID = -9112877215493961620L;

    @Override
    public boolean isOrthersIdea() {
        return false;
    }

    public abstract int getChapterId();

    @Override
    public abstract boolean isPrivate();

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public long getIdeaTime() {
        return style;
    }

    /**
     * Falls back to the account user name when the company name and the plugin nickname both give
     * nothing.
     */
    @Override
    public String getNickName() {
        if (TextUtils.isEmpty(getUserNameOrNick())) {
            return Account.getInstance().getUserName();
        }else {
            return  getUserNameOrNick();
        }
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remarkFormat;
    }

    @Override
    public String getStyleName() {
        return mStyleName;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getUnique() {
        return unique;
    }

    @Override
    public String getUserIcon() {
        return null;
    }

    @Override
    public String getUserAvatarUrl() {
        return null;
    }


    @Override
    public String getUserId() {
        return Account.getInstance().getUserName();
    }

    public String getUserNameOrNick() {
        if (PluginRely.isCompanyUser() && !TextUtils.isEmpty(PluginRely.getCompanyUserName())) {
            return PluginRely.getCompanyUserName();
        }else {
            return PluginRely.getNickName();
        }
    }

    public boolean isNote() {
        return notesType == VIEW_TYPE_LOCAL_NOTE_HIGHLIGHT
                || notesType == VIEW_TYPE_LOCAL_NOTE_PERCENT;
    }

    /**
     * Percent notes count as open whatever the isOpen flag says.
     */
    public boolean isOpen() {
        return isOpen || notesType == VIEW_TYPE_LOCAL_NOTE_PERCENT;
    }

    public static List<IdeaNote> addTitle(List<IdeaNote> list) {
        if (list == null || list.isEmpty()) {
            return list;
        }
        // Sorts the caller's list in place before grouping, so groups come out in reading order.
        Collections.sort(list);
        // The linked map keeps groups in the order their first note appears in the sorted list;
        // null entries are skipped and do not reach the result.
        Map<String, List<IdeaNote>> chapterNoteListMap = new LinkedHashMap<>();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            IdeaNote item = list.get(i);
            if (item == null) {
                continue;
            }
            String key = item.chapterName + "_" + item.getChapterId();
            List<IdeaNote> temp = chapterNoteListMap.get(key);
            if (temp == null) {
                temp = new ArrayList<IdeaNote>();
                chapterNoteListMap.put(key, temp);
            }
            temp.add(item);
        }
        List<IdeaNote> newList = new ArrayList<IdeaNote>();
        for (Map.Entry<String, List<IdeaNote>> entry : chapterNoteListMap.entrySet()) {
            List<IdeaNote> notes = entry.getValue();

            if (notes != null && notes.size() > 0) {
                IdeaNote idea = notes.get(0);
                // A title row is added only when the group's first note is a BookHighLight with a
                // non-empty chapter name; otherwise the notes follow with no header.
                if (idea instanceof BookHighLight) {
                    BookHighLight chapterHead = new BookHighLight();
                    if (!TextUtils.isEmpty(idea.chapterName)) {
                        // bookId -1 is how remove() recognises a title row.
                        chapterHead.bookId = -1;
                        chapterHead.chapterName = idea.chapterName;
                        chapterHead.mStyleName = "STYLE_BOOK_LINE_TITLE";
                        newList.add(chapterHead);
                    }
                }
                newList.addAll(notes);
            }

        }
        return newList;
    }


    private float getCompareValue(){
        // Chapter index plus percent: chapter 3 at 0.25 gives 3.25 and sorts before chapter 4 at
        // 0.1, which gives 4.1; this ordering holds while percents stay below 1.
        return startChapterIndex + startPercentInChapter;
    }
    @Override
    public int compareTo(@NonNull IdeaNote another) {
        float result = this.getCompareValue() - another.getCompareValue();
        if (result > 0) {
            return 1;
        }
        if (result < 0) {
            return -1;
        }
        return 0;
    }

    public static void remove(List<? extends IdeaNote> list, int position,int removeCount) {
        if (list == null || list.isEmpty() || position < 0 || position >= list.size()) {
            return;
        }
        boolean shouldRemoveTitle = false;
        int size = list.size();
        // A title is dropped only when the row just before position is a title and the removed row
        // is the last in its group, judged by position equalling size - 1 - removeCount or by the
        // next row being another title.
        if (position - 1 >= 0) {
            IdeaNote head = list.get(position - 1);
            if (head != null && head.bookId == -1) {
                if (position == size - 1 - removeCount) {
                    shouldRemoveTitle = true;
                } else if (position + 1 < size) {
                    IdeaNote next = list.get(position + 1);
                    if (next != null && next.bookId == -1) {
                        shouldRemoveTitle = true;
                    }
                }
            }
        }
        list.remove(position);
        if (shouldRemoveTitle) {
            // Runs after the first removal, which leaves index position - 1 unchanged. Example:
            // [title, a, title, b] with position 3 and removeCount 0 removes b, then the second
            // title, leaving [title, a].
            list.remove(position - 1);
        }
    }

    /**
     * Counts the entries not styled as title rows; null or empty input gives 0.
     */
    public static int getItemCount(List<IdeaNote> combineIdeas) {
        if (combineIdeas == null || combineIdeas.isEmpty()) {
            return 0;
        } else {
            int c = 0;
            int len = combineIdeas.size();
            for (int i = 0; i < len; i++) {
                IdeaNote idea = combineIdeas.get(i);
                if (idea.getStyleName() != "STYLE_BOOK_LINE_TITLE") {
                    c++;
                }
            }
            return c;
        }
    }

}
