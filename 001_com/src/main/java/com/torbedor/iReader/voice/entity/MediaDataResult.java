package com.torbedor.iReader.voice.entity;

/**
 * Media data loaded for an album: the book it belongs to and its item.
 */
public class MediaDataResult {
    public int bookId;
    public MediaBookItem data;
}
