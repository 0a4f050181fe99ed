/*
 * Result callback for async IM calls: success, an error with code and message, or progress.
 */
package com.torbedor.iReader.module.idriver.im;

public interface IMCallBack {

    public void onSuccess();

    public void onError(int code, String message);

    //进度
    public void onProgress(int progress, String status);


}
