package com.torbedor.iReader.read.Tts.bean;

/**
 * Engine positions of one spoken segment. acrossPage marks a segment that runs over a page
 * boundary; hasAcrossPage is set once the reader has turned the page for it.
 */
public class TTSPosition {
    public String positionStart;
    public String positionEnd;
    public boolean acrossPage;
    public boolean hasAcrossPage;

    public TTSPosition(String positionStart, String positionEnd) {
        this.positionStart = positionStart;
        this.positionEnd = positionEnd;
    }
}
