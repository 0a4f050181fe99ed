package app.bookshelf;

public interface BookSource {
    /** @return absolute path of a local book.*/
    public String getAbsolutePath();
    /** @return absolute path of a local book, or "" if there is no file.*/
    public String getFilePath();
    /**
     * 书籍类型
     * @see LocalBook#typeFromExtension(String)
     * */
    public int getBookType();
}
