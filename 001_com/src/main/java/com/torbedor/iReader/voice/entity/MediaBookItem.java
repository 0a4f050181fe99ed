package com.torbedor.iReader.voice.entity;

/**
 * A media book (type 26) as its cached album info describes it.
 */
public class MediaBookItem {
    public int mChapterCount;
}
