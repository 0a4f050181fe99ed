package com.torbedor.iReader.module.idriver.net.bean;

/**
 * Progress of a response body: event 4 of IHttpListener.
 */
public class DATA_ON_RECV {
    public int contentLength;
    public int recvLength;
}
