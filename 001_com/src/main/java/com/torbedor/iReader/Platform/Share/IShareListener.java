package com.torbedor.iReader.Platform.Share;

/**
 * Result of a share: done, or failed with a message (empty when there is none).
 */
public interface IShareListener {
    void onSuccess();

    void onFail(String msg);
}
