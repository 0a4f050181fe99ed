package app.bookshelf;

/**
 * Download state of a shelf book as the cover draws it. status follows the download task (1
 * running, 2 paused, 3 waiting, 0 when there is no download), progress runs from 0 to 1, and
 * downStatus mirrors the booklist downstatus column.
 */
public class BookState2 {
    /** Hash of the book path this state belongs to; 0 for a state made without a path. */
    public int key;
    public float progress;
    public int status;
    public int downStatus;

    public BookState2() {
    }

    public BookState2(int key) {
        this.key = key;
    }
}
