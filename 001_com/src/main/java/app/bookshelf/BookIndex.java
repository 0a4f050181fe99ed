/*
 * Mutable holder of a byte mark, start and end ints, and a key.
 */
package app.bookshelf;

public final class BookIndex {
    public byte mark;
    public int start;
    public int end;
    public String key;
}
