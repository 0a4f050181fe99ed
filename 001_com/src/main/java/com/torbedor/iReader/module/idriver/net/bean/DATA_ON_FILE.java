package com.torbedor.iReader.module.idriver.net.bean;

/**
 * State of a file download: event 7 of IHttpListener.
 */
public class DATA_ON_FILE {
    public String filePathName;
    public int fileSize;
    public int fileWriteLength;
    public String lastModified;
}
