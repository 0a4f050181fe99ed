package push;

import java.util.ArrayList;

import app.voice2.BookInfo2;

/**
 * Parsed data of a book-update push or jump (IntentJumper.parseJumpData): type picks the handling
 * (3 chapter updates of shelf books, 4 books to download, ...), autoFlag asks for an automatic
 * download, books are the books it names.
 */
public class BookUpdateResult {
    public int type = -1;
    public int autoFlag;
    public ArrayList<BookInfo2> books;
}
