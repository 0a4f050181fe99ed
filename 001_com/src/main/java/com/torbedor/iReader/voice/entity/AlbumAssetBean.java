package com.torbedor.iReader.voice.entity;

/**
 * The right to play one audio of an album: its DRM token and token type, the media url, the
 * quality it was bought in and the vip code. Saved per audio by the FileManagers.
 */
public class AlbumAssetBean {
    public int mAlbumId;
    public int mAudioId;
    public String mToken;
    public String mTokenType;
    public String mUrl;
    public int mQuality;
    public String mVipCode;
}
