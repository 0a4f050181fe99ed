package camera;

/**
 * A book the server offers for a scanned code: where to download it and under which name it goes
 * on the shelf. type 1 with subType 5 is an online book whose order data (data) is handed on
 * instead of a download.
 */
public class BookScanInfo {
    public int bookId;
    public String bookName;
    public String fileName;
    public String downloadUrl;
    public int type;
    public int subType;
    public String data;
}
