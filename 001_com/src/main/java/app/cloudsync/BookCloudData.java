/*
 * Gathers one book's reading state and its bookmarks, highlights and notes from the local stores
 * and packs them into a SyncBooksRequest.AldaRelEntry. The loaders copy the book record into the
 * public fields and set the count fields as side effects, and they return null instead of an empty
 * list. createFullBookData loads the book record first, then the marks, highlights and notes by
 * their key ids, then the pending deleted ids that CloudManager holds for the same bookUnique.
 */
package app.cloudsync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import app.model.ScaleNote;
import app.aldarel.SyncBooksRequest;
import app.dallavo.ChapterStore;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCloudData
{
    public int highLightCount;
    public int markCount;
    public int noteCount;
    public String bookUnique;
    public String readPosition;
    public long readTime;
    public float readPercent;
    public String bookName;
    public int type;
    public static final String CLOUD_TAG = "Cloud";

    public BookCloudData(String name)
    {
        bookUnique = name;
    }

    /**
     * Copies the queried book's name, percent, position, time and type into this object's fields.
     * Any exception returns null, including the one raised when queryBook returns null. In that
     * case no field is set.
     */
    private BookItem loadBookByKey(long bookID, String bookUnique)
    {
        try
        {
            DBAdapter adapter = DBAdapter.getInstance();
            BookItem book = null;
            book = adapter.queryBook(bookID);
            bookName = book.mName;
            readPercent = book.mReadPercent;
            readPosition = book.mReadPosition;
            readTime = book.mReadTime;
            type = book.mType;
            return book;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Does the same as loadBookByKey, but looks the book up through queryBookID with an int id.
     */
    private BookItem loadBookById(int bookID)
    {
        try
        {
            DBAdapter adapter = DBAdapter.getInstance();
            BookItem book = null;
            book = adapter.queryBookID(bookID);
            bookName = book.mName;
            readPercent = book.mReadPercent;
            readPosition = book.mReadPosition;
            readTime = book.mReadTime;
            type = book.mType;
            return book;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private ArrayList<BookMark> loadMarks(long id, String bookUnique)
    {
        ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(id);
        markCount = list == null ? 0 : list.size();
        if (markCount > 0)
        {
            // Sorts the marks with CloudUtils.bookMarkKeyComparator before they are returned.
            Collections.sort(list, CloudUtils.bookMarkKeyComparator());
        }
        markCount = list == null ? 0 : list.size();
        // An empty or null query result gives null and a markCount of zero.
        return markCount == 0 ? null : list;
    }

    private ArrayList<BookMark> loadMarksByKeys(ArrayList<Long> list, long id, String bookUnique)
    {
        markCount = list == null ? 0 : list.size();
        ArrayList<BookMark> rs = new ArrayList<BookMark>();
        BookMark item;
        for (int i = 0; i < markCount; i++)
        {
            item = DBAdapter.getInstance().queryBookMarksByKeyId(list.get(i));
            if (item != null)
            {
                // Each mark that is found is stamped with the caller's bookUnique.
                item.mBookUnique = bookUnique;
                rs.add(item);
            }
        }

        markCount = rs.size();
        if (markCount == 0)
        {
            return null;
        }

        if (markCount > 1)
        {
            // Sorting runs only when there are two or more marks.
            Collections.sort(rs, CloudUtils.bookMarkKeyComparator());
        }

        return rs;
    }

    private JSONObject buildMarkJson(BookMark mark, String bookUnique)
    {
        // The "uniquecheck" value joins bookUnique with the mark's position through
        // CloudUtils.joinKey.
        String markKey = CloudUtils.joinKey(bookUnique, mark.mPositon);
        JSONObject json = new JSONObject();
        try
        {
            json.put("uniquecheck", markKey);
            // A summary that StringUtil.isEmpty reports as empty is written as an empty string.
            json.put("marksummary", StringUtil.isEmpty(mark.mSummary) ? "" : mark.mSummary);
            json.put("markpostion", mark.mPositon);
            json.put("markpercent", mark.mPercent);
            json.put("markstyle", mark.mStyle);
            json.put("marktime", mark.mDate);
        }
        catch (JSONException e)
        {
            /* ignore */
        }
        return json;
    }

    private ArrayList<BookHighLight> loadHighLights(long id, String bookUnique)
    {
        ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(id);
        highLightCount = list == null ? 0 : list.size();
        // A list with a single highlight is left unsorted.
        if (highLightCount > 1)
        {
            Collections.sort(list, CloudUtils.highlightKeyComparator());
        }
        highLightCount = list == null ? 0 : list.size();
        return highLightCount == 0 ? null : list;
    }

    private ArrayList<BookHighLight> loadHighLightsByKeys(ArrayList<Long> list, long id, String bookUnique)
    {
        // highLightCount works the same way as markCount in loadMarksByKeys. It starts as the
        // requested key count and ends as the number of highlights found.
        highLightCount = list == null ? 0 : list.size();
        ArrayList<BookHighLight> rs = new ArrayList<BookHighLight>();
        BookHighLight item;
        for (int i = 0; i < highLightCount; i++)
        {
            item = DBAdapter.getInstance().queryHighLightByKeyID(list.get(i));
            if (item != null)
            {
                rs.add(item);
            }
        }

        highLightCount = rs.size();
        // When no key resolves to a highlight, the method returns null and highLightCount is zero.
        if (highLightCount <= 0)
        {
            return null;
        }

        if (highLightCount > 1)
        {
            Collections.sort(rs, CloudUtils.highlightKeyComparator());
        }

        return rs;
    }

    private ArrayList<ScaleNote> loadNotes(long bookID, String bookUnique)
    {
        // Notes come from ChapterStore rather than DBAdapter and are returned in query order
        // without sorting.
        ArrayList<ScaleNote> list = ChapterStore.getInstance().queryNotes(bookID);
        noteCount = list == null ? 0 : list.size();
        return noteCount == 0 ? null : list;
    }

    private ArrayList<ScaleNote> loadNotesByKeys(ArrayList<Long> list, long bookID, String bookUnique)
    {
        // noteCount starts as the requested key count and ends as the number of notes found. Null
        // or missing keys give null and a count of zero.
        noteCount = list == null ? 0 : list.size();
        ArrayList<ScaleNote> rs = new ArrayList<ScaleNote>();
        ScaleNote item;
        for (int i = 0; i < noteCount; i++)
        {
            item = ChapterStore.getInstance().queryNoteByKeyId(list.get(i));
            if (item != null)
            {
                rs.add(item);
            }
        }

        noteCount = rs.size();
        if (noteCount <= 0)
        {
            return null;
        }

        return rs;
    }

    /**
     * Builds an entry from the given book and its deleted ids only. No marks, highlights or notes
     * are loaded, and no field of this object is changed.
     */
    public SyncBooksRequest.AldaRelEntry createBookData(BookItem book, ArrayList<String> deletedIds)
    {
        SyncBooksRequest.AldaRelEntry bookData = new SyncBooksRequest.AldaRelEntry(book);
        bookData.setDeletedIds(deletedIds);
        return bookData;
    }

    public SyncBooksRequest.AldaRelEntry createFullBookData(ArrayList<Long> highLightKeyIDs, ArrayList<Long> markKeyIDs,
            ArrayList<Long> noteKeyIDs, long bookID, String bookUnique)
    {
        // The book is loaded first, and this fills bookName, readPercent, readPosition, readTime
        // and type. If the load fails, loadBookByKey returns null and that null goes straight into
        // the entry constructor.
        SyncBooksRequest.AldaRelEntry bookData = new SyncBooksRequest.AldaRelEntry(loadBookByKey(bookID, bookUnique));
        // Each of the three lists may be null when none of its keys resolve.
        bookData.setBookMarks(loadMarksByKeys(markKeyIDs, bookID, bookUnique));
        bookData.setBookHighLights(loadHighLightsByKeys(highLightKeyIDs, bookID, bookUnique));
        bookData.setScaleNotes(loadNotesByKeys(noteKeyIDs, bookID, bookUnique));
        // The deleted ids are whatever CloudManager has pending for this bookUnique at the moment
        // of the call.
        bookData.setDeletedIds(CloudManager.getInstance().getPending(bookUnique));
        return bookData;
    }
}
