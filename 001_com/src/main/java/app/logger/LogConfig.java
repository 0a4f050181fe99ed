package app.logger;

/**
 * Settings of a LogAgent: the channel name, the upload address, the size of one log file, how
 * many files are kept, where they are and for how many days.
 */
public abstract class LogConfig {

    public String name;
    public String url;
    public int maxFileSize;
    public int maxFileCount;
    public String logDir;
    public int keepDays;

    public void init(String name, String url, int maxFileSize, int maxFileCount, String logDir, int keepDays) {
        this.name = name;
        this.url = url;
        this.maxFileSize = maxFileSize;
        this.maxFileCount = maxFileCount;
        this.logDir = logDir;
        this.keepDays = keepDays;
    }

    /**
     * The app's public parameters sent with each upload.
     */
    public abstract String getPublicParams();
}
