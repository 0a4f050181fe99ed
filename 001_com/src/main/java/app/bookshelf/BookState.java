/*
 * Mutable holder of path, title, label, count, width, height and a checked flag.
 */
package app.bookshelf;

public class BookState {
    public String path;
    public String title;
    public String label;
    public int count;
    public int width;
    public int height;
    public boolean isChecked;
}
