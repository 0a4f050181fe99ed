package com.torbedor.iReader.module.idriver.net;

import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.IBinder;

import java.util.Map;

/**
 * Network access of the modules through the host. The int returned by a request is the id that
 * cancelHttpChannel takes.
 */
public interface INetBinder extends IBinder {

    void cancelHttpChannel(int uniqueID);

    int getUrlString(String url, byte[] data, int mode, IHttpListener listener);

    int getUrlString(String url, Map params, IHttpListener listener);

    int onPost(String url, Map<String, String> map, IHttpListener listener);

    int getUrlByteArray(String url, byte[] data, IHttpListener listener);

    int getUrlFile(String url, String targetFilePath, IHttpListener listener);

    String appendURLParamNoSign(String sURLParameters);

    String getPhpBaseUrl();

    void addSignParam(Map<String, String> map);

    Bundle transact(Bundle data, Callback callback);

    Object transactObject(int what, Object obj, Callback callback);
}
