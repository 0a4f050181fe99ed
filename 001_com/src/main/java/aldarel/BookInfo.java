package aldarel;

/**
 * A book of the cloud shelf list, as CloudUtils.parseBookInfo reads it. updateTime is in
 * milliseconds.
 */
public class BookInfo {
    public String bookId;
    public String name;
    public int type;
    public String downloadUrl;
    public String suffix;
    public int version;
    public boolean getDrmAuth;
    public int noteCount;
    public String author;
    public int chapterId;
    public int sid;
    public boolean flag;
    public long updateTime;
}
