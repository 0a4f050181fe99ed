package com.torbedor.iReader.module.idriver.main.bean;

/**
 * State of one file download of the host, as the main binder reports it to a module.
 */
public class DownloadInfo {
    public String downloadUrl;
    public String filePath;
    public int status;
    /** 0 to 1 */
    public double progress;
    public int totalSize;
}
