package com.torbedor.iReader.module.idriver.uiLib;

/**
 * Background music play list of the UI library; data and play state are kept per source key.
 */
public interface IAudioPlayList {

    boolean isPlaying(String sourceKey);

    /**
     * @return false when there is nothing to play yet
     */
    boolean play();

    void pause();

    void quit();

    void setData(String sourceKey, String data);
}
