package com.torbedor.iReader.batch.model;

/**
 * An album info file as AssetUtil caches it: {"bookInfo": {...}}. The album's entry keeps the
 * time stamp the download list sorts by.
 */
public class VoiceBookInfo {
    public VoiceAlbumInfo bookInfo;
}
