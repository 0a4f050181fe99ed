package com.torbedor.iReader.voice.entity;

import java.io.Serializable;

/**
 * The fee answer for an audio chapter. mStatus 2 means not bought; isPreview "Y" offers the
 * preview audio at preAudioUrl, preAudioDuration long, of a chapter audioDuration long.
 * mDownloadInfo tells where to fetch the bought audio.
 */
public class ClubFeeBean implements Serializable {
    public int mStatus;
    public String isPreview;
    public String preAudioUrl;
    public int preAudioDuration;
    public int audioDuration;
    public DownloadInfo mDownloadInfo;

    public static class DownloadInfo implements Serializable {
        public String mDownloadUrl;
        public String mToken;
        public String mType;
        public int isHighQuality;
    }
}
