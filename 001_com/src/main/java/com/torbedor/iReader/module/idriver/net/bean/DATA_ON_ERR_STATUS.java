package com.torbedor.iReader.module.idriver.net.bean;

/**
 * An error status of a request: event 11 of IHttpListener.
 */
public class DATA_ON_ERR_STATUS {
    public int statusCode;
    public String data;
}
