package com.torbedor.iReader.module.idriver.net;

/**
 * Events of a request made through INetBinder. Event 4 carries a DATA_ON_RECV, 7 a DATA_ON_FILE
 * and 11 a DATA_ON_ERR_STATUS; the others carry what the request gave.
 */
public interface IHttpListener {
    void onHttpEvent(int event, Object data);
}
