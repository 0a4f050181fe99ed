/*
 * Wraps a book Cursor and looks up each column index by name once, so row readers can use the
 * cached indexes. It also holds a rows-by-columns grid size that pads the item count for a fixed
 * layout. getBookProgress separately turns BookManager's download record for a book into a
 * BookState2 progress snapshot.
 */
package app.jump;

import android.content.Context;
import android.database.Cursor;

import book.BookManager;
import app.bookshelf.BookState2;
import app.download.DownloadInfo2;

public class BookCursorList {
    public Cursor cursor;
    /**
     * Each index comes from getColumnIndex, so it is -1 when the cursor lacks that column and
     * stays 0 when the cursor was null.
     */
    public int nameColumn, idColumn, coverPathColumn, typeColumn, coverUserDefColumn;
    /**
     * count is cached when the cursor is set, while countRows reads the cursor live.
     */
    public int pathColumn, bookIdColumn, authorColumn, newChapterCountColumn, count;
    public int columns, rows;
    public int readSummaryColumn, readPercentColumn,
            readPositionColumn, pinyinColumn, ext3Column;

    /**
     * The Context is not used; construction is the same as with the cursor alone.
     */
    public BookCursorList(Context ctx, Cursor cursor) {

        this(cursor);
    }

    public BookCursorList(Cursor cursor) {
        this.cursor = cursor;
        if (cursor != null) {
            nameColumn = this.cursor.getColumnIndex("name");
            idColumn = this.cursor.getColumnIndex("_id");
            coverPathColumn = this.cursor.getColumnIndex("coverpath");
            typeColumn = this.cursor.getColumnIndex("type");
            coverUserDefColumn = this.cursor.getColumnIndex("coverusedef");
            pathColumn = this.cursor.getColumnIndex("path");
            bookIdColumn = this.cursor.getColumnIndex("bookid");
            newChapterCountColumn = this.cursor.getColumnIndex("newchapcount");
            pinyinColumn = this.cursor.getColumnIndex("pinyin");
            ext3Column = this.cursor.getColumnIndex("ext_txt3");
            authorColumn = this.cursor.getColumnIndex("author");
            readSummaryColumn = this.cursor.getColumnIndex("readsummary");
            readPercentColumn = this.cursor.getColumnIndex("readpercent");
            readPositionColumn = this.cursor.getColumnIndex("readposition");
            count = this.cursor.getCount();
        }
    }

    /**
     * Only count is refreshed here. The column indexes still come from the first cursor, so a
     * replacement cursor must have the same columns.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        count = countRows();
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the larger of the live row count and rows times columns. For example, 7 books in a 3
     * by 4 grid give 12, and 15 books give 15.
     */
    public int getRequiredCount() {
        int size = countRows();
        int targetSize = rows * columns;
        if (size < targetSize) {
            size = targetSize;
        } else {
            size = countRows();
        }
        return size;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public int countRows() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * Progress is loadedSize divided by totalSize as a float, so 250 of 1000 gives 0.25. A zero
     * total gives 0 instead of dividing, and a book with no download record keeps BookState2's
     * defaults.
     */
    public BookState2 getBookProgress(String bookId) {
        BookState2 progress = new BookState2(bookId.hashCode());
        DownloadInfo2 bookDownload = BookManager.getInstance().getBookDownload(bookId);
        if (bookDownload == null) {
            return progress;
        }
        if (bookDownload.totalSize == 0) {
            progress.progress = 0.0F;
        } else {
            progress.progress = (float) bookDownload.loadedSize / bookDownload.totalSize;
        }
        progress.status = bookDownload.status;
        return progress;
    }
}
