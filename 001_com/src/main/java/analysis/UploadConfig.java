package analysis;

/**
 * Where a CacheUploadTask looks for cache files and which of them it sends. An id above zero gives
 * the task its own record of files it failed to delete.
 */
public class UploadConfig {

    public int id;
    public long minFileSize;
    public String cacheDirPath;

    public UploadConfig(int id, long minFileSize, String cacheDirPath) {
        this.id = id;
        this.minFileSize = minFileSize;
        this.cacheDirPath = cacheDirPath;
    }

    public int getId() {
        return id;
    }

    public long getMinFileSize() {
        return minFileSize;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }
}
