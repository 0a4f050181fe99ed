package app.bookshelf2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bookshelf.BookShelfItem;
import app.bookshelf.BookState2;

/**
 * Reads the shelf from the shelfitem and booklist tables and writes its folders.
 *
 * <p>Shelf rows of type 1 are books on the shelf itself, type 2 rows are folders (id in
 * item_ext_txt2, name in shelfItemClass) and type 3 rows are books inside the folder named by their
 * item_ext_txt2. A book's booklist row carries the folder name in class and the folder id in
 * ext_int3. On the shelf a folder is a BookShelfItem with bookKind 2, its id in groupId, its name
 * in encoding (the title the cell shows) and its books in childBooks.
 */
public class BookShelfFolderHelper {

    /**
     * When set, reading progress is left off the top-level shelf; BookShelfManager reads it.
     */
    public static volatile boolean hideProgress;

    /**
     * The shelf as it is shown: books and folders in shelf order, each folder holding its books in
     * folder order. Folders without books are left out. Never null.
     */
    public static CopyOnWriteArrayList<BookShelfItem> queryShelfBooks() {
        CopyOnWriteArrayList<BookShelfItem> shelf = new CopyOnWriteArrayList<>();
        HashMap<Integer, BookShelfItem> folders = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery(BookSHUtil.getAllShelfItemsSql(), null);
            if (cursor != null) {
                ShelfColumns columns = new ShelfColumns(cursor);
                while (cursor.moveToNext()) {
                    int type = cursor.getInt(columns.shelfItemType);
                    if (type == 2) {
                        BookShelfItem folder = readFolder(cursor, columns);
                        folders.put(folder.groupId, folder);
                        shelf.add(folder);
                    } else if (!cursor.isNull(columns.id)) {
                        shelf.add(readBook(cursor, columns));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }

        cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery(BookSHUtil.getType3ShelfSql(), null);
            if (cursor != null) {
                ShelfColumns columns = new ShelfColumns(cursor);
                while (cursor.moveToNext()) {
                    if (cursor.isNull(columns.id)) {
                        continue;
                    }
                    BookShelfItem book = readBook(cursor, columns);
                    book.groupId = parseFolderId(cursor.getString(columns.folderId));
                    BookShelfItem folder = folders.get(book.groupId);
                    // A book whose folder row is missing stays visible on the shelf itself.
                    if (folder == null) {
                        shelf.add(book);
                    } else {
                        folder.childBooks.add(book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }

        for (BookShelfItem folder : folders.values()) {
            if (folder.childBooks.isEmpty()) {
                shelf.remove(folder);
            }
        }
        return shelf;
    }

    /**
     * Same selection as BookShelfManager.buildVisibleBooks, read from the database: expanded gives
     * the whole shelf, otherwise local books are dropped, inside folders too, and folders left
     * without books are dropped.
     */
    public static CopyOnWriteArrayList<BookShelfItem> queryBookList(boolean expanded) {
        CopyOnWriteArrayList<BookShelfItem> shelf = queryShelfBooks();
        if (expanded) {
            return shelf;
        }
        CopyOnWriteArrayList<BookShelfItem> visible = new CopyOnWriteArrayList<>();
        for (BookShelfItem item : shelf) {
            if (item.isSpecial()) {
                ArrayList<BookShelfItem> childBooks = new ArrayList<>();
                for (BookShelfItem child : item.childBooks) {
                    if (!child.isLocal()) {
                        childBooks.add(child);
                    }
                }
                if (!childBooks.isEmpty()) {
                    item.childBooks = childBooks;
                    visible.add(item);
                }
            } else if (!item.isLocal()) {
                visible.add(item);
            }
        }
        return visible;
    }

    /**
     * Puts the selected books into a folder named name. A folderId above 1 names an existing
     * folder; otherwise the folder of that name is used, or a new one is made at the top of the
     * shelf.
     */
    public static void createFolder(int folderId, String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        int targetId = folderId;
        if (targetId <= 1) {
            targetId = queryFolderId(name);
        }
        if (targetId <= 1) {
            targetId = queryMaxFolderId() + 1;
            int order = DBAdapter.getInstance().queryFirstOrder();
            if (order == 100000000) {
                order = 1000000;
            }
            ContentValues values = new ContentValues();
            // Folder rows get a negative item id, so they never match a booklist id.
            values.put(DBAdapter.KEY_SHELF_ITEM_ID, -targetId);
            values.put(DBAdapter.KEY_SHELF_ITEM_TYPE, 2);
            values.put(DBAdapter.KEY_SHELF_ITEM_ORDER, order - 1);
            values.put(DBAdapter.KEY_SHELF_ITEM_ORDER_IN_FOLDER, -1);
            values.put(DBAdapter.KEY_SHELF_ITEM_CLASS, name);
            values.put(DBAdapter.KEY_SHELF_ITEM_EXT2, String.valueOf(targetId));
            DBAdapter.getInstance().insert(DBAdapter.tableNameShelfItem(), null, values);
        }
        moveToFolder(targetId, name);
    }

    /**
     * Moves the books selected on the shelf (a selected folder brings all its books) into the
     * folder, or back onto the shelf itself for a folderId of 1 or less. Moved books go first, in
     * their shelf order. Emptied folders are removed, and 920038 is sent when done.
     */
    public static void moveToFolder(int folderId, String folderName) {
        List<BookShelfItem> selected = collectSelectedBooks();
        if (!selected.isEmpty()) {
            DBAdapter db = DBAdapter.getInstance();
            synchronized (db) {
                db.beginTransaction();
                try {
                    if (folderId > 1) {
                        int folderOrder = db.queryShelfOrderOfFolder(folderId);
                        int orderInFolder = db.queryFirstOrderInFolder(folderId) - selected.size();
                        for (BookShelfItem book : selected) {
                            updateShelfItem(book.cacheId, 3, folderOrder, orderInFolder++, folderName, String.valueOf(folderId));
                            updateBookFolder(book.cacheId, folderName, folderId);
                        }
                    } else {
                        int first = db.queryFirstOrder();
                        if (first == 100000000) {
                            first = 1000000;
                        }
                        int order = first - selected.size();
                        for (BookShelfItem book : selected) {
                            updateShelfItem(book.cacheId, 1, order++, -1, folderName, null);
                            updateBookFolder(book.cacheId, folderName, 0);
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                db.clearFolderNull();
            }
        }
        BookShelfManager.getInstance().invalidate();
        APP.sendEmptyMessage(920038);
    }

    /**
     * Gives the folder and its books the new name, then sends 920039 with the name.
     */
    public static void renameFolder(int folderId, String name) {
        if (folderId <= 1 || TextUtils.isEmpty(name)) {
            return;
        }
        DBAdapter db = DBAdapter.getInstance();
        String[] args = new String[]{String.valueOf(folderId)};
        ContentValues shelfValues = new ContentValues();
        shelfValues.put(DBAdapter.KEY_SHELF_ITEM_CLASS, name);
        db.update(DBAdapter.tableNameShelfItem(), shelfValues, DBAdapter.KEY_SHELF_ITEM_EXT2 + " = ? and ("
                + DBAdapter.KEY_SHELF_ITEM_TYPE + " = 2 or " + DBAdapter.KEY_SHELF_ITEM_TYPE + " = 3)", args);
        ContentValues bookValues = new ContentValues();
        bookValues.put(DBAdapter.KEY_BOOK_CLASS, name);
        db.update(DBAdapter.tableNameBookList(), bookValues, DBAdapter.KEY_EXT_INT3 + " = ?", args);
        BookShelfManager.getInstance().invalidate();
        APP.sendMessage(920039, name);
    }

    /**
     * Books in the order the shelf shows them: each selected book, and every book of a selected
     * folder. The same book is taken once.
     */
    private static List<BookShelfItem> collectSelectedBooks() {
        LinkedHashMap<Long, BookShelfItem> selected = new LinkedHashMap<>();
        CopyOnWriteArrayList<BookShelfItem> books = BookShelfManager.getInstance().books;
        if (books != null) {
            for (BookShelfItem item : books) {
                if (item.isSpecial()) {
                    if (item.childBooks == null) {
                        continue;
                    }
                    for (BookShelfItem child : item.childBooks) {
                        if (item.isUpdated || child.isUpdated) {
                            selected.put(child.cacheId, child);
                        }
                    }
                } else if (item.isUpdated) {
                    selected.put(item.cacheId, item);
                }
            }
        }
        return new ArrayList<>(selected.values());
    }

    private static void updateShelfItem(long itemId, int type, int order, int orderInFolder, String className, String folderId) {
        ContentValues values = new ContentValues();
        values.put(DBAdapter.KEY_SHELF_ITEM_TYPE, type);
        values.put(DBAdapter.KEY_SHELF_ITEM_ORDER, order);
        values.put(DBAdapter.KEY_SHELF_ITEM_ORDER_IN_FOLDER, orderInFolder);
        values.put(DBAdapter.KEY_SHELF_ITEM_CLASS, className);
        if (folderId == null) {
            values.putNull(DBAdapter.KEY_SHELF_ITEM_EXT2);
        } else {
            values.put(DBAdapter.KEY_SHELF_ITEM_EXT2, folderId);
        }
        DBAdapter.getInstance().update(DBAdapter.tableNameShelfItem(), values, DBAdapter.KEY_SHELF_ITEM_ID + " = ?",
                new String[]{String.valueOf(itemId)});
    }

    private static void updateBookFolder(long bookDbId, String className, int folderId) {
        ContentValues values = new ContentValues();
        values.put(DBAdapter.KEY_BOOK_CLASS, className);
        values.put(DBAdapter.KEY_EXT_INT3, folderId);
        DBAdapter.getInstance().update(DBAdapter.tableNameBookList(), values, DBAdapter.KEY_ID + " = ?",
                new String[]{String.valueOf(bookDbId)});
    }

    /**
     * Id of the folder with this name, or -1 when there is none.
     */
    private static int queryFolderId(String name) {
        String sql = "select " + DBAdapter.KEY_SHELF_ITEM_EXT2 + " from " + DBAdapter.tableNameShelfItem()
                + " where " + DBAdapter.KEY_SHELF_ITEM_TYPE + " = 2 and " + DBAdapter.KEY_SHELF_ITEM_CLASS + " = ?";
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery(sql, new String[]{name});
            if (cursor != null && cursor.moveToNext()) {
                return parseFolderId(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return -1;
    }

    /**
     * Largest folder id in use, at least 1, so the next folder gets 2 or more.
     */
    private static int queryMaxFolderId() {
        String sql = "select " + DBAdapter.KEY_SHELF_ITEM_EXT2 + " from " + DBAdapter.tableNameShelfItem()
                + " where " + DBAdapter.KEY_SHELF_ITEM_TYPE + " = 2 or " + DBAdapter.KEY_SHELF_ITEM_TYPE + " = 3";
        int max = 1;
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().rawQuery(sql, null);
            while (cursor != null && cursor.moveToNext()) {
                max = Math.max(max, parseFolderId(cursor.getString(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.close(cursor);
        }
        return max;
    }

    private static int parseFolderId(String value) {
        if (TextUtils.isEmpty(value)) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static BookShelfItem readFolder(Cursor cursor, ShelfColumns columns) {
        BookShelfItem folder = new BookShelfItem();
        folder.bookKind = 2;
        folder.groupId = parseFolderId(cursor.getString(columns.folderId));
        folder.encoding = cursor.getString(columns.shelfItemClass);
        folder.bookName = folder.encoding == null ? "" : folder.encoding;
        folder.cacheMaxSize = cursor.getLong(columns.shelfItemOrder);
        folder.cacheMinSize = cursor.getLong(columns.shelfItemOrderInFolder);
        folder.weixinSource = new BookState2();
        folder.childBooks = new ArrayList<>();
        return folder;
    }

    /**
     * Fills a book the way DBAdapter.creatHolder does, plus the extra-table fields, chapter total
     * and last read time.
     */
    private static BookShelfItem readBook(Cursor cursor, ShelfColumns columns) {
        BookShelfItem item = new BookShelfItem();
        item.cacheId = cursor.getLong(columns.id);
        item.bookName = cursor.getString(columns.name);
        item.bookType = cursor.getInt(columns.type);
        item.isSelected = cursor.getInt(columns.coverUseDef) == 0;
        item.nameKey = cursor.getString(columns.coverPath);
        item.uuid = cursor.getString(columns.path);
        item.bookId = cursor.getInt(columns.bookId);
        item.version = cursor.getInt(columns.newChapCount);
        item.isOnline = item.version > 0;
        item.author = cursor.getString(columns.author);
        item.authorKey = cursor.getString(columns.readSummary);
        item.mediaUrl = cursor.getString(columns.readPosition);
        item.progressRatio = cursor.getString(columns.readPercent);
        item.encoding = cursor.getString(columns.bookClass);
        item.cacheMaxSize = cursor.getLong(columns.shelfItemOrder);
        item.cacheMinSize = cursor.getLong(columns.shelfItemOrderInFolder);
        item.pageSize = cursor.getInt(columns.downTotalSize);
        item.chapterCount = cursor.getInt(columns.chapterTotal);
        item.lastOpenTime = cursor.getLong(columns.readLastTime);
        item.readTime = String.valueOf(item.lastOpenTime);
        item.md5 = cursor.getString(columns.extraAuthor);
        item.fileType = cursor.getString(columns.translatorJson);
        item.sourceId = cursor.getString(columns.player);
        if (TextUtils.isEmpty(item.nameKey)) {
            item.nameKey = PATH.getCoverPathName(item.bookType, item.bookId);
        }
        item.weixinSource = item.bookId != 0 ? DBAdapter.getInstance().initState(item.uuid) : new BookState2();
        return item;
    }

    /**
     * Column positions of the shelf queries, which join shelfitem, booklist and the extra table.
     */
    private static class ShelfColumns {
        final int shelfItemType, shelfItemOrder, shelfItemOrderInFolder, shelfItemClass, folderId;
        final int id, name, type, coverUseDef, coverPath, path, bookId, newChapCount, author;
        final int readSummary, readPosition, readPercent, bookClass, downTotalSize, chapterTotal, readLastTime;
        final int extraAuthor, translatorJson, player;

        ShelfColumns(Cursor c) {
            shelfItemType = c.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_TYPE);
            shelfItemOrder = c.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_ORDER);
            shelfItemOrderInFolder = c.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_ORDER_IN_FOLDER);
            shelfItemClass = c.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_CLASS);
            folderId = c.getColumnIndex(DBAdapter.KEY_SHELF_ITEM_EXT2);
            id = c.getColumnIndex(DBAdapter.KEY_ID);
            name = c.getColumnIndex(DBAdapter.KEY_BOOK_NAME);
            type = c.getColumnIndex(DBAdapter.KEY_BOOK_TYPE);
            coverUseDef = c.getColumnIndex(DBAdapter.KEY_BOOK_COVER_USE_DEF);
            coverPath = c.getColumnIndex(DBAdapter.KEY_BOOK_COVER_PATH);
            path = c.getColumnIndex(DBAdapter.KEY_BOOK_PATH);
            bookId = c.getColumnIndex(DBAdapter.KEY_BOOK_ID);
            newChapCount = c.getColumnIndex(DBAdapter.KEY_BOOK_NEW_CHAP_COUNT);
            author = c.getColumnIndex(DBAdapter.KEY_BOOK_AUTHOR);
            readSummary = c.getColumnIndex(DBAdapter.KEY_BOOK_READ_SUMMARY);
            readPosition = c.getColumnIndex(DBAdapter.KEY_BOOK_READ_POSITION);
            readPercent = c.getColumnIndex(DBAdapter.KEY_BOOK_READ_PERCENT);
            bookClass = c.getColumnIndex(DBAdapter.KEY_BOOK_CLASS);
            downTotalSize = c.getColumnIndex(DBAdapter.KEY_BOOK_DOWN_TOTAL_SIZE);
            chapterTotal = c.getColumnIndex(DBAdapter.KEY_EXT_INT1);
            readLastTime = c.getColumnIndex(DBAdapter.KEY_BOOK_READ_LAST_TIME);
            extraAuthor = c.getColumnIndex(BookSHUtil.extraAuthorKey);
            translatorJson = c.getColumnIndex(DBAdapter.KEY_BOOK_TRANSLATOR_JSON);
            player = c.getColumnIndex(DBAdapter.KEY_BOOK_PLAYER);
        }
    }
}
